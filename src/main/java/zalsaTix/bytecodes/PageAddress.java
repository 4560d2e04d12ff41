/*
 * Value type for a stored range: a start offset plus a length. EMPTY is (0, 0). COMPARATOR,
 * equality and hashing all go by start, and two addresses with the same start but different
 * lengths are rejected rather than compared. Conversions to and from UUID reuse the two halves.
 */
package zalsaTix.bytecodes;

import java.util.UUID;

public final class PageAddress implements Equatable<PageAddress> {
    /**
     * 8 bytes for the long start plus 4 for the int length.
     */
    public static final int SIZE_BYTES = 8 + 4;
    public static final Schema<PageAddress> SERIALIZER = new PageAddressSerializer();
    public static final PageAddress EMPTY = of(0, 0);
    public static final PageAddress ONE = of(1, 1);
    public static final AbstractComparer<PageAddress> COMPARATOR = new AbstractComparer<PageAddress>() {
        @Override
        public int compare(PageAddress x, PageAddress y) {
            return compareLong(x.start, y.start);
        }
    };
    
    public final long start;
    public final int length;
    
    public PageAddress(long start, int length) {
        this.start = start;
        this.length = length;
    }
    
    public static PageAddress of(long position, int size) {
        return new PageAddress(position, size);
    }
    
    /**
     * The int cast keeps only the low 32 bits of the least significant half; e.g. low bits
     * 0x1_0000_0005 give length 5, so a round trip through toUuid does not always restore the
     * UUID.
     */
    public static PageAddress fromUuid(UUID uuid) {
        return new PageAddress(uuid.getMostSignificantBits(), (int) uuid
                .getLeastSignificantBits());
    }
    
    public UUID toUuid() {
        return new UUID(this.start, this.length);
    }
    
    public static PageAddress fromLocatable(Locatable hasKey) {
        return hasKey.toKey();
    }
    
    public final boolean isEmpty() {
        return start == 0 && length == 0;
    }
    
    /**
     * last is inclusive and end exclusive; e.g. (100, 28) gives last 127 and end 128, and EMPTY
     * gives last -1.
     */
    public final long last() {
        return start + length - 1;
    }
    
    public final long end() {
        return start + length;
    }
    
    @Override
    public final boolean matches(PageAddress other) {
        return start == other.start ? (length == other.length ? true
                : ((Boolean) Errors.failEmpty()).booleanValue()) : false;
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj instanceof PageAddress && matches((PageAddress) obj);
    }
    
    @Override
    public int hashCode() {
        // Only start feeds the hash, which fits equals, since it depends on start.
        long code = start / 37;
        return (int) (code ^ (code >>> 32));
    }
    
    private static class PageAddressSerializer implements Schema<PageAddress> {
        
        @Override
        public PageAddress read(DataBuffer buffer) {
            return readKey(buffer);
        }
        
        @Override
        public void write(DataWriter writer, PageAddress key) {
            writeKey(writer, key);
        }
        
        public void writeKey(DataWriter writer, PageAddress key) {
            writer.writeSegment(key);
        }
        
        public PageAddress readKey(DataBuffer buffer) {
            return buffer.readSegment();
        }
        
        @Override
        public int size() {
            return SIZE_BYTES;
        }
    }
}
