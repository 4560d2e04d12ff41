/*
 * Drives a source database through a recycler that records every callback, then replays the
 * captured BoxData packets into other databases. source() opens address 1 with the recycler set
 * and commits five actions over Row and /Key; received and calls hold what the recycler saw, and
 * closeSource shuts the source after each test. Packets are applied to a slave with
 * slaveReplicate, to a master with masterReplicate, and through a Mirror, and each target must
 * show the source's rows. Further tests cover per-packet actions, refusal of the wrong path, the
 * on-disk QBuffer queue, and reading records with an IBStreamReader.
 */
package zalsaTix;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.DirectRef;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.LocalServer.LocalBox;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.HeaderInfo;
import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler2;
import zalsaTix.LocalServer.Replication.Mirror;
import zalsaTix.LocalServer.Replication.QBuffer;
import zalsaTix.LocalServer.Replication.Socket;

/** J9: commits handed to a recycler, and applied to other databases. */
public class ReplicationTest {

    public static class Row {
        public long id;
        public String text;
    }

    public static class Key {
        public long id;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance per test, so these lists start empty in each test.
     */
    private final List<BoxData> received = new ArrayList<BoxData>();
    private final List<String> calls = new ArrayList<String>();

    /**
     * The assertions require receiving, received true and flushed per packet, in that order, and
     * closed when the source closes.
     */
    private final IBoxRecycler2 recycler = new IBoxRecycler2() {
        public void onReceived(Socket socket, BoxData data, boolean normal) {
            calls.add("received " + normal);
            received.add(data);
        }

        public void onReceiving(Socket socket) {
            calls.add("receiving");
        }

        public void onFlushed(Socket socket) {
            calls.add("flushed");
        }

        public void close() {
            calls.add("closed");
        }
    };

    private DB db(long address) {
        DB db = new DB(address, folder.getRoot().getPath());
        db.getConfig().ensureTable(Row.class, "Row", "id").ensureTable(Key.class, "/Key", "id");
        return db;
    }

    private static Row row(long id, String text) {
        Row r = new Row();
        r.id = id;
        r.text = text;
        return r;
    }

    private DB sourceDb;

    @After
    public void closeSource() {
        if (sourceDb != null) {
            sourceDb.close();
        }
    }

    private AutoBox source() {
        // Kept in sourceDb so closeSource can close it even when the test fails.
        DB db = sourceDb = db(1);
        db.setBoxRecycler(recycler);
        // a slave takes every packet from the first, which creates the tables
        AutoBox box = db.open();
        // Two inserts, an update of 2, a delete of 1 and a /Key insert leave only row 2b2 and one
        // key.
        box.insert("Row", row(1, "a"), row(2, "b"));
        box.update("Row", row(2, "b2"));
        box.delete("Row", 1L);
        Key k = new Key();
        k.id = 9;
        box.insert("/Key", k);
        return box;
    }

    private static String rows(AutoBox box) {
        List<String> out = new ArrayList<String>();
        for (Row r : box.select(Row.class, "from Row order by id")) {
            out.add(r.id + r.text);
        }
        // Prints rows as id plus text, then the /Key count, e.g. [2b2] 1.
        return out + " " + box.selectCount("from /Key");
    }

    @Test
    public void commitsReachTheRecyclerAndReplicate() {
        AutoBox src = source();
        assertEquals("[2b2] 1", rows(src));
        // The first commit's callbacks come in order, and every packet adds exactly three calls.
        assertEquals(Arrays.asList("receiving", "received true", "flushed"), calls.subList(0, 3));
        assertEquals(3 * received.size(), calls.size());
        sourceDb.close();
        assertEquals("closed", calls.get(calls.size() - 1));

        // The negative address opens a slave, which refuses direct inserts but takes packets.
        DB slave = db(-2);
        AutoBox slaveBox = slave.open();
        for (BoxData data : received) {
            assertEquals(CommitResult.OK, data.slaveReplicate(slaveBox.getDatabase()));
        }
        DB master = db(3);
        AutoBox masterBox = master.open();
        // masterReplicate takes all packets in one call.
        assertEquals(CommitResult.OK, BoxData.masterReplicate(masterBox.getDatabase(),
                received.toArray(new BoxData[0])));

        // Mirror writes packets and then a header block into the files for address 4, which db(4)
        // then opens as a database.
        Mirror mirror = Mirror.Create(4, folder.getRoot().getPath(), true);
        for (BoxData data : received) {
            mirror.write(data);
        }
        HeaderInfo header = new HeaderInfo();
        // Stores 77 at header offset -8 so it can be read back through createFileReader.
        header.writeLong(-8, 77L);
        mirror.write(HeaderInfo.Start, header.Buffer, 0, HeaderInfo.MaxLength);
        mirror.close();
        DB mirrored = db(4);

        assertEquals("[2b2] 1", rows(slaveBox));
        assertEquals("[2b2] 1", rows(masterBox));
        assertEquals("[2b2] 1", rows(mirrored.open()));
        IBStreamReader reader = mirrored.open().getDatabase().createFileReader();
        // The header written through Mirror is read back at the same offset.
        assertEquals(77L, reader.readHeaderInfo().readLong(-8));
        reader.close();
        slave.close();
        master.close();
        mirrored.close();
    }

