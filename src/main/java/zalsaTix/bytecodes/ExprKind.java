package zalsaTix.bytecodes;

/**
 * The kind (node type) of an expression tree node, with evaluation for the operator kinds.
 *
 * <p>A kind knows its numeric {@code code} plus a label, and operator kinds can
 * {@link #evaluate(Object, Object) evaluate} themselves against two operand values.</p>
 */
public class ExprKind {

    private final String label;

    /** Start of the operator range (exclusive). */
    public static final ExprKind OP_BEGIN = new ExprKind(20, "op_BeginNo");

    /** Logical {@code AND} operator kind. */
    public static final ExprKind AND = new ExprKind(21, "&&") {

        @Override
        public boolean evaluate(final Object left, final Object right) {
            // Both operands are unboxed. A null operand throws NullPointerException, and a
            // non-Boolean throws ClassCastException.
            return ((Boolean) left) && ((Boolean) right);
        }

    };

    /** Logical {@code OR} operator kind. */
    public static final ExprKind OR = new ExprKind(22, "||") {

        @Override
        public boolean evaluate(final Object left, final Object right) {
            return ((Boolean) left) || ((Boolean) right);
        }

    };

    /** End of the operator range (exclusive). */
    public static final ExprKind OP_END = new ExprKind(30, "op_EndNo");

    /** Equality comparison ({@code ==}) operator kind. */
    public static final ExprKind EQUAL = new ExprKind(23, "==") {

        @Override
        public boolean evaluate(final Object left, final Object right) {
            // Goes through compareValues, so null equals null and sorts below any value:
            // LESS(null, 5) is true.
            return Values.compareValues(left, right) == 0;
        }

    };

    /** Inequality comparison ({@code !=}) operator kind. */
    public static final ExprKind NOT_EQUAL = new ExprKind(24, "!=") {

        @Override
        public boolean evaluate(final Object left, final Object right) {
            return Values.compareValues(left, right) != 0;
        }

    };

    /** Less-than ({@code <}) operator kind. */
    public static final ExprKind LESS = new ExprKind(25, "<") {

        @Override
        public boolean evaluate(final Object left, final Object right) {
            return Values.compareValues(left, right) < 0;
        }

    };

    /** Less-than-or-equal ({@code <=}) operator kind. */
    public static final ExprKind LESS_EQUAL = new ExprKind(26, "<=") {

        @Override
        public boolean evaluate(final Object left, final Object right) {
            return Values.compareValues(left, right) <= 0;
        }

    };

    /** Greater-than ({@code >}) operator kind. */
    public static final ExprKind GREATER = new ExprKind(27, ">") {

        @Override
        public boolean evaluate(final Object left, final Object right) {
            return Values.compareValues(left, right) > 0;
        }

    };

    /** Greater-than-or-equal ({@code >=}) operator kind. */
    public static final ExprKind GREATER_EQUAL = new ExprKind(28, ">=") {

        @Override
        public boolean evaluate(final Object left, final Object right) {
            return Values.compareValues(left, right) >= 0;
        }

    };

    // ---- Node kinds -------------------------------------------------------

    public static final ExprKind NONE = new ExprKind(0, "None");

    /**
     * Node kinds use codes 0 to 17, below the operator range.
     */
    public static final ExprKind VARIANTS = new ExprKind(1, "Variants");

    public static final ExprKind CONSTRAINTS = new ExprKind(2, "Constraints");

    /** A constant leaf ({@code ConstantNode}). */
    public static final ExprKind CONSTANT = new ExprKind(3, "Constant");

    /** A type-cast node ({@code TypedNode}). */
    public static final ExprKind CAST = new ExprKind(4, "Cast");

    public static final ExprKind SELECT = new ExprKind(5, "Select");

    /** Loads a named column ({@code ColumnNode}). */
    public static final ExprKind LOAD_COLUMN = new ExprKind(8, "LoadCloumn");

    public static final ExprKind LOAD_COLUMN_FROM_INDEX = new ExprKind(9, "LoadCloumnFromIndex");

    public static final ExprKind FROM = new ExprKind(10, "From");

    /** Carries the table name of a {@code QueryNode}. */
    public static final ExprKind TABLE_INDEX = new ExprKind(11, "TableIndex");

    public static final ExprKind INDEX_COLUMN = new ExprKind(12, "IndexColumn");

    /** An argument reference ({@code ParamRef}). */
    public static final ExprKind ARG = new ExprKind(13, "Arg");

    public static final ExprKind WHERE = new ExprKind(14, "Where");

    public static final ExprKind ORDER_BY_ASCENDING = new ExprKind(15, "OrderByAscending");

    public static final ExprKind LIMIT = new ExprKind(16, "Limit");

    public static final ExprKind FUNCTION_EXPRESSION = new ExprKind(17, "FunctionExpression");

    public final byte code;

    protected ExprKind(final int code, final String label) {
        // The code is narrowed to a byte, so only values from −128 to 127 survive unchanged. All
        // codes here are 30 or less.
        this.code = (byte) code;
        this.label = label;
    }

    /** @return the kind label (e.g. {@code "==", "&&"}) */
    @Override
    public String toString() {
        return this.label;
    }

    /** @return whether this kind lies strictly within the operator range */
    public boolean isOperator() {
        // Tests codes rather than identity, so any kind whose code falls in the range counts as an
        // operator.
        return this.code > OP_BEGIN.code && this.code < OP_END.code;
    }

    /**
     * Evaluates this operator against two operand values.
     *
     * <p>Operator kinds override this; the base implementation defers to
     * {@link Errors#failEmpty()}.</p>
     *
     * @param left  the left operand value
     * @param right the right operand value
     * @return the boolean result of the comparison
     */
    public boolean evaluate(final Object left, final Object right) {
        return Errors.failEmpty();
    }
}
