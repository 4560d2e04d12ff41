/*
 * Keeps one page's raw bytes, keyed by its PageAddress, together with a lazily created ValueLoader
 * and a cached DecodedRow. The DecodedRow constructor allocates a byte buffer of key.length that
 * writeAt or PageStore.readEntry fills. The ValueLoader constructor leaves bytes null.
 * resolveValue creates the loader at most once, and decode asks that loader for the row once until
 * clearDecoded resets it.
 */
package zalsaTix.bytecodes;

public class CacheEntry implements Versioned, Locatable {

    public static class FetchEntry extends CacheEntry {
        public FetchEntry(PageAddress key) {
            // The cast selects the loader constructor, so bytes stay null and the loader is
            // supplied later by resolveValue.
            super(key, (ValueLoader) null);
        }
    }

    public static class DeleteEntry extends CacheEntry {
        public DeleteEntry(PageAddress key) {
            // Starts with ValueHolder.ByteEmpty as its loader, so resolveValue returns it without
            // calling the factory.
            super(key, ValueHolder.ByteEmpty);
        }
    }

    public EntryState state;
    public boolean dirty = false;
    public boolean deleted = false;
    private final PageAddress key;
    private byte[] bytes;
    private volatile ValueLoader value;
    private DecodedRow decoded;

    public CacheEntry(PageAddress key, DecodedRow decoded) {
        this.key = key;
        this.decoded = decoded;
        this.bytes = new byte[key.length];
    }

    public CacheEntry(PageAddress key, ValueLoader value) {
        this.key = key;
        this.bytes = null;
        this.value = value;
    }

    public final void setDecoded(DecodedRow row) {
        this.decoded = row;
    }

    public final void setValue(ValueLoader value) {
        this.value = value;
    }

    public final ValueLoader resolveValue(PageFactory factory) {
        if (value != null) {
            return value;
        }

        // Double-checked locking: the second check under the lock stops two threads from both
        // calling factory.create while value is null.
        synchronized (this) {
            if (value != null) {
                return value;
            }
            value = factory.create(this);
            // Once a loader exists for a deleted entry, the raw bytes are dropped, and
            // toByteSegment fails from then on.
            if (this.deleted) {
                bytes = null;
            }
        }
        return value;
    }

    public final DecodedRow decode(FixedStream ms) {
        if (decoded == null) {
            // Needs value to be set already, for example through resolveValue; the row stays
            // cached until clearDecoded.
            decoded = value.load(this, ms);
        }
        return decoded;
    }

    public final void clearDecoded() {
        decoded = null;
    }

    public final byte[] getBytes() {
        return bytes;
    }

    public final FixedStream toByteSegment() {
        if (bytes == null) {
            Errors.failEmpty();
        }
        return new FixedStream(bytes);
    }

    @Override
    public final long pageId() {
        return key.start;
    }

    @Override
    public final PageAddress toKey() {
        return key;
    }

    @Override
    public final void writeAt(long address, byte[] buf, int offset, int len) {
        // The address is absolute, so it is rebased to the page start; for example, start 4096 and
        // address 4100 give offset 4.
        int adr = (int) (address - key.start);
        ArrayUtil.copy(buf, offset, bytes, adr, len);
    }

}
