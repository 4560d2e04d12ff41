/*
 * Reads and writes primitives, strings, UUIDs, dates, big numbers and segment addresses over one
 * java.nio ByteBuffer, in the buffer's default big-endian order. A stream built from a byte array
 * is fixed and works in place. A stream built from a capacity is growable: every write first calls
 * ensureCapacity, which swaps in a larger buffer when needed. A seek past capacity is held as a
 * pending position until a later seek or growth clears it. Each read takes bytes from the current
 * position and advances it, so reads must follow the order of the writes.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.IO.IBStream;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

public class ByteBufferStream implements ByteCursor {

    /**
     * Non-empty strings are stored as their UTF-16BE bytes, preceded by the byte count.
     */
    private static String charset = "UTF-16BE";

    ByteBuffer buffer;
    /**
     * True only for the capacity constructor; on a wrapped array ensureCapacity does nothing, so
     * ByteBuffer itself rejects writes past the end.
     */
    final boolean growable;
    /**
     * Position requested at or beyond capacity, or -1 when the buffer's own position is current.
     */
    private int pendingPosition = -1;
    /**
     * Index into BufferFactory.CONFIG_KEYS whose key is reported on the first growth, or -1 for
     * none.
     */
    private int slot = -1;

    public ByteBufferStream(byte[] input) {
        buffer = ByteBuffer.wrap(input);
        growable = false;
    }

    public ByteBufferStream(int capacity) {
        buffer = ByteBuffer.allocate(capacity);
        growable = true;
    }

    @Override
    public final int position() {
        return pendingPosition == -1 ? buffer.position() : pendingPosition;
    }

    @Override
    public final void seek(int pos) {
        // A target at or past capacity is kept in pendingPosition and not applied to the buffer;
        // e.g. with capacity 16, seek(20) leaves the buffer position alone and position() then
        // returns 20.
        if (pos >= buffer.capacity()) {
            pendingPosition = pos;
        } else {
            pendingPosition = -1;
            ((Buffer) buffer).position(pos);
        }
    }

    @Override
    public final int tell() {
        return position();
    }

    @Override
    public final byte[] toArray() {
        // Returns the whole backing array, including bytes past the position; after a growth it no
        // longer receives new writes.
        return buffer.array();
    }

    public final void ensureCapacity(final int value) {
        if (!growable) {
            return;
        }
        int pos = position();
        int nextCapacity = pos + value;
        // Growth occurs when position plus the requested bytes reaches capacity, even on an exact
        // fit, and doubles that sum; e.g. capacity 16, position 12, writeInt gives 16 >= 16 and a
        // 32-byte buffer.
        if (nextCapacity >= buffer.capacity()) {
            // The first growth after setSlot reports the slot's key with the old and new capacity,
            // then nulls the key so it is reported once; the slot is dropped either way.
            if (slot != -1) {
                String key = BufferFactory.CONFIG_KEYS[slot];
                if (key != null) {
                    Message.DefinitionMismatch.print(key, buffer.capacity(), nextCapacity * 2);
                    BufferFactory.CONFIG_KEYS[slot] = null;
                }
                slot = -1;
            }
            ByteBuffer next = ByteBuffer.allocate(nextCapacity * 2);
            // Only the bytes before the buffer's own position are copied; the new position is pos,
            // which may be a pending position beyond them.
            ArrayUtil.copy(buffer.array(), 0, next.array(), 0, buffer.position());
            ((Buffer) next).position(pos);
            buffer = next;
            pendingPosition = -1;
        }
    }

    public final void setSlot(int slot) {
        this.slot = slot;
    }

    public final void writeDouble(final double value) {
        ensureCapacity(8);
        buffer.putDouble(value);
    }

    public final double readDouble() {
        return buffer.getDouble();
    }

    public final void writeFloat(final float value) {
        ensureCapacity(4);
        buffer.putFloat(value);
    }

    public final float readFloat() {
        return buffer.getFloat();
    }

    public final void writeBoolean(final boolean value) {
        ensureCapacity(1);
        buffer.put(value == false ? (byte) 0 : (byte) 1);
    }

    public final boolean readBoolean() {
        // Any byte other than 1 reads as false.
        return buffer.get() == 1;
    }

    public final void writeByte(final byte value) {
        ensureCapacity(1);
        buffer.put(value);
    }

    public final byte readByte() {
        return buffer.get();
    }

    public final void writeBytes(byte[] input) {
        writeBytes(input, 0, input.length);
    }

    public final void writeBytes(byte[] input, int index, int length) {
        ensureCapacity(length);
        buffer.put(input, index, length);
    }

    public final void readBytesInto(byte[] target, int index, int length) {
        buffer.get(target, index, length);
    }

    /**
     * Writes each short as two big-endian bytes straight into the backing array, then moves the
     * position with seek; a zero length returns before any capacity check.
     */
    public final void writeShorts(short[] input, int index, int length) {
        if (length == 0) {
            return;
        }
        ensureCapacity(length * 2);
        int pos = position();
        byte[] target = buffer.array();
        int end = index + length;
        for (int i = index; i < end; i++) {
            short value = input[i];
            target[pos++] = ((byte) ((value >>> 8) & 0xFF));
            target[pos++] = ((byte) (value & 0xFF));
        }
        seek(pos);
    }

    /**
     * Reads big-endian shorts into output until a zero short, which is consumed but not stored,
     * and returns the stored count; e.g. 00 41 00 42 00 00 stores two values, returns 2 and
     * advances six bytes.
     */
    public final int readShorts(short[] output, int index) {
        int pos = position();
        byte[] source = buffer.array();
        int count = 0;
        do {
            short value = (short) (((source[pos++] & 0xFF) << 8) | (source[pos++] & 0xFF));
            if (value == 0) {
                break;
            }
            output[index + count] = value;
            count++;
        } while (true);
        seek(pos);
        return count;
    }

    public final byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        readBytesInto(bytes, 0, length);
        return bytes;
    }

    public final void writeChar(final char value) {
        ensureCapacity(2);
        buffer.putChar(value);
    }

    public final char readChar() {
        return buffer.getChar();
    }

    public final void writeShort(final short value) {
        ensureCapacity(2);
        buffer.putShort(value);
    }

    public final short readShort() {
        return buffer.getShort();
    }

    public final void writeInt(final int value) {
        ensureCapacity(4);
        buffer.putInt(value);
    }

    public final int readInt() {
        return buffer.getInt();
    }

    public final void writeLong(final long value) {
        ensureCapacity(8);
        buffer.putLong(value);
    }

    public final long readLong() {
        return buffer.getLong();
    }

    /**
     * Null is written as length -1 and empty as 0 with no bytes, so readString can tell them
     * apart; e.g. "ab" writes 4, then 00 61 00 62.
     */
    public final void writeString(String value) throws RuntimeException {
        if (value == null) {
            writeInt(-1);
        } else {
            if (value.length() == 0) {
                writeInt(0);
            } else {
                try {
                    byte[] bytes = value.getBytes(charset);
                    writeInt(bytes.length);
                    writeBytes(bytes, 0, bytes.length);
                } catch (Exception ex) {
                    Errors.rethrow(ex);
                }
            }
        }
    }

    public final String readString() throws RuntimeException {
        int length = readInt();
        String ret;
        if (length > 0) {
            try {
                // Decodes directly from the backing array at the current position, then skips past
                // the decoded bytes.
                ret = new String(buffer.array(), buffer.position(), length, charset);
                ((Buffer) buffer).position(length + buffer.position());
            } catch (Exception ex) {
                ret = Errors.rethrow(ex);
            }
        } else if (length == 0) {
            ret = "";
        } else {
            // Any negative length, not only -1, reads as null.
            ret = null;
        }
        return ret;
    }

    public final void writeUUID(UUID value) {
        ensureCapacity(16);
        buffer.putLong(value.getMostSignificantBits());
        buffer.putLong(value.getLeastSignificantBits());
    }

    public final UUID readUUID() {
        // Java evaluates the arguments left to right, so the most significant long is read first,
        // matching writeUUID.
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public final void writeDate(Date v) {
        // Dates are stored as epoch milliseconds from getTime.
        writeLong(v.getTime());
    }

    public final Date readDate() {
        return new Date(readLong());
    }

    /**
     * Stores a 4-byte length, then the two's-complement bytes; e.g. 255 writes length 2, then 00
     * FF.
     */
    public final void writeBigInteger(BigInteger v) {
        byte[] vb = v.toByteArray();
        ensureCapacity(vb.length + 4);
        buffer.putInt(vb.length);
        buffer.put(vb);
    }

    public final BigInteger readBigInteger() {
        int len = buffer.getInt();
        byte[] vb = readBytes(len);
        return new BigInteger(vb);
    }

    public final void writeBigDecimal(BigDecimal v) {
        // The unscaled value comes before the scale, the order readBigDecimal reads them in; e.g.
        // 1.25 is stored as 125 with scale 2.
        writeBigInteger(v.unscaledValue());
        writeInt(v.scale());
    }

    public final BigDecimal readBigDecimal() {
        return new BigDecimal(readBigInteger(), readInt());
    }

    /**
     * Writes the flag and returns it, so a caller can write and branch in one expression.
     */
    public final boolean putBoolean(boolean v) {
        writeBoolean(v);
        return v;
    }

    public final boolean readFlag() {
        return readBoolean();
    }

    /**
     * Action types and data types are stored as one byte, their Ord or code, and read back by
     * indexing Values or types.
     */
    public final void writeActionType(final ActionType value) {
        writeByte(value.Ord);
    }

    public final ActionType readActionType() {
        byte value = readByte();
        return ActionType.Values[value];
    }

    public final void writeType(final DataType value) {
        writeByte(value.code);
    }

    public final DataType readType() {
        return DataType.types[readByte()];
    }

    public final void writeSegment(PageAddress addr) {
        // A segment is 12 bytes: a long start, then an int length.
        ensureCapacity(12);
        buffer.putLong(addr.start);
        buffer.putInt(addr.length);
    }

    public final PageAddress readSegment() {
        return PageAddress.of(readLong(), readInt());
    }

    /**
     * Makes room for 4 bytes, then passes pos, the backing array, the current position and 4 to
     * iBStream.Read; only a return of 4 leads to readInt decoding those bytes, anything else gives
     * null.
     */
    public final Integer readIntAt(long pos, IBStream iBStream) {
        ensureCapacity(4);
        return iBStream.Read(pos, buffer.array(), position(), 4) == 4 ? Integer.valueOf(readInt()) : null;
    }

    /**
     * Writes a big-endian long into blockBuf at pos, touching no stream state.
     */
    public static void writeLongTo(long l, byte[] blockBuf, int pos) {
        ByteBuffer buffer = ByteBuffer.wrap(blockBuf);
        ((Buffer) buffer).position(pos);
        buffer.putLong(l);
    }
}
