/*
 * Writes replicated records into a database file through a swap file, so an interrupted write can
 * be replayed on the next open. Before writing a packet's records, apply stores the serialized
 * packet at the start of the swap file and flushes it. After the records are written, it
 * overwrites the first four bytes with zeros. On construction, a non-zero int in those bytes is
 * taken as the length of a pending packet, whose records are rewritten before the header is zeroed
 * again. The ready flag makes apply refuse to start while another apply is running or before
 * construction finishes.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.IBoxRecycler2;

public final class SwapFile extends SwapStore {

    public static String swapName(String dbFile) {
        return dbFile + (".swp");
    }

    /**
     * Four zero bytes at offset 0 mark the swap file as holding no pending packet.
     */
    private static final byte[] zeroHeader = new byte[4];

    PageWriter writeStream;

    ByteBucket[] readStreams;

    IBStream swapStream;

    IBoxRecycler2 recycler2 = null;

    private volatile boolean ready = false;

    public SwapFile(String file, DatabaseConfig config, IBoxRecycler boxRecycler) {
        super(config, boxRecycler);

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
        swapStream = config.CreateStream(swapName(file), StreamAccess.ReadWrite);
        // replay an unfinished write left in the swap file
        FixedStream cr = this.getBuffer();
        cr.seek(0);
        boolean fixOK = true;
        if (swapStream.Length() > 0) {
            try {
                Integer swapSize = cr.readIntAt(0, swapStream);
                // A missing or zero size means the last write completed, so nothing is replayed.
                if (swapSize == null || swapSize.intValue() == 0) {
                    fixOK = true;

                } else {
                    Message.RepairTrying.print("Begin");
                    fixOK = false;
                    // The int at offset 0 is used as the whole packet length from offset 0 on, so
                    // a value of 300 reads bytes 0 to 299.
                    byte[] swapBuffer = new byte[(swapSize)];
                    if (swapStream.Read(0, swapBuffer, 0, swapBuffer.length) == swapBuffer.length) {
                        ReplicationPacket packet = ReplicationPacket.parse(swapBuffer, true);
                        if (packet != null) {
                            try {
                                writeStream.writeAll(packet.records);
                                if (boxRecycler != null) {
                                    boxRecycler.onReceived(packet.socket, new BoxData(packet.buffer), false);
                                }
                                Message.RepairTrying.print("Fixed");
                                fixOK = true;
                            } catch (Throwable e) {
                                Message.SwapFileBroken.print(e.getMessage());
                                return;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Message.SwapFileBroken.print(e.getMessage());
            }
        }
        // fixOK stays false when a size was found but the packet could not be fully read or
        // parsed, or when an exception followed reading the size.
        if (fixOK == false) {
            Message.SwapFileBroken.print("Ignore");
        }

        // The header is cleared whether or not replay worked, so a packet that could not be
        // replayed is not tried again.
        swapStream.BeginWrite(0, 0);
        swapStream.Write(0, zeroHeader, 0, zeroHeader.length);
        swapStream.EndWrite();
        swapStream.Flush();
        // Extends the swap file to at least the length of the shared buffer's array.
        if (swapStream.Length() < cr.toArray().length) {
            swapStream.SetLength(cr.toArray().length);
        }

        if (boxRecycler instanceof IBoxRecycler2) {
            recycler2 = (IBoxRecycler2) boxRecycler;
        }

        ready = true;
    }

    @Override
    public void dispose() {
        super.dispose();
        if (readStreams != null) {
            for (int i = 0; i < readStreams.length; i++) {
                readStreams[i] = Disposer.dispose(((ZeroFillStream) readStreams[i]));
            }
        }
        readStreams = null;
        writeStream = Disposer.dispose(writeStream);
        swapStream = Disposer.dispose(swapStream);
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
    public void apply(ReplicationPacket pk) {
        // A packet without records leaves both files untouched.
        if (pk.records.size() > 0) {
            if (!ready) {
                Message.SwapFileBroken.raise("DBFile");
                return;
            }
            // Cleared before the swap write and set back only at the end, so an apply that starts
            // meanwhile meets the SwapFileBroken raise.
            ready = false;

            if (recycler2 != null) {
                recycler2.onReceiving(pk.socket);
            }

            FixedStream cr = this.getBuffer();
            pk.write(cr);
            // The packet is flushed to the swap file before the records go to the database file,
            // so a stop partway through leaves a full copy to replay.
            swapStream.BeginWrite(0, 0);
            swapStream.Write(0, cr.toArray(), 0, cr.tell());
            swapStream.EndWrite();
            swapStream.Flush();

            writeStream.writeAll(pk.records);

            IBoxRecycler recycler = this.getRecycler();
            if (recycler != null) {
                byte[] buffer = pk.buffer;
                if (buffer == null) {
                    buffer = new byte[cr.tell()];
                    ArrayUtil.copy(cr.toArray(), 0, buffer, 0, buffer.length);
                }
                recycler.onReceived(pk.socket, new BoxData(buffer), true);
            }
            // The header is zeroed only after the records and the recycler call, marking the
            // packet as applied.
            swapStream.BeginWrite(0, 0);
            swapStream.Write(0, zeroHeader, 0, zeroHeader.length);
            swapStream.EndWrite();
            swapStream.Flush();

            if (recycler2 != null) {
                recycler2.onFlushed(pk.socket);
            }
            ready = true;
        }
    }
}
