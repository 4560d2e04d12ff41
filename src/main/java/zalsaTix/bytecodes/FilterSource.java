package zalsaTix.bytecodes;

/**
 * A record source decorated with a boolean predicate — a filter over a record source.
 */
public abstract class FilterSource implements Enumerable2<RecordHandle> {
    final Enumerable2<RecordHandle> source;

    /** Wraps an existing record source with this filter. */
    public FilterSource(final Enumerable2<RecordHandle> source) {
        this.source = source;
    }

    /** Opens a cursor that yields only records passing {@link #accept(RecordHandle)}. */
    @Override
    public Cursor2<RecordHandle> cursor() {
        // Every call opens a fresh base cursor, so cursors never share position.
        final Cursor2<RecordHandle> baseCursor = this.source.cursor();
        return new FilterCursor(this, baseCursor);
    }

    /** Unboxes a boolean value for predicate evaluation. */
    public static boolean asBoolean(final Object value) {
        // Unboxing a null throws NullPointerException, and a non-Boolean throws
        // ClassCastException.
        return (boolean) value;
    }

    /**
     * Tests whether a record passes this filter's predicate.
     *
     * @param row the record to test
     * @return true if the row satisfies the predicate
     */
    protected abstract boolean accept(final RecordHandle row);

    /** A scan over a record source that drops rows failing the filter predicate. */
    static class FilterCursor implements Cursor2 {
        RecordHandle current;
        FilterSource filter;
        Cursor2<RecordHandle> inner;

        @Override
        public Object next() {
            return this.currentRow();
        }

        public FilterCursor(final FilterSource filter, final Cursor2<RecordHandle> baseCursor) {
            this.filter = filter;
            this.inner = baseCursor;
        }

        public RecordHandle currentRow() {
            return this.current;
        }

        /**
         * Advances the underlying scan until a passing record is found.
         *
         * @return true if a passing record is now current
         */
        @Override
        public boolean hasNext() {
            // hasNext does the advancing and next only returns current, so next must follow a true
            // hasNext.
            while (this.inner.hasNext()) {
                this.current = this.inner.next();
                if (this.filter.accept(this.current)) {
                    return true;
                }
            }
            // current is left at the last row read, even when that row failed the filter.
            return false; // no more passing rows
        }

        /** Resets the underlying cursor. */
        @Override
        public void reset() {
            // current is not cleared and keeps the last row until hasNext runs again.
            this.inner.reset();
        }
    }
}
