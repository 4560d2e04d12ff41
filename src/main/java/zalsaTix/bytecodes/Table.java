/*
 * Base for table cursors that read DataPages through the transaction's cache. load turns a page
 * position into a key whose length is the schema's page size rounded by PageTracker.alignTo32,
 * gets the cache entry from the transaction and lets it resolve the value with PageLoader.
 * PageLoader builds either an empty page for a key, or a page read from the entry's bytes by
 * onNotice.
 */
package zalsaTix.bytecodes;

public abstract class Table<T> extends Cursor<T>
{

    protected final Class<T> type;

    protected final DataContext.Transaction transaction;

    protected final Schema<T> schema;

    protected final PageLoader pages;

    public Table(Class<T> type, DataContext.Transaction transaction, Schema<T> schema)
    {
        this.type = type;
        this.transaction = transaction;
        this.schema = schema;

        pages = new PageLoader(type, schema);
    }

    protected PageAddress makeKey(long pos)
    {
        // This length must equal what DataPage.checkKey expects, or reading and writing the page
        // go to Errors.failEmpty.
        return PageAddress.of(pos, PageTracker.alignTo32(DataPage.pageSize(schema)));
    }

    public DataPage<T> load(long pos)
    {
        PageAddress key = makeKey(pos);
        CacheEntry node = this.transaction.readEntry(key);
        @SuppressWarnings("unchecked")
        DataPage<T> result = (DataPage<T>) node.resolveValue(pages);
        return result;
    }

    class PageLoader implements PageFactory
    {
        final Class<T> type;
        final Schema<T> schema;

        public PageLoader(Class<T> type, Schema<T> schema)
        {
            this.type = type;
            this.schema = schema;
        }

        public DataPage<T> create(PageAddress key)
        {
            DataPage<T> page = new DataPage<T>(type, schema, key);
            page.onReady();
            return page;
        }

        @Override
        public ValueLoader create(CacheEntry entry)
        {
            FixedStream output = entry.toByteSegment();
            DataPage<T> lp = new DataPage<T>(type, schema, entry.toKey());
            lp.onNotice(output);
            return lp;
        }
    }
}