    @Test
    public void actionsListKindsTablesAndKeys() {
        source();
        List<String> seen = new ArrayList<String>();
        for (BoxData data : received) {
            for (BEntity e : data.getActions()) {
                // Compound keys come as Object[], so they are turned into text for comparison.
                Object key = e.Key instanceof Object[] ? Arrays.toString((Object[]) e.Key) : e.Key;
                seen.add(e.ActionType + " " + e.TableName + " " + key + " " + (e.Value != null));
            }
        }
        // The delete carries no value, and neither does the /Key insert.
        assertEquals(Arrays.asList("insert Row 1 true", "insert Row 2 true", "update Row 2 true",
                "delete Row 1 false", "insert /Key 9 false"), seen);
        // Packets keep commit order: the delete opens the second-to-last one.
        assertEquals(ActionType.Delete, received.get(received.size() - 2).getActions().get(0).ActionType);
    }

    @Test
    public void slaveAndMasterRefuseTheOtherPath() {
        source();
        DB slave = db(-2);
        AutoBox slaveBox = slave.open();
        try {
            slaveBox.insert("Row", row(5, "x"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("ThisNotMasterDB"));
        }
        try (Box box = slaveBox.cube()) {
            // Packets go in as raw bytes from toBytes, all in one LocalBox.commit call.
            byte[][] all = new byte[received.size()][];
            for (int i = 0; i < all.length; i++) {
                all[i] = received.get(i).toBytes();
            }
            assertEquals(CommitResult.OK, ((LocalBox) box).commit(all));
        }
        assertEquals("[2b2] 1", rows(slaveBox));

        DB master = db(3);
        AutoBox masterBox = master.open();
        try {
            // A master refuses slaveReplicate, and the failure leaves it without rows.
            received.get(0).slaveReplicate(masterBox.getDatabase());
            fail();
        } catch (RuntimeException expected) {
        }
        assertEquals(0, masterBox.selectCount("from Row"));
        slave.close();
        master.close();
    }

    @Test
    public void queueKeepsPacketsInOrderAcrossReopen() {
        source();
        BoxFileStreamConfig config = new BoxFileStreamConfig();
        // The queue file named queue is created in this root, as the File check below shows.
        config.LocalRootPath = GlobalDatabaseConfig.FixRoot(folder.getRoot().getPath());
        QBuffer queue = new QBuffer("queue", config);
        for (BoxData data : received) {
            queue.enqueue(Socket.Create(java.util.UUID.randomUUID(), 1, 0), data);
        }
        queue.close();

        File file = new File(folder.getRoot(), "queue");
        long length = file.length();
        QBuffer reopened = new QBuffer("queue", configIn(folder.getRoot()));
        for (BoxData data : received) {
            // peek gives the head's bytes, matching toBytes in enqueue order; dequeue then removes
            // it.
            assertArrayEquals(data.toBytes(), reopened.peek().Item);
            assertTrue(reopened.dequeue());
        }
        // An empty queue gives null from peek and false from dequeue.
        assertNull(reopened.peek());
        assertFalse(reopened.dequeue());
        // freed space is taken again, so the file does not grow
        for (BoxData data : received) {
            reopened.enqueue(Socket.Create(java.util.UUID.randomUUID(), 1, 0), data);
        }
        // Drains the queue; dequeue returns false once it is empty.
        while (reopened.dequeue()) {
        }
        reopened.close();
        assertEquals(length, file.length());
    }

    private static BoxFileStreamConfig configIn(File folder) {
        BoxFileStreamConfig config = new BoxFileStreamConfig();
        config.LocalRootPath = GlobalDatabaseConfig.FixRoot(folder.getPath());
        return config;
    }

    @Test
    public void fileReaderReadsRecordsAndHeader() {
        DB db = db(1);
        Box box = db.open().cube();
        // bind(...).insert returns a DirectRef holding the record's place and length; commit makes
        // it readable.
        DirectRef ref = box.bind("Row").insert(row(1, "abc"));
        assertEquals(CommitResult.OK, box.commit());
        box.close();

        IBStreamReader reader = db.open().getDatabase().createFileReader();
        assertTrue(reader.length() > 0);
        // Reading by ref returns raw Value bytes of ref.length, and select decodes them into
        // columns.
        BEntity entity = reader.read(ref);
        assertEquals(ref.length, entity.Value.length);
        assertEquals("abc", entity.select().get("text"));
        HeaderInfo header = reader.readHeaderInfo();
        // The header comes back at its full MaxLength size.
        assertEquals(HeaderInfo.MaxLength, header.Buffer.length);
        reader.close();
        db.close();
    }
}
