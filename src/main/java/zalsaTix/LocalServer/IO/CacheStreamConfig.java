/*
 * Supplies streams that store nothing: ExistsStream is always false, and each created stream
 * reports zero length, discards writes and throws on any read. The only state kept is length,
 * which records the last value passed to SetLength on a stream bound to this config.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.SwapType;

public class CacheStreamConfig extends DatabaseConfig {

    public long length;

    public CacheStreamConfig() {
        this.ReadStreamCount = 1;
        this.SwapFileBuffer = 1;
        this.CacheLength = Long.MAX_VALUE - 1024;
        this.FileIncSize = 1;
    }

    @Override
    public SwapType GetSwapType() {
        return SwapType.None;
    }

    @Override
    public boolean ExistsStream(String path) {
        return false;
    }

    @Override
    public IBStream CreateStream(String path, StreamAccess access) {
        return new EmptyIBStream(0, this);
    }

    protected static final class EmptyIBStream implements IBStream {

        /**
         * Fixed at construction; SetLength never changes it.
         */
        final long len;
        final CacheStreamConfig config;

        public EmptyIBStream(long _len, CacheStreamConfig _config) {
            len = _len;
            config = _config;
        }

        @Override
        public long Length() {
            return len;
        }

        @Override
        public void BeginWrite(long appID, int length) {

        }

        @Override
        public void Dispose() {

        }

        @Override
        public void EndWrite() {

        }

        @Override
        public void Flush() {

        }

        @Override
        public int Read(long position, byte[] buffer, int offset, int count) {
            throw new RuntimeException();
        }

        @Override
        public void SetLength(long value) {
            // ReadonlyStreamConfig builds these with a null config, in which case the new length
            // is dropped.
            if (config != null) {
                config.length = value;
            }
        }

        @Override
        public void Write(long position, byte[] buffer, int offset, int count) {

        }
    }
}
