/*
 * Checks that a commit passes through the db1.ibx.swp swap file and that a commit cut off partway
 * is replayed when the database is next opened. The Recycler hook runs during each commit, records
 * the normal flag with the swap file's leading int, and can throw to stop the commit. capture()
 * swaps the static BoxSystem.performance for one that collects printed lines, and restore() puts
 * the saved instance back after each test. The test makes one normal commit and one cut-off
 * commit. It then reopens the database to see repair messages and a replay, and opens it once more
 * to confirm nothing is replayed a second time.
 */
package zalsaTix;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;

/** J12: commits go through the swap file, and a cut-off commit is replayed on the next open. */
public class SwapRepairTest {

    public static class Row {
        public long id;
        public String text;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> printed = new ArrayList<String>();
    /**
     * BoxSystem.performance is static and shared by every test in the JVM, so the original is kept
     * here and restored in restore().
     */
    private final BoxSystem.CPerformance saved = BoxSystem.performance;

    @After
    public void restore() {
        BoxSystem.performance = saved;
    }

    private void capture() {
        // Overriding Print stores each message in printed; PrintEnable has to be switched on as
        // well, or the lines are not printed at all.
        BoxSystem.performance = new BoxSystem.CPerformance() {
            @Override
            public void Print(String msg) {
                printed.add(msg);
            }
        };
        BoxSystem.performance.PrintEnable = true;
    }

    /** Records the size at the head of the swap file whenever a commit is received. */
    private class Recycler implements IBoxRecycler {
        final List<String> seen = new ArrayList<String>();
        /**
         * When set, onReceived throws after recording, so the exception cuts the commit off while
         * the swap file still holds its packet.
         */
        boolean failNext;

        public void onReceived(Socket socket, BoxData data, boolean normal) {
            seen.add(normal + " " + swapHead());
            if (failNext) {
                throw new IllegalStateException("cut off");
            }
        }

        public void close() {
        }
    }

    private int swapHead() {
        // The swap file's name follows the database number 1 passed to new DB. readInt reads the
        // first four bytes as a big-endian int.
        try (RandomAccessFile f = new RandomAccessFile(new File(folder.getRoot(), "db1.ibx.swp"), "r")) {
            return f.readInt();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private DB db(Recycler recycler) {
        DB db = new DB(1, folder.getRoot().getPath());
        db.getConfig().ensureTable(Row.class, "Row", "id");
        db.setBoxRecycler(recycler);
        return db;
    }

    private static Row row(long id) {
        Row r = new Row();
        r.id = id;
        r.text = "t" + id;
        return r;
    }

    @Test
    public void cutOffCommitIsReplayedOnOpen() {
        Recycler first = new Recycler();
        DB db = db(first);
        AutoBox box = db.open();
        assertTrue(box.insert("Row", row(1)));
        // the packet is in the swap file while the data file is written
        assertTrue(first.seen.get(first.seen.size() - 1).startsWith("true "));
        // During the callback the swap head is non-zero; after insert returns it is 0 again, so
        // the header is cleared only once the commit finishes.
        assertTrue(headSeen(first) > 0);
        assertEquals(0, swapHead());

        first.failNext = true;
        try {
            box.insert("Row", row(2));
            fail();
        } catch (IllegalStateException expected) {
        }
        // The exception reaches the caller, and the header stays non-zero because the commit never
        // finished.
        assertTrue(swapHead() > 0);
        db.close();

        capture();
        Recycler second = new Recycler();
        DB reopened = db(second);
        AutoBox again = reopened.open();
        // The repair messages come first, in order Begin then Fixed; each message is also the
        // assertion text if the check fails.
        assertTrue(printed.get(0), printed.get(0).startsWith("TryingRepair Begin"));
        assertTrue(printed.get(1), printed.get(1).startsWith("TryingRepair Fixed"));
        // The replayed packet reaches the recycler with normal false, and the head is cleared once
        // the replay ends.
        assertTrue(second.seen.get(0).startsWith("false "));
        assertEquals(0, swapHead());
        assertEquals("t2", again.get(Row.class, "Row", 2L).text);
        reopened.close();

        // a cleared header replays nothing
        printed.clear();
        Recycler third = new Recycler();
        DB clean = db(third);
        // Both rows are present and the recycler sees no commit, so the header was left cleared.
        assertEquals(2, clean.open().selectCount("from Row"));
        assertTrue(third.seen.isEmpty());
        for (String line : printed) {
            assertFalse(line, line.startsWith("TryingRepair"));
        }
        clean.close();
    }

    private static int headSeen(Recycler r) {
        String last = r.seen.get(r.seen.size() - 1);
        // Entries look like "true 123"; the part after the first space is the swap head recorded
        // in the callback.
        return Integer.parseInt(last.substring(last.indexOf(' ') + 1));
    }
}
