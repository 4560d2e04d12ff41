/*
 * Stores replicated records straight into a database stream with no swap-file step. The
 * constructor refuses a database that already has a swap file. It then opens the configured number
 * of read streams plus one page writer on the same file. apply writes a packet's records through
 * the page writer and, when a recycler is set, hands it the packet bytes. An IBoxRecycler2 is also
 * told before receiving and after writing.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.IBoxRecycler2;
import zalsaTix.LocalServer.SwapType;

public final class StreamFile extends SwapStore {
    PageWriter writeStream;
    ByteBucket[] readStreams;
    IBoxRecycler2 recycler2 = null;

    public StreamFile(String file, DatabaseConfig config, IBoxRecycler boxRecycler) {
        super(config, boxRecycler);
        // An existing swap file for this database triggers DatabaseTypeMismatch with SwapType.Last
        // and the swap file name.
        if (config.ExistsStream(SwapFile.swapName(file))) {
            Message.DatabaseTypeMismatch.raise(SwapType.Last, SwapFile.swapName(file));
        }

        // ReadStreamCount is clamped into 0..99 and written back into the config, so 150 becomes
        // 99 and -1 becomes 0.
        if (config.ReadStreamCount < 0) {
            config.ReadStreamCount = 0;
        }
        if (config.ReadStreamCount > 99) {
            config.ReadStreamCount = 99;
        }
        readStreams = new ZeroFillStream[config.ReadStreamCount];
        for (int i = 0; i < readStreams.length; i++) {
            readStreams[i] = new ZeroFillStream(config.CreateStream(file, StreamAccess.Read));
        }
        writeStream = new PageWriter(config.CreateStream(file, StreamAccess.ReadWrite), config.FileIncSize);
        if (boxRecycler instanceof IBoxRecycler2) {
            recycler2 = (IBoxRecycler2) boxRecycler;
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        writeStream.dispose();
        if (readStreams != null) {
            for (int i = 0; i < readStreams.length; i++) {
                readStreams[i] = Disposer.dispose(((ZeroFillStream) readStreams[i]));
            }
        }
        // After a dispose, getReadStreams returns null, and a second dispose skips the loop.
        readStreams = null;
    }

    @Override
    public boolean suitable(PageAddress address) {
        return writeStream.suitable(address);
    }

    @Override
    public ByteBucket[] getReadStreams() {
        return readStreams;
    }

    @Override
    public boolean isEmpty() {
        return writeStream.getStream().Length() == 0;
    }

    @Override
    public void apply(ReplicationPacket packet) {
        if (this.recycler2 != null) {
            this.recycler2.onReceiving(packet.socket);
        }
        IBoxRecycler recycler = this.getRecycler();

        // The packet is serialized into the shared buffer only when a recycler will receive it.
        FixedStream cr = this.getBuffer();
        if (recycler != null) {
            packet.write(cr);
        }
        writeStream.writeAll(packet.records);
        if (recycler != null) {
            byte[] buffer = packet.buffer;
            if (buffer == null) {
                // The copy is trimmed to exactly cr.tell(), because the backing array can be
                // longer than the data.
                buffer = new byte[cr.tell()];
                ArrayUtil.copy(cr.toArray(), 0, buffer, 0, buffer.length);
            }
            recycler.onReceived(packet.socket, new BoxData(buffer), true);
        }
        if (this.recycler2 != null) {
            this.recycler2.onFlushed(packet.socket);
        }
    }
}
