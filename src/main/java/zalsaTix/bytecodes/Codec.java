/*
 * Adds matches(Object) to ValueCodec, so a codec can be picked by testing a value.
 */
package zalsaTix.bytecodes;

/**
 * A ValueCodec that tells whether it accepts a value.
 */
public interface Codec<T> extends ValueCodec<T> {
    boolean matches(Object value);
}
