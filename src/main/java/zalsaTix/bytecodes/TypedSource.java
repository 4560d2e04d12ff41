package zalsaTix.bytecodes;

/** A source that reads each record as a typed entity. */
public final class TypedSource<V> implements Enumerable2<V> {

    final Transaction table;
    final Enumerable2<RecordHandle> source;
    final Class<V> type;
    final boolean writeLock;

    /**
     * Wraps a record source so each row is read as an instance of the supplied class.
     *
     * @param cls           the entity type to read records as
     * @param table         the index table passed to each row's read
     * @param handleSource  the underlying record source
     * @param writeLock     flag passed to each row's read
     */
    public TypedSource(final Class<V> cls, final Transaction table, final Enumerable2<RecordHandle> handleSource,
                       final boolean writeLock) {
        this.table = table;
        this.source = handleSource;
        this.type = cls;
        this.writeLock = writeLock;
    }

    @Override
    public Cursor2<V> cursor() {
        return new TypedCursor();
    }

    /** A scan over a record source that yields rows read as typed entities. */
    class TypedCursor implements Cursor2<V> {

        V current;
        /**
         * Opened when the cursor is constructed, so each cursor() call gets its own scan.
         */
        Cursor2<RecordHandle> inner = source.cursor();

        public TypedCursor() {
        }

        @Override
        public V next() {
            return this.current;
        }

        @Override
        public boolean hasNext() {
            if (this.inner.hasNext()) {
                // The entity is read in hasNext, so repeated next calls return the same instance
                // without rereading.
                this.current = this.inner.next().read(type, table, writeLock);
                return true;
            } else {
                // After exhaustion next returns null.
                this.current = null;
            }
            return false;
        }

        @Override
        public void reset() {
            // current is not cleared until the next hasNext.
            this.inner.reset();
        }
    }
}
