/*
 * Holds a fixed 64-byte header region that lives at store address 450, reads and writes longs
 * inside it, and can turn it into a BoxData packet that writes the region back to that address.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.bytecodes.ArrayUtil;
import zalsaTix.bytecodes.FixedStream;
import zalsaTix.bytecodes.ReplicationPacket;

public final class HeaderInfo {
    public final static int MaxLength = 64;
    public final static int Start = 450;
    public final byte[] Buffer;

    public HeaderInfo(byte[] buffer) {
        Buffer = buffer;
    }

    public HeaderInfo() {
        this(new byte[MaxLength]);
    }

    public BoxData asBoxData() {
        ReplicationPacket rp = new ReplicationPacket(Socket.Empty());
        // The whole buffer becomes one range at Start; the packet is serialized into a 512-byte
        // stream and then trimmed to the bytes actually written.
        rp.applyRange(Start, MaxLength, Buffer, 0);
        FixedStream fs = new FixedStream(512);

        rp.write(fs);

        byte[] pack_data = new byte[fs.tell()];
        ArrayUtil.copy(fs.toArray(), 0, pack_data, 0, pack_data.length);
        return new BoxData(pack_data);

    }

    public void writeLong(int pos, long v) {

        // A negative pos counts back from the end of the region, so -8 becomes 56.
        if (pos < 0) {
            pos += MaxLength;
        }

        FixedStream fs = new FixedStream(Buffer);
        fs.seek(pos);
        fs.writeLong(v);
    }

    public long readLong(int pos) {
        if (pos < 0) {
            pos += MaxLength;
        }
        FixedStream fs = new FixedStream(Buffer);
        fs.seek(pos);
        return fs.readLong();
    }
}
