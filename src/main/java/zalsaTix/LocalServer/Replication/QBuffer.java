/*
 * Keeps a persistent first-in first-out queue of socket-tagged byte payloads inside a SwapStore.
 * Bytes 0 to 11 of the store hold the address of the first block, and each block holds the
 * serialized socket, the payload and the address of the next block, so the blocks form a singly
 * linked chain. Free space is tracked only in memory, as a list of extents that the constructor
 * rebuilds by walking the chain. enqueue appends a block and patches the previous link, peek reads
 * the head, and dequeue frees the head and moves the stored head link forward; all three are
 * synchronized.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.bytecodes.BufferFactory;
import zalsaTix.bytecodes.ByteBucket;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.FixedStream;
import zalsaTix.bytecodes.Message;
import zalsaTix.bytecodes.ObjectList;
import zalsaTix.bytecodes.PageAddress;
import zalsaTix.bytecodes.ReplicationPacket;
import zalsaTix.bytecodes.SocketSerializer;
import zalsaTix.bytecodes.SwapStore;
import zalsaTix.bytecodes.ValueCodec;

import java.io.Closeable;
import java.util.UUID;

public class QBuffer implements Closeable {

    private static final ValueCodec<Socket> socketSerializer = SocketSerializer.serializer;
    /**
     * Length of the single free extent the buffer starts with; close compares against it to check
     * that every block was given back.
     */
    static final long MaxLength = 0x7FFFFFFFFFFFFFF3L;

    public static String GetBufferName(String dbname) {
        return dbname + ".buf";
    }

    private String name;
    private SwapStore swapStore;
    /**
     * Head and tail of the chain; both are EMPTY when the queue is empty.
     */
    private PageAddress firstBlock, lastBlock;
    /**
     * Socket ID of the most recently enqueued block, used to reject an immediate repeat from the
     * same socket.
     */
    private UUID lastGuid;
    private ObjectList<FreedBlock> freedBlocks;
    /**
     * Scratch stream reused by every read and write, so its contents hold only until the next
     * call.
     */
    private FixedStream cached;

    static class FreedBlock {
        public long Address, Length;

        public static FreedBlock Create(long addr, long len) {
            return new FreedBlock(addr, len);
        }

        public FreedBlock(long addr, long len) {
            this.Address = addr;
            this.Length = len;
        }

        /**
         * Last address inside the extent, e.g. Address 12 and Length 144 give 155.
         */
        public long EndingAddress() {
            return Address + Length - 1;
        }

        /**
         * First address after the extent; Address 12 and Length 144 give 156.
         */
        public long SlideAddress() {
            return Address + Length;
        }
    }

    public QBuffer(String name, DatabaseConfig config) {
        this.name = name;
        // One read stream is set on the caller's config before the store is created from it.
        config.ReadStreamCount = 1;
        swapStore = SwapStore.create(config, name, null);

        firstBlock = PageAddress.EMPTY;
        lastBlock = PageAddress.EMPTY;
        lastGuid = null;
        freedBlocks = new ObjectList<FreedBlock>();

        // the first 12 bytes hold the link to the first block
        freedBlocks.add(FreedBlock.Create(PageAddress.SIZE_BYTES, MaxLength));
        cached = BufferFactory.createBuffer(32);
        // Reopening a non-empty store replays the chain: each block is marked used in the free
        // list, its first 16 bytes are read as a UUID to restore lastGuid, and its trailing 12
        // bytes give the next block, parsed by the loop step.
        if (!swapStore.isEmpty()) {
            ByteBucket bucket = swapStore.first();
            cached.seek(0);

            cached.ensureCapacity(28);

            bucket.read(0, cached.toArray(), 0, PageAddress.SIZE_BYTES);

            firstBlock = cached.readSegment();

            for (PageAddress block = firstBlock; !block.isEmpty(); block = cached
                    .readSegment()) {
                lastBlock = block;
                Allocate(lastBlock);
                bucket.read(lastBlock.start, cached.toArray(), 0, 16);

                cached.seek(0);
                lastGuid = cached.readUUID();

                // Seeking to 0 here makes the loop's readSegment parse the trailing link just
                // read.
                cached.seek(0);
                bucket.read(lastBlock.start + lastBlock.length - PageAddress.SIZE_BYTES,
                        cached.toArray(), 0, PageAddress.SIZE_BYTES);

            }
        }

    }

    /**
     * First fit: takes the first free extent at least len long. An exact match removes the extent;
     * a larger one is shrunk from the front, e.g. extent (12, 1000) and len 144 give block (12,
     * 144) and leave (156, 856). With no extent large enough it ends in Errors.failEmpty.
     */
    private PageAddress Allocate(int len) {

        PageAddress allocation;
        FreedBlock fb;
        for (int i = 0; i < freedBlocks.size(); i++) {

            fb = freedBlocks.get(i);
            if (fb.Length == len) {

                freedBlocks.removeAt(i);
                allocation = PageAddress.of(fb.Address, (int) fb.Length);
                return allocation;
            }

            if (fb.Length > len) {

                allocation = PageAddress.of(fb.Address, len);
                fb.Address += len;
                fb.Length -= len;
                freedBlocks.set(i, fb);
                return allocation;
            }
        }
        allocation = Errors.failEmpty();
        return allocation;
    }

    /**
     * Marks an already stored block as used while reopening. The free extent that wholly contains
     * it is split into the parts before and after it; empty parts are dropped and the before part
     * is inserted ahead of the after part. E.g. extent (12, 1000) and block (156, 144) leave (12,
     * 144) and (300, 712). A block that no extent contains raises StreamFormatError.
     */
    private void Allocate(Object olBlock) {
        PageAddress ol = (PageAddress) olBlock;
        for (int i = 0; i < freedBlocks.size(); i++) {
            FreedBlock fb = freedBlocks.get(i);
            if (ol.start >= fb.Address && ol.last() <= fb.EndingAddress()) {

                FreedBlock before = FreedBlock.Create(fb.Address, ol.start
                        - fb.Address);
                FreedBlock after = FreedBlock.Create(ol.end(),
                        fb.EndingAddress() - ol.last());

                if (before.Length < 0 || after.Length < 0) {
                    Errors.failEmpty();
                }

                if (after.Length > 0) {
                    freedBlocks.set(i, after);
                } else {
                    freedBlocks.removeAt(i);
                }

                if (before.Length > 0) {
                    freedBlocks.insert(i, before);
                }

                return;
            }
        }
        Message.StreamFormatError.raise("AC");
    }

    /**
     * Returns a block to the free list, checking extents front to back: a block ending where an
     * extent starts extends it downward; an extent ending where the block starts grows over it and
     * then absorbs the next extent if they now touch; a block lying wholly before an extent
     * becomes a new extent there. E.g. freeing (12, 144) beside (156, n) gives (12, n + 144). A
     * block matching none of these raises StreamFormatError.
     */
    private void DeAllocate(Object olBlock) {
        PageAddress ol = (PageAddress) olBlock;
        for (int i = 0; i < freedBlocks.size(); i++) {

            FreedBlock fb = freedBlocks.get(i);
            if (ol.end() == fb.Address) {

                fb.Address = ol.start;
                fb.Length += ol.length;
                freedBlocks.set(i, fb);

                return;
            }
            if (fb.SlideAddress() == ol.start) {
                fb.Length += ol.length;
                freedBlocks.set(i, fb);

                FreedBlock next = freedBlocks.get(i + 1);

                if (fb.SlideAddress() == next.Address) {

                    next.Address = fb.Address;
                    next.Length += fb.Length;
                    freedBlocks.set(i + 1, next);

                    freedBlocks.removeAt(i);
                }

                return;
            }

            if (ol.end() < fb.Address) {

                freedBlocks.insert(i, FreedBlock.Create(ol.start, ol.length));

                return;

            }
        }
        Message.StreamFormatError.raise("DA");
    }

    public String getName() {
        return name;
    }

    /**
     * One queue entry: the socket it was enqueued with and its payload bytes.
     */
    public static class Data {
        public final Socket Socket;
        public final byte[] Item;

        public Data(Socket socket, byte[] data) {
            this.Socket = socket;
            this.Item = data;
        }

        public BoxData asBoxData() {
            return new BoxData(Item);
        }
    }

    public synchronized void enqueue(Socket socket, BoxData outBox) {
        enqueue(new Data(socket, outBox.toBytes()));
    }

    /**
     * Returns false and writes nothing for a null or empty payload, or when the socket ID equals
     * that of the previous enqueue.
     */
    public synchronized boolean enqueue(Data sbytes) {
        boolean result = false;
        Socket socket = sbytes.Socket;
        byte[] outBox = sbytes.Item;
        if (outBox != null && !socket.ID.equals(lastGuid) && outBox.length >= 1) {
            lastGuid = socket.ID;

            // socket header, payload and the 12-byte link to the next block
            int blockLength = outBox.length + Socket.SocketLength + PageAddress.SIZE_BYTES;
            // E.g. a 100-byte payload needs 100 + 32 + 12 = 144 bytes; on a fresh buffer it lands
            // at (12, 144).
            PageAddress block = Allocate(blockLength);
            if (block.length != blockLength) {
                Errors.failEmpty();
            }

            ReplicationPacket pk = new ReplicationPacket(Socket.Empty());
            // cached is laid out as the 12-byte link to the new block, followed by exactly the
            // block's bytes: socket, payload and an EMPTY next link.
            cached.seek(0);
            cached.writeSegment(block);
            socketSerializer.write(cached, socket);

            cached.writeBytes(outBox);

            cached.writeSegment(PageAddress.EMPTY);

            // The first 12 bytes of cached, the link to the new block, overwrite the trailing link
            // of the old tail.
            if (!lastBlock.isEmpty()) {
                pk.applyRange(
                        lastBlock.start
                                + lastBlock.length
                                - PageAddress.SIZE_BYTES,
                        PageAddress.SIZE_BYTES,
                        cached.toArray(), 0);
            }

            lastBlock = block;
            // The block body starts at offset 12 of cached, skipping the link written first.
            pk.applyRange(lastBlock.start, lastBlock.length, cached.toArray(),
                    PageAddress.SIZE_BYTES);

            // An empty queue also points the header at offset 0 to the new block.
            if (firstBlock.isEmpty()) {
                firstBlock = block;
                pk.applyRange(0, PageAddress.SIZE_BYTES, cached.toArray(), 0);
            }

            // All link and body writes reach the store in one packet.
            swapStore.apply(pk);
            result = true;
        }
        return result;
    }

    /**
     * Returns null when empty; otherwise reads the whole head block and returns its socket and
     * payload without removing it, the payload being the block length less the 12-byte link and
     * the 32-byte socket.
     */
    public synchronized Data peek() {

        Data data;
        if (firstBlock.isEmpty()) {
            data = null;
        } else {

            cached.seek(0);
            cached.ensureCapacity(firstBlock.length);
            swapStore.first().read(firstBlock.start, cached.toArray(), 0,
                    firstBlock.length);

            Socket s = (Socket) socketSerializer.read(cached);

            byte[] bs = new byte[
                    firstBlock.length - PageAddress.SIZE_BYTES - Socket.SocketLength];
            cached.readBytesInto(bs, 0, bs.length);
            data = new Data(s, bs);
        }
        return data;
    }

    public synchronized boolean dequeue() {
        boolean result = false;

        if (!firstBlock.isEmpty()) {

            // The block is freed only in memory, so its trailing link can still be read from the
            // store next.
            DeAllocate(firstBlock);

            long pos = firstBlock.start
                    + firstBlock.length
                    - PageAddress.SIZE_BYTES;
            cached.seek(0);

            swapStore.first().read(pos, cached.toArray(), 0, PageAddress.SIZE_BYTES);
            firstBlock = cached.readSegment();

            // Reaching EMPTY means the queue is drained, so the tail is cleared too.
            if (firstBlock.isEmpty()) {
                lastBlock = PageAddress.EMPTY;
            }

            ReplicationPacket pk = new ReplicationPacket(Socket.Empty());
            // The new head link, or EMPTY, is written back to offset 0 so that a reopen starts
            // from the right block.
            pk.applyRange(0, PageAddress.SIZE_BYTES, cached.toArray(), 0);
            swapStore.apply(pk);
            result = true;
        }
        return result;
    }

    public synchronized void close() {

        if (cached != null) {
            // When the queue is empty, the free list must be back to its one starting extent at
            // offset 12; if not, Errors.failEmpty is called.
            if (firstBlock.isEmpty()
                    && !(freedBlocks.size() == 1
                            && freedBlocks.get(0).Length == MaxLength && freedBlocks
                            .get(0).Address == PageAddress.SIZE_BYTES)) {
                Errors.failEmpty();
            }

            swapStore = Disposer.dispose(swapStore);
            // A null cached marks the buffer closed, so a second close does nothing.
            cached = null;
        }
    }
}
