/*
 * Runs the same Row table through databases not backed by address files: a byte array, an input
 * stream, a null buffer, a closed file opened read-only, and two cache forms. GetBuffer is the
 * probe: it gives the memory image for array-backed databases and null for address-file and cache
 * ones.
 */
package zalsaTix;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.DB;

/** J7: in-memory, read-only and cache databases. */
public class MemoryAndReadonlyTest {

    public static class Row {
        public long id;
        public String text;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static DB table(DB db) {
        db.getConfig().ensureTable(Row.class, "Row", "id");
        return db;
    }

    private static void insert(AutoBox box, long from, long to) {
        for (long i = from; i <= to; i++) {
            Row r = new Row();
            r.id = i;
            r.text = "row number " + i;
            assertTrue(box.insert("Row", r));
        }
    }

    @Test
    public void bytesOpenAgainWithTheirRows() {
        // An empty array starts a fresh in-memory database; its bytes are taken with GetBuffer
        // before close.
        DB db = table(new DB(new byte[0]));
        insert(db.open(), 1, 2);
        byte[] bytes = db.GetBuffer();
        db.close();

        DB fromBytes = table(new DB(bytes));
        assertEquals("row number 2", fromBytes.open().get(Row.class, "Row", 2L).text);
        fromBytes.close();

        DB fromStream = table(new DB(new ByteArrayInputStream(bytes)));
        assertEquals(2, fromStream.open().selectCount("from Row"));
        fromStream.close();
        // A DB on an address and folder has no buffer, even when unopened.
        assertNull(table(new DB(1, folder.getRoot().getPath())).GetBuffer());
    }

    @Test
    public void memoryBufferGrowsWithTheRows() {
        // The cast picks the byte[] constructor; null starts an in-memory database with no initial
        // bytes.
        DB db = table(new DB((byte[]) null));
        db.minConfig();
        AutoBox box = db.open();
        int before = db.GetBuffer().length;
        insert(box, 1, 2000);
        int after = db.GetBuffer().length;
        assertTrue(before + " " + after, after > before);
        assertEquals(2000, box.selectCount("from Row"));
        db.close();
    }

    @Test
    public void closedFilesOpenReadOnly() {
        DB db = table(new DB(1, folder.getRoot().getPath()));
        insert(db.open(), 1, 3);
        db.close();
        File file = new File(folder.getRoot(), "db1.ibx");

        // A DB built from a File opens that existing file read-only.
        DB readOnly = table(new DB(file));
        AutoBox box = readOnly.open();
        assertEquals(3, box.selectCount("from Row"));
        assertEquals("row number 1", box.get(Row.class, "Row", 1L).text);
        // writes go to a stream that drops them
        insert(box, 4, 4);
        readOnly.close();

        DB again = table(new DB(1, folder.getRoot().getPath()));
        // A normal reopen still counts 3, so the fourth row never reached the file.
        assertEquals(3, again.open().selectCount("from Row"));
        again.close();
    }

    @Test
    public void cacheDatabasesKeepRowsInMemoryOnly() {
        // Both DB.CacheDBArg and an empty File array give a cache database that keeps rows but has
        // no buffer.
        for (DB db : new DB[] { table(new DB(DB.CacheDBArg)), table(new DB(new File[0])) }) {
            AutoBox box = db.open();
            insert(box, 1, 3);
            assertEquals(3, box.selectCount("from Row"));
            assertNull(db.GetBuffer());
            db.close();
        }
    }
}
