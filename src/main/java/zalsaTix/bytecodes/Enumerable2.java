/*
 * Source of values walked through the Cursor2 that cursor returns.
 */
package zalsaTix.bytecodes;

public interface Enumerable2<V>
{
    public Cursor2<V> cursor();
}
