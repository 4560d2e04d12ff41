package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprNodes.AssignNode;
import zalsaTix.bytecodes.ExpressionFactory.Node;

/**
 * A range scan over an index, built from conditions on the index's fields.
 */
public class ConditionSource implements Cursorable<RecordHandle>, Enumerable2<RecordHandle> {

    Cursor<RecordHandle> table;
    PageAddress indexAddress;
    AbstractComparer<RecordHandle> comparator;
    RecordHandle lowKey;
    RecordHandle highKey;
    Function<RecordHandle, Boolean> residualFilter;
    boolean descending;

    /**
     * Builds a range scan for the given index predicates.
     *
     * @param table      the table cursor
     * @param indexAddress  the chosen index address
     * @param descending whether to traverse in descending order
     * @param filters    the candidate comparison predicates
     * @param comparer   the order over index keys
     * @return a range scan, or an empty source when no range is built
     */
    public static Enumerable2<RecordHandle> create(final Cursor<RecordHandle> table, final PageAddress indexAddress,
                                                   final boolean descending, final AssignNode[] filters,
                                                   final AbstractComparer<RecordHandle> comparer) {

        // When no range can be built, the result is an empty source and no index scan is opened.
        final Optional result = (new RangeBuilder(filters)).buildRanges();

        Enumerable2<RecordHandle> enumerable;

        if (result.present) {
            final RecordHandle startKey = ((RangeBuilder.RangeResult) result.value).startKey;
            final RecordHandle endKey = ((RangeBuilder.RangeResult) result.value).endKey;
            final Node filter = ((RangeBuilder.RangeResult) result.value).filter;

            Function<RecordHandle, Boolean> residual = null;
            // With no residual, iterate returns the bare range cursor without a filter wrapper.
            if (filter != null) {
                residual = new Function<RecordHandle, Boolean>() {

                    @Override
                    public Boolean apply(final RecordHandle row) {
                        return (Boolean) ExprEvaluator.evaluate(filter, row);
                    }
                };
            }
            enumerable = new ConditionSource(table, indexAddress, comparer, startKey, endKey, residual, descending);
        } else {
            enumerable = Enumerable.empty();
        }

        return enumerable;
    }

    /** Assembles a range scan over a table cursor with resolved bounds. */
    public ConditionSource(final Cursor<RecordHandle> table, final PageAddress indexAddress,
                           final AbstractComparer<RecordHandle> comparer, final RecordHandle startKey, final RecordHandle endKey,
                           final Function<RecordHandle, Boolean> residual, final boolean descending) {
        this.table = table;
        this.indexAddress = indexAddress;
        this.comparator = comparer;
        this.lowKey = startKey;
        this.highKey = endKey;
        this.residualFilter = residual;
        this.descending = descending;
    }

    /** Converts the resolved bounds into a range on the backing index. */
    private Enumerable2<RecordHandle> buildPlan() {
        final TreeAccessor indexTree = TableQuery.newHandle(this.table, this.indexAddress, null);
        TreeCursor.KeyBound<RecordHandle> startBound = null;
        TreeCursor.KeyBound<RecordHandle> endBound = null;

        // A null bound leaves that end of the range open.
        if (this.lowKey != null) {
            startBound = new TreeCursor.KeyBound<>();
            startBound.comparer = this.comparator;
            startBound.key = this.lowKey;
        }
        if (this.highKey != null) {
            endBound = new TreeCursor.KeyBound<>();
            endBound.comparer = this.comparator;
            endBound.key = this.highKey;
        }
        // Each call opens a new handle and a new range, so every iterate call rescans the index.
        return indexTree.getReader().openRange(startBound, endBound, this.descending);
    }

    /** Iterates the range, applying the residual predicate if there is one. */
    @Override
    public Cursor2<RecordHandle> iterate() {
        return this.residualFilter == null ? this.buildPlan().cursor()
                : new ResidualFilterSource(this.buildPlan(), this.residualFilter).cursor();
    }

    @Override
    public Cursor2<RecordHandle> cursor() {
        return new DelegatingCursor<RecordHandle>(this);
    }

    /** A filter source that drops rows failing the residual predicate. */
    static final class ResidualFilterSource extends FilterSource {
        Function<RecordHandle, Boolean> filter;

        public ResidualFilterSource(final Enumerable2<RecordHandle> source,
                                    final Function<RecordHandle, Boolean> filter) {
            super(source);
            this.filter = filter;
        }

        @Override
        protected boolean accept(final RecordHandle row) {
            return this.filter.apply(row);
        }
    }

}
