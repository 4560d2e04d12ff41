package zalsaTix.bytecodes;

/** A source that materializes and sorts its row source, enumerating in sort order. */
public class OrderedSource implements Enumerable2<RecordHandle> {

    Enumerable2<RecordHandle> source;
    RowBinder binder;
    ObjectList<ExprNodes.FilterNode> orderBy;
    ObjectList<RecordHandle> sorted;

    /** Orders a record source by the supplied expressions. */
    public static OrderedSource create(final Enumerable2<RecordHandle> input, final Transaction context,
                                       final ObjectList<ExprNodes.FilterNode> orderBy) {
        return new OrderedSource(input, context, orderBy);
    }

    /** Builds an ordered source from a raw source, a transaction and its sort criteria. */
    public OrderedSource(final Enumerable2<RecordHandle> source, final Transaction context,
                         final ObjectList<ExprNodes.FilterNode> orderBy) {

        this.source = source;
        this.binder = new RowBinder(context);
        this.orderBy = orderBy;

        this.sorted = null;
    }

    @Override
    public Cursor2<RecordHandle> cursor() {

        // The sort happens once, on the first cursor() call. Later calls reuse the cached list and
        // do not see rows added to the source afterwards.
        if (this.sorted == null) {

            this.sorted = new ObjectList<RecordHandle>(32);
            for (RecordHandle t : CursorIterable.of(this.source)) {
                this.sorted.add(t);
            }

            this.sorted.sort(new OrderByComparator());
        }

        return this.sorted.cursor();
    }

    class OrderByComparator extends AbstractComparer<RecordHandle> {
        @Override
        public int compare(final RecordHandle left, final RecordHandle right) {
            for (int i = 0; i < orderBy.size(); i++) {
                final ExprNodes.FilterNode condition = orderBy.get(i);

                // The shared binder is repointed for each side, so every key is evaluated twice
                // per comparison.
                binder.row = left;
                final Object x = ExprEvaluator.evaluate(condition.expr, binder);
                binder.row = right;
                final Object y = ExprEvaluator.evaluate(condition.expr, binder);

                final int diff = Values.compareValues(x, y);
                if (diff != 0) {
                    // ascending true keeps ascending order. With false, a difference of 1 becomes −1.
                    return condition.ascending ? diff : 0 - diff;
                }
            }

            // Rows equal on every key compare as 0.
            return 0;
        }
    }

}
