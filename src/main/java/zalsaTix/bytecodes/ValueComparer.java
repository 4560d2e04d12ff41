/*
 * Ordering contract for two values; AbstractComparer implements it.
 */
package zalsaTix.bytecodes;

public interface ValueComparer<T>
{
    int compare(final T x, final T y);
}
