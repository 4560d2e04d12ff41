package zalsaTix.bytecodes;

/**
 * The mutable binding passed to the evaluator: the current row and the transaction.
 */
public final class RowBinder {
    /** The current row being evaluated against; reassigned in place as the scan advances. */
    public RecordHandle row;

    public final Transaction context;

    public RowBinder(final Transaction context) {
        this.row = null;
        this.context = context;
    }

    /**
     * A binding built from a row alone carries no transaction.
     */
    public RowBinder(final RecordHandle row) {
        this.row = row;
        this.context = null;
    }

}
