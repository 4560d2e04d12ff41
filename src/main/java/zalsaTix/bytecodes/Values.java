package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.GlobalDatabaseConfig;

/** Static value-comparison helpers for expression evaluation. */
public final class Values {

    /** Applies {@code op}; returns false if either side is {@link FNoneObject#Value}. */
    public static boolean test(final Object arg0, final ExprKind op, final Object arg1) {
        // The FNoneObject.Value sentinel is matched by identity. test(None, EQUAL, None) is false.
        if (arg0 != FNoneObject.Value && arg1 != FNoneObject.Value) {
            return op.evaluate(arg0, arg1);
        }
        return false;
    }

    /** Compares two values; {@code null} sorts first. */
    public static int compareValues(final Object arg0, final Object arg1) {
        if (arg0 == null) {
            return arg1 == null ? 0 : -1;
        }
        if (arg1 == null) {
            return 1;
        }
        // Only applies when arg0 is a String, in which case arg1 must also be a String for the
        // cast.
        if (GlobalDatabaseConfig.StringComparison != null && arg0 instanceof String) {
            return GlobalDatabaseConfig.StringComparison.compare((String) arg0, (String) arg1);
        }
        // arg0 must be Comparable and must accept arg1's type.
        return ((Comparable) arg0).compareTo(arg1);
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
            final Object[] a1 = (Object[]) x;
            final Object[] a2 = (Object[]) y;
            if (a1.length != a2.length) {
                return false;
            }
            for (int i = 0; i < a1.length; i++) {
                if (compareValues(a1[i], a2[i]) != 0) {
                    return false;
                }
            }
            return true;
        }
        return compareValues(x, y) == 0;
    }
}
