package zalsaTix.bytecodes;

/**
 * read must consume exactly the bytes write produced, because values are laid end to end.
 */
public interface ValueCodec<T> {
    T read(DataBuffer buffer);

    void write(DataWriter buffer, T value);
}
