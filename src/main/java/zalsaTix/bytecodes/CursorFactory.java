/*
 * Turns a query expression tree into a cursor of typed rows. open hands the tree to Resolver,
 * which expects a CAST wrapping a SELECT, takes the table node out of it and builds a QueryPlan.
 * The plan splits the FROM node's constraint list into order, limit and where parts. It opens an
 * index cursor on the table named by the FROM node's index part, then stacks filtering, ordering
 * and skip/limit wrappers on that cursor. applyRows preloads rows in page-address order under one
 * shared budget, which it zeroes after its first call.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExpressionFactory.Node;
import zalsaTix.bytecodes.ExprNodes.AssignNode;
import zalsaTix.bytecodes.ExprNodes.ConditionNode;
import zalsaTix.bytecodes.ExprNodes.FilterNode;
import zalsaTix.bytecodes.ExprNodes.QueryNode;
import zalsaTix.bytecodes.ExprNodes.RangeNode;
import zalsaTix.bytecodes.ExprNodes.ReturnNode;
import zalsaTix.bytecodes.ExprNodes.TableNode;
import zalsaTix.bytecodes.ExprNodes.TypedNode;

public final class CursorFactory {

    /**
     * The writeLock flag is passed through unchanged to the typed source that wraps the record
     * cursor.
     */
    public static <V> Enumerable2<V> open(Transaction2 tx, Node query, long limit,
            boolean writeLock) {
        return Resolver.open(tx, query, limit, writeLock);
    }

    //<editor-fold defaultstate="collapsed" desc="QueryPlan">
    static final class Resolver {

        public static <V> Enumerable2<V> open(Transaction2 tx, Node q, long limit,
                boolean writeLock) {
            Enumerable2<V> result;
            // Only a CAST root is accepted; any other kind goes to Errors.failEmpty, and whatever
            // that yields becomes the return value.
            if (q.type == ExprKind.CAST) {
                TypedNode cast = new TypedNode(q);

                // TypedNode requires CAST and TableNode requires SELECT, so the tree must have the
                // shape CAST(type, SELECT(table)); data.table becomes the plan's condition, which
                // openCursor then reads as a FROM node.
                TableNode data = new TableNode(cast.value);

                QueryPlan plan = new QueryPlan(tx, data.table);

                Enumerable2<RecordHandle> cursor = plan.openCursor(limit);
                // plan.writer is read here and is set only inside openCursor, so the cursor must
                // be opened first. A null cursor gives a null result; an empty plan gives a typed
                // source over an empty cursor.
                result = cursor == null ? null : new TypedSource<V>((Class<V>) cast.type, plan.writer, cursor, writeLock);
            } else {
                result = Errors.failEmpty();
            }
            return result;
        }
    }

    /**
     * writer stays null until openCursor has looked up the table named by the FROM node's index
     * part.
     */
    static class QueryPlan {

        public Transaction writer;
        private final Transaction2 owner;
        private final Node condition;

        public QueryPlan(Transaction2 owner, Node condition) {
            this.owner = owner;
            this.condition = condition;
        }

        /**
         * Scans the constraint children once. Every ORDER_BY_ASCENDING is kept in its original
         * order, while a later LIMIT or WHERE replaces an earlier one. For example, [WHERE(a),
         * ORDER(x), LIMIT(0,10), ORDER(y)] gives orders [x, y], range (0,10) and where a. Absent
         * parts stay null.
         */
        public static Optional<PlanParts> parsePlan(ConditionNode cond) {
            Node[] nodes = cond.filter.children;
            ObjectList<FilterNode> orderNodes = null;
            RangeNode rangeNode = null;
            ReturnNode whereNode = null;

            for (int i = 0; i < nodes.length; i++) {
                Node part = nodes[i];
                if (part.type == ExprKind.ORDER_BY_ASCENDING) {
                    if (orderNodes == null) {
                        orderNodes = new ObjectList<>();
                    }
                    orderNodes.add(new FilterNode(part));
                } else if (part.type == ExprKind.LIMIT) {
                    rangeNode = new RangeNode(part);
                } else if (part.type == ExprKind.WHERE) {
                    whereNode = new ReturnNode(part);
                    // A WHERE that QueryInfo.isPlainCondition accepts is evaluated once without a
                    // row; a false result makes the whole plan empty, and the remaining
                    // constraints are never examined.
                    if (QueryInfo.isPlainCondition(whereNode.value)) {
                        if (!((Boolean) ExprEvaluator.evaluate(whereNode.value, (RecordHandle) null))) {
                            return Optional.empty();
                        }
                    }
                }
            }
            PlanParts parts = new PlanParts();
            parts.orders = orderNodes;
            parts.range = rangeNode;
            parts.where = whereNode;
            return Optional.of(parts);
        }

        /**
         * Builds the cursor in layers over the index cursor: first a where filter, then an
         * ordering, then skip/limit. Each preload runs on the cursor as it stands before the next
         * wrapper is added.
         */
        public final Enumerable2<RecordHandle> openCursor(long limit) {
            ConditionNode cond = new ConditionNode(condition);

            Optional<PlanParts> planOpt = parsePlan(cond);
            Enumerable2<RecordHandle> cursor;
            if (!planOpt.present) {
                cursor = Enumerable.empty();
            } else {
                ObjectList<FilterNode> orderNodes = planOpt.value.orders;
                RangeNode rangeNode = planOpt.value.range;
                ReturnNode whereNode = planOpt.value.where;

                // cond.order must be a TABLE_INDEX node: its first child names the table, and the
                // rest are INDEX_COLUMN assignments.
                QueryNode qn = new QueryNode(cond.order);

                AssignNode[] idx = qn.filters;

                writer = owner.getTable(qn.queryName);

                // idx[0] is read directly, so the index part must carry at least one assignment; a
                // null flag on it counts as false. writer.commit() applies pending operations
                // before the cursor opens.
                cursor = ConditionSource.create(
                        writer.commit(),
                        writer.rootAddress,
                        idx[0].flag == null ? false : idx[0].flag.booleanValue(),
                        idx, writer.getValueOrder());

                // The budget sits in a one-element array so that applyRows can zero it for every
                // later call. For example, with limit 50 and a where clause, up to 50 rows are
                // preloaded before filtering, and each later call sees 0 and does nothing.
                final long[] budget = new long[]{limit};
                if (whereNode != null) {
                    applyRows(writer, cursor, true, budget);
                    cursor = new ExpressionFilterSource(cursor, writer, whereNode.value);
                }
                if (orderNodes != null && orderNodes.size() > 0) {
                    applyRows(writer, cursor, true, budget);
                    cursor = OrderedSource.create(cursor, writer, orderNodes);
                }
                if (rangeNode != null) {
                    cursor = new SkipLimitSource(cursor, rangeNode.skip, rangeNode.limit);
                }
                // This final preload fetches raw bytes instead of local copies; it has any effect
                // only when no earlier call used up the budget.
                applyRows(writer, cursor, false, budget);
            }
            return cursor;
        }

        // Loads a bounded number of rows in record order, then uses up the budget.
        static void applyRows(final Transaction tx, final Enumerable2<RecordHandle> cursor,
                final boolean loc, final long[] budget) {
            if (budget[0] > 0) {
                long count = budget[0];
                ObjectList<RecordHandle> list = new ObjectList<>(256);
                for (RecordHandle row : CursorIterable.of(cursor)) {
                    list.add(row);
                    count--;
                    // The counter stops the loop after exactly budget rows; a budget of 3, for
                    // example, takes rows 1 to 3 and breaks.
                    if (count <= 0) {
                        break;
                    }
                }
                // Rows are loaded in ascending page-address order, not in cursor order.
                list.sort(new AbstractComparer<RecordHandle>() {
                    @Override
                    public int compare(RecordHandle k1, RecordHandle k2) {
                        return PageAddress.COMPARATOR.compare(k1.getAddress(), k2.getAddress());
                    }
                });
                for (RecordHandle row : list) {
                    // loc true converts each row to its local form within tx; false only reads the
                    // row's bytes.
                    if (loc) {
                        row.toLocal(tx);
                    } else {
                        row.getBytes(tx);
                    }
                }
            }
            budget[0] = 0;
        }

        /**
         * Each field is null when its part was absent from the constraint list.
         */
        public static class PlanParts {

            public ObjectList<FilterNode> orders;
            public RangeNode range;
            public ReturnNode where;

        }
    }
    //</editor-fold>
}
