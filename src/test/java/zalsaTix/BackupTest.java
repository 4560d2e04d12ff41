/*
 * Covers BoxDefragment.copy to a new address and the rebuild that runs when a table's key
 * definition changes between opens. The db helper keys Row on id unless other key columns are
 * passed, so reopening address 1 with a different key triggers the rebuild. A failed rebuild
 * raises UpdateException carrying the opened database, and the table keeps its old key and rows.
 */
package zalsaTix;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.LocalDatabaseServer;
import zalsaTix.LocalServer.E.UpdateException;
import zalsaTix.LocalServer.Replication.BoxDefragment;

/** J10: copies, and tables rebuilt when their definition changes. */
public class BackupTest {

    public static class Row {
        public long id;
        public String text;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DB db(long address, String... key) {
        DB db = new DB(address, folder.getRoot().getPath());
        db.getConfig().ensureTable(Row.class, "Row", key.length == 0 ? new String[] { "id" } : key);
        return db;
    }

    private static Row row(long id, String text) {
        Row r = new Row();
        r.id = id;
        r.text = text;
        return r;
    }

    @Test
    public void copyOpensWithTheSameRowsAndSequences() {
        DB db = db(1);
        AutoBox box = db.open();
        box.insert("Row", row(box.newId(), "a"), row(box.newId(), "b"));
        LocalDatabaseServer.LocalDatabase local = (LocalDatabaseServer.LocalDatabase) box.getDatabase();
        // copy writes a database for address 2 from the open local database and returns true only
        // when the target is fresh.
        assertTrue(BoxDefragment.copy(local, 2));
        // a target that already holds data is left alone
        assertFalse(BoxDefragment.copy(local, 2));
        // Address 0 is refused, as DB itself refuses it.
        assertFalse(BoxDefragment.copy(local, 0));
        db.close();

        DB copy = db(2);
        AutoBox copied = copy.open();
        assertEquals(2, copied.selectCount("from Row"));
        assertEquals("b", copied.get(Row.class, "Row", 2L).text);
        // Ids 1 and 2 were drawn before the copy, so the copied sequence continues at 3.
        assertEquals(3, copied.newId());
        copy.close();
    }

    @Test
    public void changedDefinitionIsRebuiltWithItsRows() {
        DB db = db(1);
        db.open().insert("Row", row(1, "a"), row(2, "b"));
        db.close();

        // Adding text(10) to the key makes the stored definition differ, so open() rebuilds Row.
        DB changed = db(1, "id", "text(10)");
        AutoBox box = changed.open();
        assertEquals(2, box.selectCount("from Row"));
        // Lookups now need both parts: (2, "b") finds the row, (2, "a") does not.
        assertEquals(2L, box.get("Row", 2L, "b").get("id"));
        assertNull(box.get("Row", 2L, "a"));
        // A length of 0 holds whether db1.ibx.frag was emptied or removed.
        assertEquals(0, new File(folder.getRoot(), "db1.ibx.frag").length());
        changed.close();
    }

    @Test
    public void failedRebuildThrowsWithTheOpenedDatabase() {
        DB db = db(1);
        db.open().insert("Row", row(1, "longer than two"));
        db.close();

        // text(2) cannot hold the stored 15-character text, so the rebuild fails.
        DB changed = db(1, "id", "text(2)");
        Database opened = null;
        try {
            changed.open();
            fail();
        } catch (UpdateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Exception Stopping Update"));
            opened = e.database;
        }
        // A second open() does not throw and hands back the same database the exception carried.
        AutoBox box = changed.open();
        assertSame(opened, box.getDatabase());
        // the unfinished frag file is dropped and the table keeps its old key and rows
        assertEquals(0, new File(folder.getRoot(), "db1.ibx.frag").length());
        assertEquals("longer than two", box.get(Row.class, "Row", 1L).text);
        changed.close();
    }
}
