/*
 * Typed views and builders for expression tree nodes. Each view constructor checks the node kind,
 * raising Message.UnexpectedExpression on a mismatch, and reads fixed child positions, with names,
 * flags and numbers held as ConstantNode values; the static builders create the same shapes
 * through an ExpressionFactory. Queries nest as CAST(type, SELECT(source)), and a FROM holds
 * source, key (VARIANTS), constraints (CONSTRAINTS) and index part (TABLE_INDEX). Constraints hold
 * ORDER_BY_ASCENDING, WHERE and LIMIT nodes, which CursorFactory reads back. ParamRef.bindArgs
 * swaps ARG placeholders for constants taken from a positional argument array.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IFunction;
import zalsaTix.bytecodes.ExpressionFactory.ConstantNode;
import zalsaTix.bytecodes.ExpressionFactory.Node;

public abstract class ExprNodes {

    //<editor-fold defaultstate="collapsed" desc="nodes">
    public static final class AssignNode {

        public final String name;
        public final Node value;
        /**
         * flag may be null; when the first assignment of a query has a null flag, CursorFactory
         * reads it as false.
         */
        public final Boolean flag;

        public AssignNode(String name, Node value, Boolean flag) {
            this.name = name;
            this.value = value;
            this.flag = flag;
        }

        public AssignNode(String name, Node value) {
            this(name, value, null);
        }

        /**
         * INDEX_COLUMN layout is the name constant, then the value node, then the flag constant,
         * matching what assign builds.
         */
        public AssignNode(Node n) {
            if (n.type != ExprKind.INDEX_COLUMN) {
                Message.UnexpectedExpression.raise(ExprKind.INDEX_COLUMN, n.type);
            }
            name = (String) ((ConstantNode) n.children[0]).value;
            value = n.children[1];
            flag = ((Boolean) ((ConstantNode) n.children[2]).value);
        }

        public Node build(ExpressionFactory e) {
            return assign(e, name, value, flag);
        }

        public static Node assign(ExpressionFactory e, String name, Node value) {
            return assign(e, name, value, null);
        }

        public static Node assign(ExpressionFactory e, String name, Node value, Boolean flag) {
            // The flag is wrapped as a constant even when it is null, so the node has three
            // children either way.
            return e.create(ExprKind.INDEX_COLUMN, e.constant(name), value, e.constant(flag));
        }
    }

    public static final class BinaryNode {

        public final Node left;
        public final Node right;
        public final ExprKind op;

        /**
         * Accepts any operator kind and keeps it as op. On other kinds the final fields are set to
         * null and NONE before the error is raised.
         */
        public BinaryNode(Node n) {
            if (n.type.isOperator()) {
                this.left = n.children[0];
                this.right = n.children[1];
                this.op = n.type;
            } else {
                left = right = null;
                op = ExprKind.NONE;
                Message.UnexpectedExpression.raise(new Object[]{"ET.*", n.type});
            }
        }

        public static Node binary(ExpressionFactory e, Node op, Node left, Node right) {
            // Only the type of the op node is used; its children are not copied into the result.
            return op.type.isOperator() ? e.create(op.type, left, right) : Errors.failEmpty();
        }

        /**
         * The right value is wrapped as a constant, so binaryOf(e, col, op, 5) builds op(col,
         * constant 5).
         */
        public static <T> Node binaryOf(ExpressionFactory e, Node left, ExprKind op, T right) {
            return buildBinary(e, left, op, e.constant(right));
        }

        public static Node buildBinary(ExpressionFactory e, Node left, ExprKind op, Node right) {
            if (!op.isOperator()) {
                Errors.failEmpty();
            }
            return e.create(op, left, right);
        }
    }

    public static final class CallNode {

        public final IFunction function;
        public final Node[] args;

        /**
         * FUNCTION_EXPRESSION layout is the function constant at child 0, then the arguments in
         * order; 3 children give 2 args.
         */
        public CallNode(Node n) {
            if (n.type != ExprKind.FUNCTION_EXPRESSION) {
                Message.UnexpectedExpression.raise(ExprKind.FUNCTION_EXPRESSION, n.type);
            }
            function = (IFunction) ((ConstantNode) n.children[0]).value;
            args = new Node[n.children.length - 1];
            ArrayUtil.copy(n.children, 1, args, 0, args.length);
        }

        public static Node call(ExpressionFactory e, Node function, Node... args) {
            // The function must be an ARG placeholder, which bindArgs later replaces, or a
            // constant holding an IFunction.
            return function.type != ExprKind.ARG && function.asConstant(IFunction.class) == null
                    ? Errors.failEmpty()
                    : e.create(ExprKind.FUNCTION_EXPRESSION, ArrayUtils.concat(new Node[]{function}, args));
        }
    }

    public static final class ColumnNode {

        public final String column;

        public ColumnNode(Node n) {
            if (n.type != ExprKind.LOAD_COLUMN) {
                Message.UnexpectedExpression.raise(ExprKind.LOAD_COLUMN, n.type);
            }
            column = (String) ((ConstantNode) n.children[0]).value;
        }

        public static String columnOf(Node n) {
            return (String) ((ConstantNode) n.children[0]).value;
        }

        public static Node column(ExpressionFactory e, String columnName) {
            // Column names containing a space are rejected through Message.SyntaxHelp instead of
            // producing a node.
            if (columnName.contains(" ")) {
                return Message.SyntaxHelp.raise(new Object[]{columnName});
            }
            return e.create(ExprKind.LOAD_COLUMN, e.constant(columnName));
        }
    }

    public static final class ConditionNode {

        public Node source, key, filter, order;

        /**
         * FROM children are, in order: source, key, filter constraints, index part.
         */
        public ConditionNode(Node n) {
            if (n.type != ExprKind.FROM) {
                Message.UnexpectedExpression.raise(ExprKind.FROM, n.type);
            }
            source = n.children[0];
            key = n.children[1];
            filter = n.children[2];
            order = n.children[3];
        }

        private static Node wrapFilter(ExpressionFactory e, Node source) {
            // Builds a FROM with an empty VARIANTS key, an empty CONSTRAINTS list and, through
            // selectWith, an empty TABLE_INDEX.
            return select(e, source, emptyCall(e), e.create(ExprKind.CONSTRAINTS, new Node[]{}));
        }

        public static Node field(ExpressionFactory e, String name) {
            return name.contains(" ")
                    ? Message.SyntaxHelp.raise(name) : wrapFilter(e, e.constant(name));
        }

        /**
         * Keeps the source, key and filter of the old FROM and replaces only its index part.
         */
        public static Node filterBy(ExpressionFactory e, Node old, Node newFilter) {
            ConditionNode n = new ConditionNode(old);
            return ConditionNode.selectWith(e, n.source, n.key, n.filter, newFilter);
        }

        public static Node emptyCall(ExpressionFactory e) {
            return e.create(ExprKind.VARIANTS, new Node[]{});
        }

        public static Node select(ExpressionFactory e, Node source, Node key, Node filter) {
            return selectWith(e, source, key, filter, null);
        }

        /**
         * A null order becomes an empty TABLE_INDEX. The FROM is built only when the source is a
         * constant and each other child has its expected kind; otherwise the result is
         * Errors.failEmpty.
         */
        public static Node selectWith(ExpressionFactory e, Node source, Node key, Node filter, Node order) {
            if (order == null) {
                order = QueryNode.emptyQuery(e);
            }
            return (source instanceof ConstantNode) && (key.type == ExprKind.VARIANTS)
                    && (filter.type == ExprKind.CONSTRAINTS)
                    && (order.type == ExprKind.TABLE_INDEX)
                    ? e.create(ExprKind.FROM, source, key, filter, order) : Errors.failEmpty();
        }

        /**
         * Appends one ORDER_BY_ASCENDING, WHERE or LIMIT node to the constraints; ARG and other
         * kinds are rejected. Because select passes a null order, the result gets an empty index
         * part, not the old one.
         */
        public static Node rewrite(ExpressionFactory e, Node oldFrom, Node param) {
            if (oldFrom.type != ExprKind.FROM) {
                Message.UnexpectedExpression.raise(ExprKind.FROM, oldFrom.type);
            }
            if (param.type == ExprKind.ARG) {
                return Errors.failEmpty();
            }
            if ((param.type != ExprKind.ORDER_BY_ASCENDING)
                    && param.type != ExprKind.WHERE && param.type != ExprKind.LIMIT) {
                return Errors.failEmpty();
            }
            Node source = oldFrom.children[0];
            Node key = oldFrom.children[1];
            Node old = oldFrom.children[2];
            // For example, constraints [WHERE(a)] plus LIMIT(0,10) become [WHERE(a), LIMIT(0,10)].
            return select(e, source, key, e.create(ExprKind.CONSTRAINTS,
                    ArrayUtils.concat(old.children, new Node[]{param})));
        }

        /**
         * Appends the constraints of the given kind in their original order, keeping entries
         * already in outList.
         */
        public void collect(ExprKind kind, ObjectList<Node> outList) {
            Node[] nodes = filter.children;
            for (int i = 0; i < nodes.length; i++) {
                Node part = nodes[i];
                if (part.type == kind) {
                    outList.add(part);
                }
            }
        }
    }

    public static final class FilterNode {

        public final Node expr;
        public final boolean ascending;

        public FilterNode(Node e) {
            if (e.type != ExprKind.ORDER_BY_ASCENDING) {
                Message.UnexpectedExpression.raise(ExprKind.ORDER_BY_ASCENDING, e.type);
            }
            this.expr = e.children[0];
            // ORDER_BY_ASCENDING layout is the key expression, then a Boolean constant that is
            // true for ascending.
            this.ascending = ((Boolean) ((ConstantNode) e.children[1]).value);
        }

        public FilterNode(Node key, boolean ascending) {
            this.expr = key;
            this.ascending = ascending;
        }

        public static Node flagged(ExpressionFactory e, Node name, boolean ascending) {
            return e.create(ExprKind.ORDER_BY_ASCENDING, name, e.constant(ascending));
        }
    }

    public static final class IndexNode {

        /**
         * An index of NONE makes ExprEvaluator read the row's key instead of an array slot.
         */
        public static final int NONE = -1;
        public final int index;

        public IndexNode(Node node) {
            if (node.type != ExprKind.LOAD_COLUMN_FROM_INDEX) {
                Message.UnexpectedExpression.raise(ExprKind.LOAD_COLUMN_FROM_INDEX, node.type);
            }
            // The constant must hold an Integer, or the cast fails.
            this.index = (Integer) ((ConstantNode) node.children[0]).value;
        }

        public static int indexOf(Node n) {
            return (Integer) ((ConstantNode) n.children[0]).value;
        }

        public static Node index(ExpressionFactory e, int index) {
            return e.create(ExprKind.LOAD_COLUMN_FROM_INDEX, e.constant(index));
        }
    }

    public static final class ParamRef {

        public String paramName;

        public static Node paramRef(ExpressionFactory e, String name) {
            // The name is stored as text; bindArgs parses it as a decimal position into its
            // argument array.
            return e.create(ExprKind.ARG, e.constant(name));
        }

        public ParamRef(Node node) {
            if (node.type != ExprKind.ARG) {
                Message.UnexpectedExpression.raise(ExprKind.ARG, node.type);
            }
            paramName = ((String) ((ConstantNode) node.children[0]).value);
        }

        /**
         * Each ARG("n") becomes a constant of args[n], and other nodes get null from the rewrite
         * function. An IFunction argument is wrapped in FunctionWrapper, the type ExprEvaluator
         * casts to, so ARG("1") with args [x, f] becomes constant(FunctionWrapper(f)). A
         * non-numeric name throws NumberFormatException, and an out-of-range one throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Node bindArgs(final ExpressionFactory e, Node layout, final Object[] args) {
            return ExpressionUtil.rewrite(layout, new Function<Node, Node>() {
                @Override
                public Node apply(Node n) {
                    if (n.type == ExprKind.ARG) {
                        ParamRef pr = new ParamRef(n);
                        Object arg = args[Integer.parseInt(pr.paramName)];
                        return arg instanceof IFunction
                                ? e.constant(new FunctionWrapper((IFunction) arg))
                                : e.constant(arg);
                    }
                    return null;
                }
            });
        }
    }

    public static final class TypedNode {

        public final Class<?> type;
        public final Node value;

        /**
         * CAST layout is the target class constant, then the SELECT source.
         */
        public TypedNode(Node node) {
            if (node.type != ExprKind.CAST) {
                Message.UnexpectedExpression.raise(ExprKind.CAST, node.type);
            }
            value = node.children[1];
            type = (Class<?>) ((ConstantNode) node.children[0]).value;
        }

        public static <T> Node castTo(Class<T> type, ExpressionFactory e, Node source) {
            if (source.type != ExprKind.SELECT) {
                Message.UnexpectedExpression.raise(ExprKind.SELECT, source.type);
            }
            return e.create(ExprKind.CAST, e.constant(type), source);
        }
    }

    public static final class QueryNode {

        public String queryName;
        public AssignNode[] filters = null;

        /**
         * The optional first child is the table-name constant, and queryName stays null without
         * it. Each later child must be an INDEX_COLUMN assignment, and filters is null when there
         * are none.
         */
        public QueryNode(Node n) {
            if (n.type != ExprKind.TABLE_INDEX) {
                Message.UnexpectedExpression.raise(ExprKind.TABLE_INDEX, n.type);
            }
            if (n.children.length > 0) {
                ConstantNode cnst = (ConstantNode) n.children[0];
                if (cnst != null) {
                    queryName = (String) cnst.value;
                } else {
                    queryName = null;
                }
            }
            if (n.children.length > 1) {
                filters = new AssignNode[n.children.length - 1];
                for (int i = 0; i < filters.length; i++) {
                    filters[i] = new AssignNode(n.children[i + 1]);
                }
            } else {
                filters = null;
            }
        }

        /**
         * At least one assignment is required, otherwise the result is Errors.failEmpty; the name
         * constant is placed before the built assignments.
         */
        public static Node query(ExpressionFactory e, String name, AssignNode... assigns) {
            Node[] filters = null;
            if (assigns != null && assigns.length > 0) {
                filters = new Node[assigns.length];
                for (int i = 0; i < filters.length; i++) {
                    filters[i] = assigns[i].build(e);
                }
            }
            return filters == null ? Errors.failEmpty()
                    : (e.create(ExprKind.TABLE_INDEX, ArrayUtils.prepend(filters, (e.constant(name)))));
        }

        public static Node emptyQuery(ExpressionFactory e) {
            return e.create(ExprKind.TABLE_INDEX, new Node[]{});
        }
    }

    public static final class RangeNode {

        public final long skip, limit;

        public RangeNode(Node e) {
            if (e.type != ExprKind.LIMIT) {
                Message.UnexpectedExpression.raise(ExprKind.LIMIT, e.type);
            }
            // Both skip and limit must be Long constants, or the casts fail.
            this.skip = (Long) ((ConstantNode) e.children[0]).value;
            this.limit = (Long) ((ConstantNode) e.children[1]).value;
        }

        public static Node range(ExpressionFactory e, Node skip, Node limit) {
            // A missing limit becomes -1L, boxed as Long so the constructor's cast holds.
            limit = limit == null ? e.constant(-1L) : limit;
            return e.create(ExprKind.LIMIT, skip, limit);
        }
    }

    public static final class ReturnNode {

        public final Node value;

        /**
         * A WHERE node has a single child, the condition expression.
         */
        public ReturnNode(Node n) {
            if (n.type != ExprKind.WHERE) {
                Message.UnexpectedExpression.raise(ExprKind.WHERE, n.type);
            }
            value = n.children[0];
        }

        public static Node returnOf(ExpressionFactory e, Node condition) {
            return e.create(ExprKind.WHERE, condition);
        }
    }

    public static final class TableNode {

        /**
         * Used as a column name, "*" makes ExprEvaluator return the whole local row instead of one
         * value.
         */
        public static final String ALL = "*";
        public final Node table;

        public TableNode(Node n) {
            if (n.type != ExprKind.SELECT) {
                Message.UnexpectedExpression.raise(ExprKind.SELECT, n.type);
            }
            this.table = n.children[0];
        }

        public static Node tableRef(ExpressionFactory e, Node source, ClassRegistry cr) {
            // The SELECT's single child is whatever IndexPlanner builds from the source and class
            // registry.
            return e.create(ExprKind.SELECT, new IndexPlanner(e, source, cr).buildExpression());
        }
    }
    //</editor-fold>
}
