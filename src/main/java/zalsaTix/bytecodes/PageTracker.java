/*
 * Keeps the file header and a block of persistent long counters at fixed addresses. create writes
 * a new header and zeroed counters for a fresh file; load reads both back and checks the file
 * version. Counters change in memory through addressOf and addCounter, which mark their slots
 * dirty, and flush writes only the dirty slots back into the counter block. Slot 0 hands out file
 * space, and user counters 0..1024 live in slots 1..1025. slots is set only by create or load, so
 * one of them must run before any counter call.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.E.BoxDBVersionException;
import zalsaTix.zalsaTixVersion;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class tracks the persistent counters of the database file.
 * Changed counters are written into their fixed-size slots on flush.
 * 
 * The counter at BASE_INDEX is used to allocate file space.
 */
public final class PageTracker {
    
    public static final int BASE_INDEX = 0;  // Counter used to allocate file space
    public static final int MAX_COUNTER_INDEX = 1024;  // Highest index accepted by addCounter
    
    /**
     * The same array the current PageCounters holds; null until create or load.
     */
    private AtomicLong[] slots;
    /**
     * Text " 0-1024 " passed to Errors.failWith for an out-of-range index.
     */
    private final String bounds = " 0-" + MAX_COUNTER_INDEX + " ";
    private final PageAddress headerKey;
    private final PageAddress counterKey;
    private Set<Integer> dirtyIndexes; // counter_i modified
    private ObjectList<Integer> dirtyList;
    private boolean initialized; // the next flush skips writing the counters
    
    public PageTracker() {
        // Fixed layout: the header sits at 0 and the counters follow right after it, both rounded
        // up to 32 bytes. With header size 554 and counter size 8208 this gives a header at (0,
        // 576) and counters at (576, 8224).
        this.headerKey = PageAddress.of(0,
                alignTo32(Header.EXPECTED_SIZE));
        this.counterKey = PageAddress.of(headerKey.end(),
                alignTo32(PageCounters.EXPECTED_SIZE));
        dirtyIndexes = new HashSet<Integer>();
        dirtyList = new ObjectList<Integer>();
        initialized = false;
    }
    
    /**
     * Creates the header and all-zero counters and adopts the counters' array as slots. The
     * transaction must place the header at headerKey and the counters at counterKey, in that
     * order; any other address fails. initialized makes the next flush skip its write, because the
     * block was just created with every slot.
     */
    public final Header create(DataContext.Transaction transaction, String tag) {
        Header header = new Header(tag);
        PageCounters counters = new PageCounters();
        for (int index = 0; index < counters.counters.length; index++) {
            counters.counters[index] = new AtomicLong(0);
        }
        slots = counters.counters;
        if (!transaction.newEntry(headerKey.length, header).toKey()
                .matches(headerKey)) {
            Errors.failEmpty();
        }
        if (!transaction.newEntry(counterKey.length, counters).toKey()
                .matches(counterKey)) {
            Errors.failEmpty();
        }
        this.initialized = true;
        return header;
    }
    
    /**
     * HeaderLoader checks the version before the counters are read. slots takes the loaded array,
     * so later adds change the loaded values directly.
     */
    public final Header load(DataContext.Transaction transaction) {
        Header header = (Header) transaction.readEntry(headerKey)
                .resolveValue(new Header.HeaderLoader());
        PageCounters counters = (PageCounters) transaction.readEntry(counterKey)
                .resolveValue(new PageCounters.PageCountersLoader());
        slots = counters.counters;
        return header;
    }
    
    public final void flush(DataContext.Transaction transaction) {
        dirtyList.clear();
        // Snapshot the dirty set under the lock, so addToCounter can keep marking slots while they
        // are written.
        synchronized (dirtyIndexes) {
            if (dirtyIndexes.size() > 0) {
                dirtyList.addAll(dirtyIndexes);
                dirtyIndexes.clear();
            }
        }
        // The first flush after create clears the dirty set without writing anything.
        if (this.initialized) {
            this.initialized = false;
        } else {
            int size = dirtyList.size();
            if (size > 0) {
                dirtyList.sort();
                ChunkWriter w = new ChunkWriter(transaction.getSwapBuffer());
                int previous = -1;
                // Sorted indexes let one forward pass put each slot at index * 8. previous starts
                // at -1, so with indexes 0, 2 and 5: index 0 skips 0 bytes, index 2 skips 8 bytes
                // to 16, and index 5 skips (5-2-1)*8 = 16 bytes to land at 40. The value written
                // is the slot's current value, and a change after the snapshot also marks the slot
                // again for the next flush.
                for (int position = 0; position < size; position++) {
                    Integer index = dirtyList.get(position);
                    w.skipBytes((index - previous - 1) * 8);
                    w.stream.writeLong(slots[index].get());
                    previous = index;
                }
                // The written chunk is handed to the transaction as the new value at counterKey.
                transaction.putValue(this.counterKey, new ValueHolder(w.build(this.counterKey)));
            }
        }
    }
    
    /**
     * Reserves size bytes from the BASE_INDEX counter, and the value before the add is the start.
     * Example: counter 1000 and addressOf(64) give (1000, 64) and leave 1064. addAndGet keeps
     * concurrent reservations disjoint.
     */
    public final PageAddress addressOf(int size) {
        long base = addToCounter(BASE_INDEX, size);
        base -= size;
        return PageAddress.of(base, size);
    }
    
