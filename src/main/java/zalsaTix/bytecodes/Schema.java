/*
 * size() is the single fixed width for every record written.
 */
package zalsaTix.bytecodes;

/**
 * A ValueCodec whose records all take size() bytes.
 */
public interface Schema<T> extends ValueCodec<T> {
    int size();
}
