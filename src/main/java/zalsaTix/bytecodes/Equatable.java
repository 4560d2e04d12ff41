/*
 * Match test against a value of the type; DataPage matches by key.
 */
package zalsaTix.bytecodes;

public interface Equatable<T>
{
    public boolean matches(T value);
}
