package zalsaTix.bytecodes;

public class ReadWriteCursor<T> extends Table<T> {

    private boolean readOnly;

    public ReadWriteCursor(Class<T> type, Storage.Transaction transaction, Schema<T> schema, boolean readOnly) {
        super(type, transaction, schema);
        this.readOnly = readOnly;
    }

    @Override
    public void removeAt(long pageId) {
        PageAddress key = makeKey(pageId);
        this.options.delete(key);
    }

    @Override
    public DataPage<T> getAt(long pageId) {
        return load(pageId);
    }

    @Override
    public DataPage<T> appendNew() {
        // This key is built only to learn the key length, which sizes the new allocation.
        PageAddress pageKey = makeKey(0);
        int keyLen = pageKey.length;
        CacheEntry key = this.options.allocate(keyLen, null);
        DataPage<T> page = pages.create(key.toKey());
        this.options.put(key.toKey(), page);
        return page;
    }

    @Override
    public DataPage<T> getForUpdate(long pageId) {
        DataPage<T> page = getAt(pageId);
        // Only loaded pages are cloned and registered again under their key; a page that is not
        // loaded is returned unchanged.
        if (page.loaded) {
            page = page.cloneIfShared(readOnly);
            this.options.put(page.toKey(), page);
        }
        return page;
    }
}
