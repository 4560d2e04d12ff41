/*
 * Holds the element type, schema, transaction and name for one table and opens cursors over it.
 * The static factories fix the type and schema: records use the given schema, cache addresses use
 * PageAddress.SERIALIZER and named entries use NamedRecord.SERIALIZER, both with a null name.
 */
package zalsaTix.bytecodes;

@SuppressWarnings("unchecked")
public class TableQuery<T> {

    Class<T> type;
    Schema<T> schema;
    DataContext.Transaction transaction;
    String name;

    public static TableQuery<RecordHandle> ofRecords(Schema<RecordHandle> schema, DataContext.Transaction transaction, String name) {
        return new TableQuery(RecordHandle.class, schema, transaction, name);
    }

    public static TableQuery<PageAddress> ofCache(DataContext.Transaction transaction) {
        return new TableQuery(PageAddress.class, PageAddress.SERIALIZER, transaction, null);
    }

    public static TableQuery<NamedRecord> ofEntries(DataContext.Transaction transaction) {
        return new TableQuery(NamedRecord.class, NamedRecord.SERIALIZER, transaction, null);
    }

    public static <T> TreeAccessor<T> newHandle(Cursor<T> cursor, PageAddress root, AbstractComparer<T> cmp) {
        return new TreeAccessor(cursor, root, cmp);
    }

    public TableQuery(Class<T> type, Schema<T> schema, DataContext.Transaction transaction, String name) {
        this.type = type;
        this.schema = schema;
        this.transaction = transaction;
        this.name = name;
    }

    /**
     * Both cursor kinds share this query's transaction; the writable one passes readOnly false,
     * which cloneIfShared receives when a page is fetched for write.
     */
    public ReadWriteCursor<T> openWritable() {
        return new ReadWriteCursor(type, transaction, schema, false);
    }

    public ReadWriteCursor<T> openReadOnly() {
        return new ReadWriteCursor(type, transaction, schema, true);
    }

    public PageAllocator<T> openIterator() {
        return new PageAllocator(type, transaction, schema);
    }
}
