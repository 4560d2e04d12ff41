/*
 * Immutable view over a slice of a byte array given by index and length, neither checked against
 * the array. Equality and hashing copy the slice and compare its contents, so views of different
 * arrays holding the same bytes are equal. Ordering instead compares the Formatter text of each
 * slice.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.ArrayUtil;
import zalsaTix.bytecodes.Formatter;

import java.util.Arrays;

public final class MemoryStream implements Comparable<MemoryStream> {

    public static class helper {

        /**
         * Hands out the whole backing array, ignoring index and length.
         */
        public static byte[] getBuffer(MemoryStream ms) {
            return ms.buffer;
        }
    }

    static final byte[] empty = new byte[0];

    private final byte[] buffer;

    public final int index;

    public final int length;

    public MemoryStream() {
        this(empty);
    }

    public MemoryStream(final byte[] _buffer) {
        this(_buffer, 0, _buffer == null ? 0 : _buffer.length);
    }

    public MemoryStream(final byte[] _buffer, final int _index, final int _count) {
        // A null buffer becomes the shared empty array, but _count is kept as given.
        buffer = _buffer == null ? empty : _buffer;
        index = _index;
        length = _count;
    }

    public final byte[] toArray() {
        byte[] bytes = new byte[length];
        ArrayUtil.copy(buffer, index, bytes, 0, length);
        return bytes;
    }

    @Override
    public String toString() {
        return Formatter.format(toArray());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MemoryStream
                && Arrays.equals(this.toArray(), ((MemoryStream) obj).toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.toArray());
    }

    @Override
    public int compareTo(MemoryStream o) {
        return this.toString().compareTo(o.toString());
    }

}
