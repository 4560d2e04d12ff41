/*
 * Opens file databases in a temporary folder at a given address and checks three rules: rows
 * persist across close and reopen, a second DB on files already open is refused, and address 0 is
 * refused. Address n maps to the file dbn.ibx in the root.
 */
package zalsaTix;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.DB;

/** J1: a file database opens, takes rows, closes and opens again with the rows. */
public class FileDatabaseTest {

    public static class Item {
        public long id;
        public String name;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DB db(long address) {
        DB db = new DB(address, folder.getRoot().getPath());
        db.getConfig().ensureTable(Item.class, "Item", "id");
        return db;
    }

    private static Item item(long id, String name) {
        Item i = new Item();
        i.id = id;
        i.name = name;
        return i;
    }

    @Test
    public void rowsStayAfterCloseAndReopen() {
        DB db = db(1);
        AutoBox box = db.open();
        assertTrue(box.insert("Item", item(1, "one")));
        assertTrue(box.insert("Item", item(2, "two")));
        assertFalse(db.isClosed());
        db.close();
        assertTrue(db.isClosed());
        // Nonzero length shows the rows reached db1.ibx on disk.
        assertTrue(new File(folder.getRoot(), "db1.ibx").length() > 0);

        DB again = db(1);
        AutoBox reopened = again.open();
        assertEquals(2, reopened.selectCount("from Item"));
        assertEquals("two", reopened.get(Item.class, "Item", 2L).name);
        again.close();
    }

    @Test
    public void secondDbOnTheSameFilesIsRefused() {
        DB first = db(2);
        first.open();
        try {
            // A new DB object on address 2 must fail while first holds the files.
            db(2).open();
            fail("the files are locked by the first DB");
        } catch (RuntimeException expected) {
        } finally {
            first.close();
        }
        // once the first is closed the files open again
        DB second = db(2);
        // Opening again shows close() released the files.
        second.open();
        second.close();
    }

    @Test
    public void addressZeroIsRefused() {
        try {
            db(0).open();
            fail();
        } catch (RuntimeException e) {
            // Only the message text is checked, not the exception type.
            assertTrue(e.getMessage().contains("Address==0"));
        }
    }
}
