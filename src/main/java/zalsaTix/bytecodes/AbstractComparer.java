/*
 * Base comparer: subclasses supply compare, equals goes to Errors.failEmpty, and compareLong
 * returns 1, 0 or -1 without subtracting.
 */
package zalsaTix.bytecodes;

public abstract class AbstractComparer<T> implements ValueComparer<T>
{

    @Override
    public abstract int compare(T x, T y);

    @Override
    public boolean equals(Object object)
    {
        return Errors.failEmpty();
    }

    public static int compareLong(long x, long y)
    {
        return x > y ? 1 : x == y ? 0 : -1;
    }
}
