/*
 * Evaluates an expression tree against one record, recursing through function calls and operators.
 * Constants, index slots and named columns are the leaves. Calls evaluate their arguments before
 * running the function. Operators evaluate both sides and combine them through Values.test, except
 * that OR stops early when its left side is true. Unknown node kinds go to Errors.failEmpty.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.Local;
import zalsaTix.bytecodes.ExprNodes.BinaryNode;
import zalsaTix.bytecodes.ExprNodes.CallNode;
import zalsaTix.bytecodes.ExprNodes.ColumnNode;
import zalsaTix.bytecodes.ExprNodes.IndexNode;
import zalsaTix.bytecodes.ExprNodes.TableNode;
import zalsaTix.bytecodes.ExpressionFactory.ConstantNode;
import zalsaTix.bytecodes.ExpressionFactory.Node;

public final class ExprEvaluator {

    private static boolean isTrue(Object value) {
        // Only a Boolean true counts; null or any non-Boolean value is false.
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : false;
    }

    //<editor-fold defaultstate="collapsed" desc="core">

    public static Object evaluate(Node n, RecordHandle row) {
        return evaluate(n, new RowBinder(row));
    }

    public static Object evaluate(Node n, RowBinder binder) {
        Object value;
        if (n.type == ExprKind.CONSTANT) {
            value = ((ConstantNode) n).getValue();
        } else if (n.type == ExprKind.LOAD_COLUMN_FROM_INDEX) {
            int i = IndexNode.indexOf(n);
            // An index of NONE (-1) selects the row's key itself; any other index reads that slot
            // of the row's array, so index 2 reads getArray()[2].
            value = i == IndexNode.NONE ? binder.row.getKey() : binder.row.getArray()[i];
        } else if (n.type == ExprKind.LOAD_COLUMN) {
            String name = ColumnNode.columnOf(n);
            // The row is converted to local form with the binder's context first. The name "*"
            // yields the whole local object, and any other name reads one value from it through
            // ByteTool.BGetValue.
            Local loc = binder.row.toLocal(binder.context);
            value = loc;
            if (!name.equals(TableNode.ALL)) {
                value = ByteTool.BGetValue(loc, name);
            }
        } else if (n.type == ExprKind.FUNCTION_EXPRESSION) {
            CallNode e = new CallNode(n);
            FunctionWrapper function = (FunctionWrapper) e.function;
            int len = e.args.length;
            // The buffer comes from the function itself, sized for len arguments, and is filled
            // left to right; the call's result is returned as is.
            Object[] buf = function.argumentBuffer(len);
            for (int i = 0; i < len; i++) {
                buf[i] = evaluate(e.args[i], binder);
            }
            return function.execute(len, buf);
        } else if (n.type.isOperator()) {
            BinaryNode e = new BinaryNode(n);

            Object left = evaluate(e.left, binder);

            // A true left side returns true without evaluating the right side. A false or
            // non-Boolean left side, and every other operator, evaluate both sides.
            if (e.op == ExprKind.OR) {
                if (isTrue(left)) {
                    return true;
                }
            }

            Object right = evaluate(e.right, binder);

            value = Values.test((left), e.op, (right));
        } else {
            value = Errors.failEmpty();
        }
        return value;
    }
    //</editor-fold>
}
