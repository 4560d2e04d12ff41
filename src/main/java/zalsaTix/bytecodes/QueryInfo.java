/*
 * Extracts planning facts from an already built query tree: the table name, the leading column
 * sort keys, the per-column conditions of the where clause, and every column name that clause
 * reads. The constructor calls analyze at once, so every public field is set when construction
 * returns. For the where clause, extractFilters and collectFilters split an AND chain into
 * per-column groups. findSingleKey, findKeyName and isPlainCondition decide whether a subtree
 * tests exactly one column against arguments and constants.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExpressionFactory.Node;
import zalsaTix.bytecodes.ExprNodes.AssignNode;
import zalsaTix.bytecodes.ExprNodes.BinaryNode;
import zalsaTix.bytecodes.ExprNodes.ColumnNode;
import zalsaTix.bytecodes.ExprNodes.ConditionNode;
import zalsaTix.bytecodes.ExprNodes.FilterNode;
import zalsaTix.bytecodes.ExprNodes.ReturnNode;

public final class QueryInfo {

    public String table;
    /**
     * Sort keys in query order, each holding a column name, its load node and an ascending flag;
     * empty, not null, when nothing is collected.
     */
    public ObjectList<AssignNode> orders;
    /**
     * Per-column where conditions; null with no where clause, with a where clause that reads no
     * column, or when no single-column split is found.
     */
    public AssignNode[] filters;
    /**
     * Column names read anywhere in the where clause, repeats kept; null with no where clause or
     * when it reads no column.
     */
    public ObjectList<String> names;
    private final Node root;
    final ExpressionFactory context;

    public QueryInfo(ExpressionFactory ef, Node node) {
        this.context = ef;
        this.root = node;
        table = null;
        orders = new ObjectList<AssignNode>();
        filters = null;
        names = null;
        this.analyze();
    }

    private void analyze() {
        boolean parsed = false;
        ConditionNode cond = new ConditionNode(root);
        table = cond.source.asConstant(String.class).value;

        // After the first sort key that is not a bare column load, ordered becomes true and every
        // later key is skipped; for keys a, a non-column expression, then b, orders holds only a.
        boolean ordered = false;
        for (Node f : cond.filter.children) {
            if (!ordered && f.type == ExprKind.ORDER_BY_ASCENDING) {
                FilterNode ff = new FilterNode(f);
                Node fb = ff.expr;
                if (fb.type == ExprKind.LOAD_COLUMN) {
                    ColumnNode col = new ColumnNode(fb);
                    orders.add(new AssignNode(col.column, fb, ff.ascending));
                } else {
                    ordered = true;
                }
            }
            // Only one where child is accepted; a second one reaches Errors.failEmpty.
            if (f.type == ExprKind.WHERE) {
                if (!parsed) {
                    filters = this.extractFilters(f);
                    ObjectList<String> t = new ObjectList<String>();
                    final ObjectList<String> sink = t;
                    ExpressionUtil.forEachNode(f, new Function<Node, Boolean>() {
                        @Override
                        public Boolean apply(Node tn) {
                            if (tn.type == ExprKind.LOAD_COLUMN) {
                                ColumnNode col = new ColumnNode(tn);
                                sink.add(col.column);
                            }
                            return true;
                        }
                    });
                    // An empty list becomes null, so callers test names for null rather than size
                    // zero.
                    if (t.size() <= 0) {
                        t = null;
                    }
                    names = t;
                    parsed = true;
                } else {
                    Errors.failEmpty();
                }
            }
        }

    }

    /**
     * Unwraps the return node holding the where expression; a condition of only arguments and
     * constants yields null, as no column can be keyed.
     */
    private AssignNode[] extractFilters(Node where) {
        ReturnNode savedResult = new ReturnNode(where);
        Node expr = savedResult.value;
        if (isPlainCondition(expr)) {
            return null;
        }
        return this.collectFilters(expr);
    }

    /**
     * Gives one entry when the whole subtree keys a single column; otherwise only an AND is split,
     * both sides recursively, and a null side is dropped. Each left entry absorbs the right
     * entries with the same column through a new AND node, and those right entries are removed
     * before the rest are appended. Worked: ((a > ?) & (b == ?)) & (a < ?) gives left [a, b] and
     * right [a], merged into [a: (a > ?) AND (a < ?), b]. An OR over different columns yields
     * null.
     */
    private AssignNode[] collectFilters(final Node tb) {
        AssignNode[] keys = null;
        String name = findSingleKey(tb);
        if (name != null) {
            keys = new AssignNode[]{new AssignNode(name, tb)};
        } else if (tb.type.isOperator()) {
            BinaryNode ban = new BinaryNode(tb);
            if (ban.op == ExprKind.AND) {
                AssignNode[] lks = this.collectFilters(ban.left);
                AssignNode[] rks = this.collectFilters(ban.right);
                if (lks != null) {
                    if (rks == null) {
                        keys = lks;
                    } else {
                        ObjectList<AssignNode> rkList = new ObjectList<AssignNode>(
                                rks);
                        for (int idx = 0; idx < lks.length; ++idx) {
                            ObjectList<Integer> popList = new ObjectList<Integer>();
                            AssignNode li = lks[idx];
                            for (int idj = 0; idj < rkList.size(); ++idj) {
                                AssignNode ri = rkList.get(idj);
                                if (li.name.equals(ri.name)) {
                                    Node valueLeft = li.value;
                                    Node valueRight = ri.value;
                                    li = new AssignNode(li.name,
                                            ExprNodes.BinaryNode.buildBinary(context,
                                            valueLeft, ExprKind.AND, valueRight));
                                    popList.add(idj);
                                }
                            }
                            lks[idx] = li;
                            for (Integer i : popList) {
                                rkList.removeAt(i);
                            }
                        }
                        keys = ArrayUtils.concat(lks,
                                rkList.toArray(AssignNode.class));
                    }
                } else {
                    keys = rks;
                }
            }
        }
        return keys;
    }

    /**
     * Names the one column a subtree constrains, or null. When findKeyName fails on an operator, a
     * plain side is ignored and the search goes on in the other side. For AND or OR with two
     * non-plain sides, both must name the same column: a > ? | a < ? gives a, while a > ? | b < ?
     * gives null.
     */
    private String findSingleKey(final Node tb) {
        String name = this.findKeyName(tb);
        if (name == null && tb.type.isOperator()) {
            BinaryNode m = new BinaryNode(tb);
            if (isPlainCondition(m.right)) {
                name = this.findSingleKey(m.left);
            } else if (isPlainCondition(m.left)) {
                name = this.findSingleKey(m.right);
            } else {
                if (m.op == ExprKind.AND || m.op == ExprKind.OR) {
                    String namel = this.findSingleKey(m.left);
                    String namer = this.findSingleKey(m.right);
                    if (namel != null && namel.equals(namer)) {
                        name = namel;
                    }
                }
            }
        }
        return name;
    }

    /**
     * Matches only a bare column load, or a binary node with a column on one side and a plain
     * expression on the other, as in age >= ?.
     */
    private String findKeyName(final Node tb) {
        String name = null;

        if (tb.type == ExprKind.LOAD_COLUMN) {
            ColumnNode col = new ColumnNode(tb);
            name = col.column;
        } else if (tb.type == ExprKind.NOT_EQUAL) {
            // a not-equal test gives no key
        } else if (!isPlainCondition(tb)) {
            if (tb.type.isOperator()) {
                BinaryNode bn = new BinaryNode(tb);
                if ((bn.left.type == ExprKind.LOAD_COLUMN) && isPlainCondition(bn.right)) {
                    name = this.findKeyName(bn.left);
                } else if ((bn.right.type == ExprKind.LOAD_COLUMN) && isPlainCondition(bn.left)) {
                    name = this.findKeyName(bn.right);
                }
            }
        }
        return name;
    }

    /**
     * True when the subtree reads no column: only arguments and constants joined by operators.
     * Every operator node is read as binary.
     */
    public static boolean isPlainCondition(final Node tb) {
        boolean flag = true;

        if (tb.type == ExprKind.ARG || tb.type == ExprKind.CONSTANT) {
            // arguments and constants are plain
        } else if (tb.type.isOperator()) {
            BinaryNode bn = new BinaryNode(tb);
            flag = isPlainCondition(bn.left) && isPlainCondition(bn.right);
        } else {
            flag = false;
        }
        return flag;
    }

}
