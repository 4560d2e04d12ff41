package zalsaTix.bytecodes;

/// <summary>
/// Page Allocator and Buffer for writing
/// </summary>
public final class PageAllocator<T> extends Table<T> {
    /**
     * Pre-decremented, so new pages get ids -2, -3, and so on. Ids below 1 never reach load.
     */
    private long nextId = -1;
    /**
     * Pages allocated or copied for writing, by id. A null value marks a released page.
     */
    private SafeMap<Long, DataPage<T>> writablePages = new SafeMap<Long, DataPage<T>>();
    private int allocCount = 0;
    private int freeCount = 0;

    public PageAllocator(Class<T> type, DataContext.Transaction txn, Schema<T> store) {
        super(type, txn, store);
    }

    @Override
    public String toString() {
        int liveCount = 0;
        int deadCount = 0;
        for (var entry : writablePages) {
            if (entry.getValue() == null) {
                deadCount++;
            } else {
                liveCount++;
            }
        }
        // Allocated pages stay in the map beside the copies and the released ids, so the map holds
        // at least the allocation count; the null markers must equal the releases.
        if (writablePages.size() < allocCount) {
            Errors.failEmpty();
        }
        if (deadCount != freeCount) {
            Errors.failEmpty();
        }
        String i = "Alloc = " + allocCount + " ";
        i += " = ";
        i += " Dealloc = " + freeCount;
        i += " + ";
        i += " Using = " + liveCount;
        return i;
    }

    @Override
    public void releasePage(long pageId) {
        this.freeCount++;
        // Keeps the id in the map with a null value, so loadPage falls back to load.
        this.writablePages.put(pageId, null);
    }

    @Override
    public DataPage<T> loadPage(long pageId) {
        var ret = this.writablePages.get(pageId);
        if (ret == null) {
            if (pageId < 1) {
                Errors.failEmpty();
            }
            ret = this.load(pageId);
        }
        return ret;
    }

    @Override
    public DataPage<T> allocatePage() {
        this.allocCount++;
        long pageId = --this.nextId;
        var data = new DataPage<T>(this.type, this.schema, PageAddress.of(pageId, 0));
        data.onReady();
        this.writablePages.putUnique(pageId, data);
        return data;
    }

    @Override
    public DataPage<T> getPageForWrite(long pageId) {
        // Copy-on-write: clone page for modification
        var writePage = this.writablePages.get(pageId);
        // Only the first request for an id clones; later requests get the same copy.
        if (writePage == null) {
            var readPage = this.load(pageId);
            writePage = readPage.cloneIfShared(false);
            this.writablePages.putUnique(pageId, writePage);
        }
        return writePage;
    }

    public void clearPages() {
        this.writablePages.clear();
        this.allocCount = 0;
        this.freeCount = 0;
    }

}
