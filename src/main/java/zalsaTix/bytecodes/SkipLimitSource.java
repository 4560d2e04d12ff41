package zalsaTix.bytecodes;

/**
 * A pager source that skips leading rows of a record source and takes at most a limit.
 */
public class SkipLimitSource implements Enumerable2<RecordHandle> {

    private Enumerable2<RecordHandle> source;
    long skip;
    long limit;

    /** Slices {@code source}, skipping {@code skip} leading rows and taking at most {@code limit}. */
    public SkipLimitSource(final Enumerable2<RecordHandle> source, final long skip, final long limit) {
        this.source = source;
        this.skip = skip;
        this.limit = limit;
    }

    /** Opens a cursor applying the skip/limit window to the underlying scan. */
    @Override
    public Cursor2<RecordHandle> cursor() {
        return new SkipLimitCursor(source.cursor(), skip, limit);
    }

    /** Skips the leading records, then yields at most the limit; a negative limit yields all. */
    static class SkipLimitCursor implements Cursor2 {
        final long limit;
        final long skip;

        Cursor2<RecordHandle> inner;
        /**
         * A negative value means no limit: it is never decremented, so it never reaches 0.
         */
        long remaining;

        @Override
        public Object next() {
            return this.currentRow();
        }

        public SkipLimitCursor(final Cursor2<RecordHandle> source, final long skip, final long limit) {
            this.inner = source;
            this.limit = limit;
            this.skip = skip;

            // The leading rows are skipped when the cursor is built, that is, already at cursor()
            // time.
            this.applySkipAndLimit();
        }

        /**
         * In these cursors hasNext advances and next returns the current row, so this returns the
         * row that the last hasNext moved to.
         */
        public RecordHandle currentRow() {
            return this.inner.next();
        }

        /** Honours the remaining limit and the underlying scan. */
        @Override
        public boolean hasNext() {
            // Limit 2 gives true twice (2→1→0), then false without touching the inner cursor.
            if (this.remaining != 0) {
                if (this.inner.hasNext()) {
                    if (this.remaining >= 0) {
                        this.remaining -= 1;
                    }
                    return true;
                }
            }
            return false;
        }

        /** Rewinds the underlying scan and reapplies the skip and limit bounds. */
        @Override
        public void reset() {
            this.inner.reset();
            this.applySkipAndLimit();
        }

        private void applySkipAndLimit() {
            // Restore the limit and skip the leading rows.
            this.remaining = this.limit;

            // A zero or negative skip skips nothing.
            long required = this.skip;
            if (required != 0 || this.remaining >= 0) {
                while (required > 0) {
                    // Skipping works by calling hasNext, which advances the inner cursor. Skip 3
                    // over 2 rows sets remaining to 0, so nothing is yielded.
                    if (this.inner.hasNext()) {
                        required -= 1;
                    } else {
                        // source exhausted while skipping
                        this.remaining = 0;
                        return;
                    }
                }
            }
        }
    }

}
