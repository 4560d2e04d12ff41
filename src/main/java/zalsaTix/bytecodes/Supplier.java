/*
 * Base for a parameterless source of a Result via the abstract get.
 */
package zalsaTix.bytecodes;

public abstract class Supplier<Result> {
    public abstract Result get();
}
