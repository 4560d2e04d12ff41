/*
 * Callback that takes an integer id and an argument array and returns a result.
 */
package zalsaTix.LocalServer;

public interface IFunction {
    public Object execute(int id, Object[] args);
}
