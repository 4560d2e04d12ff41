/*
 * Position-based walk over values; Enumerable2.cursor hands out this type.
 */
package zalsaTix.bytecodes;

public interface Cursor2<V>
{

    public void reset();

    public V next();

    public boolean hasNext();
}
