/*
 * Serves every stream from memory, so nothing touches disk. All streams for the first path read
 * the config's single buffer field, so each sees the others' writes and any replacement array made
 * by SetLength. Other paths are routed to nested configs that start with an empty buffer and treat
 * that path as their own first path.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.SwapType;
import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.SafeMap;

/**
 * Keeps streams in memory. The first path requested is backed by buffer. Every other path gets its
 * own nested config in nestedConfigs.
 */
public class BoxMemoryStreamConfig extends DatabaseConfig {

    private SafeMap<String, BoxMemoryStreamConfig> nestedConfigs =
            new SafeMap<String, BoxMemoryStreamConfig>();

    private String spath;
    private byte[] buffer;

    public BoxMemoryStreamConfig() {
        this(new byte[0]);
    }

    public BoxMemoryStreamConfig(byte[] sbuffer) {
        super();
        buffer = sbuffer;
        this.FileIncSize = (int) mb(10);
        this.SwapFileBuffer = 1;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    @Override
    public IBStream CreateStream(String path, StreamAccess access) {
        // GetSwapType below always returns None, so this guard only fails in a subclass that
        // overrides it.
        if (this.GetSwapType() != SwapType.None) {
            return Errors.failWith("SwapType.None");
        }
        // The first call fixes spath; the access argument is never used.
        if (spath == null) {
            spath = path;
        }
        if (spath.equals(path)) {
            return new BStream();
        } else {
            // every other path gets its own in-memory config
            BoxMemoryStreamConfig c = nestedConfigs.get(path);
            if (c == null) {
                c = new BoxMemoryStreamConfig();
                nestedConfigs.putUnique(path, c);
            }
            return c.CreateStream(path, access);
        }
    }

    @Override
    public boolean ExistsStream(String path) {
        // Before any CreateStream call spath is null, so no path can match yet.
        return path.equals(spath) || nestedConfigs.containsKey(path);
    }

    @Override
    public SwapType GetSwapType() {
        return SwapType.None;
    }

    private final class BStream implements IBStream {

        @Override
        public void Dispose() {

        }

        @Override
        public void BeginWrite(long appID, int length) {

        }

        @Override
        public void EndWrite() {

        }

        @Override
        public void Flush() {

        }

        @Override
        public long Length() {
            return buffer.length;
        }

        @Override
        public void SetLength(long value) {
            // Lengths only grow or reset: with a 10-byte buffer, SetLength(4) keeps all 10 bytes,
            // SetLength(0) swaps in an empty array and SetLength(16) copies the 10 bytes into a
            // new 16-byte array.
            if (value >= Integer.MAX_VALUE) {
                Errors.failWith(Long.toString(value));
            } else {
                if (value == 0) {
                    buffer = new byte[0];
                }
                if (value > buffer.length) {
                    final byte[] grown = new byte[(int) value];
                    System.arraycopy(buffer, 0, grown, 0, buffer.length);
                    buffer = grown;
                }
            }
        }

        private int Position(long position) {
            if (position >= Integer.MAX_VALUE) {
                Errors.failWith(Long.toString(position));
            }
            return (int) position;
        }

        @Override
        public int Read(long position, byte[] rbuffer, int offset, int count) {
            // Always returns count; reading past the buffer end makes System.arraycopy throw
            // IndexOutOfBoundsException rather than give a short read.
            System.arraycopy(buffer, Position(position), rbuffer, offset, count);
            return count;
        }

        @Override
        public void Write(long position, byte[] wbuffer, int offset, int count) {
            // Writes never grow the buffer, so callers must call SetLength first or the copy
            // throws IndexOutOfBoundsException.
            System.arraycopy(wbuffer, offset, buffer, Position(position), count);
        }
    }
}
