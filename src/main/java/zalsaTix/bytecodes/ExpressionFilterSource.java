package zalsaTix.bytecodes;

/** A filter source whose predicate is an expression tree evaluated against each row. */
public final class ExpressionFilterSource extends FilterSource {

    ExpressionFactory.Node predicate;
    RowBinder binder;

    /**
     * Wraps a record source with an expression-valued predicate.
     *
     * @param source     the underlying record source
     * @param context    the transaction bound for evaluation
     * @param expression the boolean expression predicate
     */
    public ExpressionFilterSource(final Enumerable2<RecordHandle> source, final Transaction context,
                                  final ExpressionFactory.Node expression) {
        super(source);
        this.predicate = expression;
        this.binder = new RowBinder(context);
    }

    @Override
    protected boolean accept(final RecordHandle row) {
        // The single binder is pointed at each row before evaluation.
        this.binder.row = row;
        // The predicate must evaluate to a non-null Boolean.
        return asBoolean(ExprEvaluator.evaluate(this.predicate, this.binder));
    }

}
