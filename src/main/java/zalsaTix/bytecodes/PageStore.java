/*
 * Serves pages as CacheEntry objects. It reads their bytes from the swap store's read streams in
 * rotation and caches them in a DoubleBufferCache. getEntry checks the cache first. On a miss it
 * pins the cache, loads the bytes outside the lock, then inserts with getOrPut and unpins.
 * commitEntries builds a layer of entries for the dump layer, pins once and appends its commit
 * set. applyCommitSets checks that its argument is the oldest prefix of those sets, drops them and
 * unpins by the same count.
 */
package zalsaTix.bytecodes;

import java.util.Map;

public final class PageStore implements Releasable {

    private SwapStore swapStore;
    /**
     * A byte counter that nextBuffer uses to rotate through the read streams.
     */
    private volatile byte rotation = 0;
    private final boolean persistent;

    /**
     * Pending commit sets, oldest first; the array is always replaced, never changed in place.
     */
    private volatile ReplicationPacket[] commitSets;

    private ByteBucket[] buffers;

    private DoubleBufferCache cache;

    public PageStore(SwapStore storage, long maxCacheLength, boolean persistent) {
        this.persistent = persistent;
        commitSets = new ReplicationPacket[0];
        swapStore = storage;
        buffers = storage.getReadStreams();
        cache = new DoubleBufferCache(maxCacheLength);
        cache.setPendingName("DatabaseConfig.CacheLength");
    }

    @Override
    public void dispose() {
        swapStore = Disposer.dispose(swapStore);
        buffers = null;
        cache = null;
        commitSets = null;
    }

    public final ReplicationPacket[] getCommitSets() {
        return commitSets;
    }

    public final SwapStore getSwapStore() {
        return swapStore;
    }

    private CacheEntry loadEntry(PageAddress key) {
        if (key.length < 0) {
            // A negative length is rejected before the byte buffer of that size is allocated.
            return Errors.failEmpty();
        }

        return readEntry(new CacheEntry(key, (DecodedRow) null));
    }

    public final CacheEntry readEntry(CacheEntry entry) {
        PageAddress key = entry.toKey();

        {
            ByteBucket bs = buffers[nextBuffer()];
            // Locks the chosen stream so that only one reader uses it at a time.
            synchronized (bs) {
                bs.read(key.start, entry.getBytes(), 0, key.length);
            }
        }

        // For a persistent store, the flag makes a later resolveValue drop these bytes.
        entry.deleted = persistent;
        return entry;
    }

    // round-robin index into the buffers, reset to 0 on byte overflow
    private int nextBuffer() {

        // When the byte wraps from 127 to -128, it is reset to 0; with 3 buffers, rotations 1, 2,
        // 3 map to buffers 1, 2, 0.
        rotation++;
        if (rotation < 0) {
            rotation = 0;
        }

        byte current = rotation;
        // Reads the volatile field once so that the sign check and the modulo use the same value.
        return (current >= 0 ? current : 0) % buffers.length;
    }

    public final void commitEntries(ReplicationPacket commitSet, ObjectList<Map.Entry<PageAddress,CacheEntry>> list, DataContext.CacheLayer dumpLayer) {

        final SafeMap<PageAddress,CacheEntry> toLayer = new SafeMap<PageAddress,CacheEntry>(list.size() + 1);

        synchronized (this.cache) {

            for (Map.Entry<PageAddress,CacheEntry> item : list) {
                CacheEntry entry;

                // Entries that are still loading go to the layer as a fresh FetchEntry; any other
                // entry goes through getEntry, which can re-enter the cache lock already held
                // here.
                if (item.getValue().state instanceof EntryState.LoadingState) {
                    entry = new CacheEntry.FetchEntry(item.getKey());
                } else {
                    entry = getEntry(item.getKey());
                }

                entry.state = EntryState.ASSIGNED;
                toLayer.putUnique(item.getKey(), entry);
            }

            dumpLayer.addEntries(toLayer);

            // One pin per appended commit set; applyCommitSets later releases them with
            // unpin(compare.length).
            cache.pin();
            commitSets = ArrayUtils.concat(commitSets, new ReplicationPacket[] {commitSet });
            for (Map.Entry<PageAddress,CacheEntry> item : list) {
                cache.put(item.getKey(), item.getValue());
            }// for
        }
    }

    public final void applyCommitSets(ReplicationPacket[] compare) {
        for (int i = 0; i < compare.length; i++) {
            // compare must match the oldest commit sets, by identity and in order.
            if (compare[i] != commitSets[i]) {
                Errors.failEmpty();
            }
        }// for
        synchronized (this.cache) {
            commitSets = ArrayUtils.dropFirst(commitSets, compare.length);
            cache.unpin(compare.length);
        }

    }

    public final CacheEntry getEntry(PageAddress key) {
        CacheEntry entry = null;
        synchronized (this.cache) {
            entry = cache.get(key);
            if (entry != null) {
                return entry;
            }
            // The pin is taken before the lock is released and is paired with unpin(1) after
            // insertion.
            cache.pin();
        }
        entry = loadEntry(key);
        synchronized (this.cache) {
            entry.state = EntryState.LOADING;
            // If another thread inserted this key during the load, its entry is returned and this
            // load is discarded.
            CacheEntry load = cache.getOrPut(key, entry);
            cache.unpin(1);
            return load;
        }
    }
}
