/*
 * Base for a parameterless action run through its abstract Exe method.
 */
package zalsaTix.bytecodes;

public abstract class Action {
    public abstract void Exe();
}
