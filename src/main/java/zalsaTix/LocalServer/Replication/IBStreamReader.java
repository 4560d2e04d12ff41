package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.DirectRef;
import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.bytecodes.Disposer;

import java.io.Closeable;

public final class IBStreamReader implements Closeable {
    IBStream stream;

    public IBStreamReader(IBStream stream) {
        this.stream = stream;
    }

    public final int read(long pos, byte[] buffer, int index, int len) {
        // Negative results from the stream are reported as 0. The count can be smaller than len.
        int count = stream.Read(pos, buffer, index, len);
        return count < 0 ? 0 : count;
    }

    /**
     * Returns null for a null ref, a length below 1, or a ref whose bytes the stream cannot give in
     * full. Otherwise reads length bytes from the ref's address.
     */
    public final BEntity read(DirectRef dr) {
        BEntity bin = null;
        if (dr != null && dr.length >= 1) {

            bin = new BEntity();
            bin.AppID = dr.address;
            bin.Length = dr.length;
            bin.Value = new byte[bin.Length];
            if (read(bin.AppID, bin.Value, 0, bin.Length) != bin.Length) {
                bin = null;
            }
        }

        return bin;
    }

    public final HeaderInfo readHeaderInfo() {
        byte[] data = new byte[HeaderInfo.MaxLength];
        read(HeaderInfo.Start, data, 0, data.length);
        return new HeaderInfo(data);
    }

    public final long length() {
        return stream.Length();
    }

    public void close() {
        stream = Disposer.dispose(stream);
    }

}
