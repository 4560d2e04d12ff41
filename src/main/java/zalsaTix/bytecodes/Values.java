package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.GlobalDatabaseConfig;

/** Static value-comparison helpers for expression evaluation. */
public final class Values {

    /** Applies {@code op}; returns false if either side is {@link FNoneObject#Value}. */
    public static boolean test(final Object x, final ExprKind op, final Object y) {
        // The FNoneObject.Value sentinel is matched by identity. test(None, EQUAL, None) is false.
        if (x != FNoneObject.Value && y != FNoneObject.Value) {
            return op.evaluate(x, y);
        }
        return false;
    }

    /** Compares two values; {@code null} sorts first. */
    public static int compareValues(final Object x, final Object y) {
        if (x == null) {
            return y == null ? 0 : -1;
        }
        if (y == null) {
            return 1;
        }
        // Only applies when x is a String, in which case y must also be a String for the
        // cast.
        if (GlobalDatabaseConfig.StringComparison != null && x instanceof String) {
            return GlobalDatabaseConfig.StringComparison.compare((String) x, (String) y);
        }
        // x must be Comparable and must accept y's type.
        return ((Comparable) x).compareTo(y);
    }

    /** Equality test; arrays are compared elementwise. */
    public static boolean valuesEqual(final Object x, final Object y) {
        // Identity is checked first, so valuesEqual(None, None) is true even though test(None,
        // EQUAL, None) is false.
        if (x == y) {
            return true;
        }
        if (x == FNoneObject.Value || y == FNoneObject.Value) {
            return false;
        }
        // Arrays of the same length are walked pairwise, with each pair compared by compareValues,
        // so nulls match nulls.
        if (x instanceof Object[]) {
            final Object[] xArray = (Object[]) x;
            final Object[] yArray = (Object[]) y;
            if (xArray.length != yArray.length) {
                return false;
            }
            for (int i = 0; i < xArray.length; i++) {
                if (compareValues(xArray[i], yArray[i]) != 0) {
                    return false;
                }
            }
            return true;
        }
        return compareValues(x, y) == 0;
    }
}
