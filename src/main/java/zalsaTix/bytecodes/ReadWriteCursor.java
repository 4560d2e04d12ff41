/*
 * Gives a Table page access inside one storage transaction: loading reads by page id, releasing
 * marks the page's key deleted, and allocating creates a page under a fresh cache entry and stores
 * it in the transaction.
 */
package zalsaTix.bytecodes;

public class ReadWriteCursor<T> extends Table<T> {

    private boolean readOnly;

    public ReadWriteCursor(Class<T> type, DataContext.Transaction transaction, Schema<T> schema, boolean readOnly) {
        super(type, transaction, schema);
        this.readOnly = readOnly;
    }

    @Override
    public void releasePage(long pageId) {
        this.transaction.markDeleted(makeKey(pageId));
    }

    @Override
    public DataPage<T> loadPage(long pageId) {
        return load(pageId);
    }

    @Override
    public DataPage<T> allocatePage() {
        PageAddress pageKey = makeKey(0);
        int keyLen = pageKey.length;
        CacheEntry entry = this.transaction.newEntry(keyLen, null);
        DataPage<T> page = pages.create(entry.toKey());
        this.transaction.putValue(entry.toKey(), page);
        return page;
    }

    @Override
    public DataPage<T> getPageForWrite(long pageId) {
        DataPage<T> page = loadPage(pageId);
        if (page.loaded) {
            // Only loaded pages are copied and written back to the transaction; the readOnly flag
            // fixed at construction is passed to cloneIfShared.
            page = page.cloneIfShared(readOnly);
            this.transaction.putValue(page.toKey(), page);
        }
        return page;
    }
}
