/*
 * Rewrites a parsed query whose source is a string constant, working against the assign nodes
 * decoded from its order part. simplify drops ORDER_BY_ASCENDING children when those assigns
 * already give that ordering. It also strips from each WHERE child the conjuncts that the assigns
 * already carry, then rebuilds the select. As its last step, it turns every column read named by
 * an assign into an index slot read. The private helpers share the expression factory and the
 * decoded condition, and only simplify calls them.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExpressionFactory.ConstantNode;
import zalsaTix.bytecodes.ExpressionFactory.Node;
import zalsaTix.bytecodes.ExprNodes.AssignNode;
import zalsaTix.bytecodes.ExprNodes.BinaryNode;
import zalsaTix.bytecodes.ExprNodes.ColumnNode;
import zalsaTix.bytecodes.ExprNodes.ConditionNode;
import zalsaTix.bytecodes.ExprNodes.FilterNode;
import zalsaTix.bytecodes.ExprNodes.IndexNode;
import zalsaTix.bytecodes.ExprNodes.QueryNode;
import zalsaTix.bytecodes.ExprNodes.ReturnNode;

public final class ConditionSimplifier {
    ExpressionFactory.Node source;
    ConditionNode analysis;
    ExpressionFactory context;

    public ConditionSimplifier(ExpressionFactory ctx, Node node) {
        source = node;
        analysis = new ExprNodes.ConditionNode(node);
        context = ctx;
    }

    public Node simplify() {
        // Only a source that is a String constant is simplified; any other source goes to
        // Errors.failEmpty, and that call's result is returned.
        ConstantNode str = analysis.source.asConstant(String.class);
        if (str != null) {

        } else {
            return Errors.failEmpty();
        }
        // pack.filters are the assigns: column names, their value conditions and direction flags,
        // in key order.
        ExprNodes.QueryNode pack = new ExprNodes.QueryNode( analysis.order);
        ObjectList<Node> filterChildren = new ObjectList<Node>();

        // Computed once before the loop, because the same answer decides every ORDER_BY_ASCENDING
        // child.
        boolean orderCovered = matchesPrefix(analysis.filter.children, pack.filters);
        for (int i = 0; i < analysis.filter.children.length; i++) {
            Node pc = analysis.filter.children[i];

            if (pc.type == ExprKind.ORDER_BY_ASCENDING && orderCovered) {
                pc = null;
            } else if (pc.type == ExprKind.WHERE) {
                // substitute returns null when every conjunct of the WHERE is already among the
                // assign terms; the child is then left out below.
                pc = substitute(pc, pack);
            }
            if (pc != null) {
                filterChildren.add(pc);
            }

        }

        Node ret = analysis.filter.withChildren(filterChildren.toArray(Node.class));
        Node call = ExprNodes.ConditionNode.emptyCall(context);
        ret = ConditionNode.selectWith(context, analysis.source, call, ret, analysis.order);

        // Runs last, so column reads in the rebuilt select, including those in surviving filters,
        // become index slot reads.
        return rewriteEq(context, ret, pack.filters);

    }

    /**
     * A column named by assign i becomes slot i; with assigns (a, b), a read of b becomes index 1.
     * With a single assign the slot is IndexNode.NONE instead of 0. Columns that match no assign
     * get null from the function.
     */
    private static Node rewriteEq(final ExpressionFactory ctx, Node pack, final AssignNode[] assigns) {
        return ExpressionUtil.rewrite(pack, new Function<Node, Node>() {

            public Node apply(Node p) {
                if (p.type == ExprKind.LOAD_COLUMN) {
                    ColumnNode item = new ColumnNode(p);
                    for (int i = 0; i < assigns.length; i++) {
                        if (item.column.equals(assigns[i].name)) {
                            return assigns.length == 1 ? IndexNode.index(ctx, IndexNode.NONE) : IndexNode.index(ctx, i);
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * True for an EQUAL between one argument and one column, in either order, such as col == ? or
     * ? == col.
     */
    private boolean isMixedCompare(Node p) {
        if (p.type.isOperator()) {
            BinaryNode b = new ExprNodes.BinaryNode(p);

            return b.op == ExprKind.EQUAL && (b.left.type == ExprKind.ARG || b.right.type == ExprKind.ARG)
                    && (b.left.type == ExprKind.LOAD_COLUMN || b.right.type == ExprKind.LOAD_COLUMN);
        }
        return false;
    }

    /**
     * Gathers every ORDER_BY_ASCENDING child. Returns null if any of them orders by something
     * other than a plain column, or if their ascending flags differ, and returns an empty list
     * when there are none.
     */
    private ObjectList<FilterNode> collectOrders(Node[] filterChildren) {
        Boolean flag = null;
        ObjectList<FilterNode> qn = new ObjectList<ExprNodes.FilterNode>();
        for (Node p : filterChildren) {
            if (p.type == ExprKind.ORDER_BY_ASCENDING) {
                FilterNode f = new ExprNodes.FilterNode(p);
                if (f.expr.type != ExprKind.LOAD_COLUMN) {
                    return null;
                }
                if (flag != null) {
                    if (f.ascending != flag.booleanValue()) {
                        return null;
                    }
                }
                flag = f.ascending;
                qn.add(f);
            }
        }
        return qn;
    }

    /**
     * The ordering is covered when its first column appears among the assigns and every assign
     * before it is a column-equals-argument test. From there, the ordering must match the assigns
     * one for one in name and direction flag. With assigns (a, b, c), where a's value is a == ?,
     * and b and c ascending, an order by b then c starts at 1; since 2 <= 3 - 1, both steps match
     * and the result is true.
     */
    private boolean matchesPrefix(Node[] filterChildren, AssignNode[] assigns) {
        ObjectList<FilterNode> qf = collectOrders(filterChildren);
        if (qf == null || qf.size() < 1) {
            return false;
        }
        int start = -1;

        ColumnNode col = new ColumnNode(qf.get(0).expr);
        boolean found = false;
        for (int i = 0; i < assigns.length; i++) {
            AssignNode assign = assigns[i];

            if (assign.name.equals(col.column)) {
                found = true;
                start = i;
                break;
            }

            if (isMixedCompare(assign.value)) {
                continue;
            } else {
                return false;
            }

        }

        // Also rejects an ordering longer than the assigns left from start, which would otherwise
        // run past the array below.
        if (!found || qf.size() > assigns.length - start) {
            return false;
        }

        for (int i = start; i < qf.size() + start; i++) {
            AssignNode assign = assigns[i];
            // An assign with no direction flag can't cover an ordering.
            if (assign.flag == null || assign.flag.booleanValue() != qf.get(i - start).ascending) {
                return false;
            }
            col = new ColumnNode(qf.get(i - start).expr);
            if (!assign.name.equals(col.column)) {
                return false;
            }
        }

        return true;

    }

    /**
     * Keeps the WHERE's value minus the conjuncts found in the assign terms, wrapped again as a
     * return node; returns null when nothing is left.
     */
    private Node substitute(Node p, QueryNode pack) {
        ReturnNode ret = new ExprNodes.ReturnNode(p);
        ObjectList<Node> terms = collectTerms(pack);
        Node cond = resolve(ret.value, terms);
        if (cond != null) {
            return ReturnNode.returnOf(context, cond);
        }
        return cond;
    }

    /**
     * Drops p if it is one of the terms. For an AND, it resolves both sides and keeps only the
     * survivors, so (x AND y) with x among the terms becomes y, and becomes null when both are.
     * Other operators, such as OR, are kept whole.
     */
    private Node resolve(Node p, ObjectList<Node> terms) {
        if (terms.contains(p)) {
            p = null;
        } else if (p.type.isOperator()) {
            ExprNodes.BinaryNode b = new ExprNodes.BinaryNode(p);
            if (b.op == SimplifyKind.AND) {
                Node b1 = resolve(b.left, terms);
                Node b2 = resolve(b.right, terms);
                if (b1 != null) {
                    if (b2 == null) {
                        p = b1;
                    } else {
                        p = ExprNodes.BinaryNode.buildBinary(context, b1, SimplifyKind.AND, b2);
                    }

                } else {
                    p = b2;
                }
            }
        }
        return p;
    }

    /**
     * Lists each assign value and, for AND values, every sub-conjunct at each level, so that
     * resolve can match a WHERE conjunct at any depth. (p AND (q AND r)) adds the whole, p, (q AND
     * r), q and r.
     */
    private ObjectList<Node> collectTerms(QueryNode pack) {
        ObjectList<Node> bs = new ObjectList<Node>();
        for (AssignNode a : pack.filters) {
            collect(a.value, bs);
        }
        return bs;
    }

    private void collect(Node p, ObjectList<Node> bs) {
        bs.add(p);
        if (p.type.isOperator()) {
            ExprNodes.BinaryNode b = new ExprNodes.BinaryNode(p);
            if (b.op == SimplifyKind.AND) {
                collect(b.left, bs);
                collect(b.right, bs);
            }
        }
    }

    /**
     * Used here only for the AND constant it inherits; it adds nothing to ExprKind.
     */
    private static final class SimplifyKind extends ExprKind {
        protected SimplifyKind(int op, String str) {
            super(op, str);
        }



    }


}
