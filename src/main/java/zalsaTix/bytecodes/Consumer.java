/*
 * Base for a one-argument callback that consumes a value and returns nothing.
 */
package zalsaTix.bytecodes;

public abstract class Consumer<A> {
    public abstract void accept(A value);
}
