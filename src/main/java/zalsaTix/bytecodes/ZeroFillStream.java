package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.IBStream;

import java.util.Arrays;

/**
 * Stream wrapper that fills unread portions of the buffer with zero bytes.
 * Ensures deterministic behavior when stream data doesn't fill the expected size.
 */
public final class ZeroFillStream implements Releasable, ByteBucket {
    IBStream stream;
    
    public ZeroFillStream(IBStream in) {
        this.stream = in;
    }
    
    // Always reports len bytes; the part the stream did not deliver is zeroed.
    @Override
    public int read(long pos, byte[] buffer, int offset, int len) {
        int n = this.stream.Read(pos, buffer, offset, len);
        if (n < len) {
            // A negative count is treated as zero, so the whole requested range is zeroed.
            int start = offset + ((n >= 0) ? n : 0);
            int end = offset + len;
            try {
                Arrays.fill(buffer, start, end, (byte) 0);
            } catch (Exception e) {
                Errors.rethrow(e);
            }
        }
        return len;
    }
    
    @Override
    public void dispose() {
        // Disposes the wrapped stream and keeps the result of Disposer.dispose.
        this.stream = Disposer.dispose(this.stream);
    }
}
