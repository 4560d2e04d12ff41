/*
 * Base for a one-argument function mapping an X to a Result.
 */
package zalsaTix.bytecodes;

public abstract class Function<X,Result> {
    public abstract Result apply(X value);
}