    /**
     * Accepts 0..MAX_COUNTER_INDEX inclusive, shifted to slots 1..MAX_COUNTER_INDEX+1. Returns
     * the new total.
     */
    public final long addCounter(short index, long delta) {
        if (index < 0) {
            Errors.failWith(bounds);
        }
        if (index > MAX_COUNTER_INDEX) {
            Errors.failWith(bounds);
        }
        // Shifts past BASE_INDEX so user counters never touch the file-space counter; index 0
        // updates slot 1 and 1024 updates slot 1025.
        index++;
        return addToCounter(index, delta);
    }
    
    /**
     * A zero delta only reads the value and leaves the slot clean.
     */
    private long addToCounter(int index, long delta) {
        long result = slots[index].addAndGet(delta);
        if (delta != 0) {
            synchronized (dirtyIndexes) {
                this.dirtyIndexes.add(index);
            }
        }
        return result;
    }
    
    /**
     * Reads the counter block through the transaction rather than slots and adds delta without
     * storing anything. The index is shifted by one as in addCounter but is not range-checked.
     */
    public final long sumCounter(DataContext.Transaction transaction, short index, long delta) {
        PageCounters counters = (PageCounters) transaction
                .readEntry(this.counterKey).resolveValue(
                        new PageCounters.PageCountersLoader());
        return counters.counters[index + 1].get() + delta;
    }
    
    // Align to next multiple of 32
    public static int alignTo32(int value) {
        // Rounds up to a multiple of 32; e.g. 554 gives 576, 8208 gives 8224, and 32 stays 32.
        return (value + 32 - 1) / 32 * 32;
    }
    
    // Finds minimum power of 2 >= 64 that is >= size
    public static int minPowerOf2AtLeast64(int size) {
        // Sizes up to 64 give 64; e.g. 65 gives 128 and 200 gives 256.
        int result = 64;
        while (size > result) {
            result *= 2;
        }
        return result;
    }
    
    public static class PageCounters implements ValueLoader {
        /**
         * One BASE_INDEX slot plus MAX_COUNTER_INDEX + 1 user slots makes 1026 slots, or 8208
         * bytes.
         */
        public static final int SLOT_COUNT = MAX_COUNTER_INDEX + 2;
        public static final int EXPECTED_SIZE = SLOT_COUNT * 8;
        public AtomicLong[] counters = new AtomicLong[SLOT_COUNT];
        
        /**
         * Writes every counter in slot order from offset 0, checks that exactly EXPECTED_SIZE
         * bytes were written, then decodes the stream into a row.
         */
        @Override
        public DecodedRow load(CacheEntry source, FixedStream stream) {
            stream.seek(0);
            for (int i = 0; i < counters.length; i++) {
                stream.writeLong(counters[i].get());
            }
            if (stream.position() != EXPECTED_SIZE) {
                Errors.failEmpty();
            }
            return ValueStore.decode(source, stream);
        }
        
        public static class PageCountersLoader implements PageFactory {
            
            @Override
            public ValueLoader create(CacheEntry page) {
                // Reads SLOT_COUNT longs in slot order, the same order load writes them.
                PageCounters counters = new PageCounters();
                FixedStream s = page.toByteSegment();
                for (int i = 0; i < counters.counters.length; i++) {
                    counters.counters[i] = new AtomicLong(s.readLong());
                }
                return counters;
            }
        }
    }
    
    public static class Header implements ValueLoader {
        static final int BANNER_SIZE = 512;
        /**
         * Layout: a 2-byte mark, a 512-byte banner, a 4-byte version at offset 514, then three
         * 12-byte addresses, giving 514 + 4 + 36 = 554.
         */
        public static final int VERSION_OFFSET = 2 + BANNER_SIZE;
        public static final int EXPECTED_SIZE = VERSION_OFFSET + 4 + 3
                * PageAddress.SIZE_BYTES;
        
        public PageAddress stateKey;
        public PageAddress dataKey;
        public PageAddress indexKey;
        private String banner;
        
        public Header(String tag) {
            // A null tag is treated as empty.
            banner = "<html><head><title>zalsaTix for java</title></head><body><!--"
                    + ((tag == null) ? "" : tag) + " 'YCL' ";
        }
        
        @Override
        public DecodedRow load(CacheEntry source, FixedStream stream) {
            // Writes the mark, the banner as chars in a 512-byte buffer, the version, then the
            // state, index and data addresses in that order, the same order HeaderLoader reads
            // them back.
            stream.seek(0);
            stream.writeShort((short) 0xFEFF);
            ByteBuffer buffer = ByteBuffer.allocate(BANNER_SIZE);
            buffer.asCharBuffer().put(this.banner);
            stream.writeBytes(buffer.array());
            stream.writeInt(zalsaTixVersion.Version());
            stream.writeSegment(this.stateKey);
            stream.writeSegment(this.indexKey);
            stream.writeSegment(this.dataKey);
            if (stream.position() != EXPECTED_SIZE) {
                Errors.failEmpty();
            }
            return ValueStore.decode(source, stream);
        }
        
        public static class HeaderLoader implements PageFactory {
            
            @Override
            public ValueLoader create(CacheEntry page) {
                FixedStream s = page.toByteSegment();
                // Jumps over the mark and banner straight to the version. The banner is not read
                // back, so a loaded header carries the untagged default banner.
                s.seek(VERSION_OFFSET);
                int version = s.readInt();
                if (zalsaTixVersion.Version() != version) {
                    throw new BoxDBVersionException("DBFileIs " + version
                            + " AssemblyIs " + zalsaTixVersion.Version());
                }
                Header h = new Header(null);
                h.stateKey = s.readSegment();
                h.indexKey = s.readSegment();
                h.dataKey = s.readSegment();
                return h;
            }
        }
    }
}
