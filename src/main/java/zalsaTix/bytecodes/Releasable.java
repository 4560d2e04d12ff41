/*
 * Contract for objects offering a dispose method.
 */
package zalsaTix.bytecodes;

public interface Releasable
{
    public void dispose();
}
