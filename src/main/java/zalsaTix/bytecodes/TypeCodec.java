/*
 * Wraps a ValueCodec without adding behaviour: read and both write forms pass their arguments
 * unchanged to the inner codec.
 */
package zalsaTix.bytecodes;

/**
 * Hands every call on to the codec it wraps.
 */
public final class TypeCodec<T> implements ValueCodec<T> {
    /**
     * Set once; a null inner is not checked here and fails on first use.
     */
    private final ValueCodec<T> inner;

    public TypeCodec(ValueCodec<T> inner) {
        this.inner = inner;
    }

    @Override
    public Object read(DataBuffer buffer) {
        return inner.read(buffer);
    }

    @Override
    public void write(DataWriter buffer, T value) {
        inner.write(buffer, value);
    }

    @Override
    public void write(DataWriter buffer, T value, NamedBytes outNullIndex) {
        inner.write(buffer, value, outNullIndex);
    }
}
