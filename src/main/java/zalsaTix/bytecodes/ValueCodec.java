/*
 * Reads and writes one value type; the three-argument write ignores outNullIndex unless
 * overridden.
 */
package zalsaTix.bytecodes;

public interface ValueCodec<T> {
    Object read(DataBuffer buffer);

    void write(DataWriter buffer, T value);

    default void write(DataWriter buffer, T value, NamedBytes outNullIndex) {
        write(buffer, value);
    }
}
