/*
 * Holds a value and a separate present flag, so of(null) is present with a null value, while
 * empty() returns one shared absent instance cast to any type.
 */
package zalsaTix.bytecodes;

public final class Optional<T>
{
    private final static Optional<?> EMPTY = new Optional<Object>(false, null);

    public final T value;
    public final boolean present;

    public Optional(boolean present, T value)
    {
        this.value = value;
        this.present = present;
    }

    public static <T> Optional<T> of(T value)
    {
        return new Optional<T>(true, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty()
    {
        return (Optional<T>) EMPTY;
    }
}
