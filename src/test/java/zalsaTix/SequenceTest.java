/*
 * Checks id sequences and update-increment fields. The db() helper declares the same table and
 * version index on every open, so the second open sees the state the first one wrote. One test
 * traces newId values across an AutoBox, a Box from cube() and a reopen. The other checks that
 * version takes consecutive positive values on insert and on update.
 */
package zalsaTix;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.DB;

/** J6: sequences, and fields under an update-increment index. */
public class SequenceTest {

    public static class Doc {
        public long id;
        public String text;
        public long version;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DB db() {
        DB db = new DB(1, folder.getRoot().getPath());
        db.getConfig().ensureTable(Doc.class, "Doc", "id")
                .ensureUpdateIncrementIndex(Doc.class, "Doc", "version");
        return db;
    }

    @Test
    public void idsRiseAcrossReopen() {
        DB db = db();
        AutoBox auto = db.open();
        assertEquals(1, auto.newId());
        assertEquals(2, auto.newId());
        // Counter 3 is separate from the default counter: newId(3) gives 1, then newId(3, 10) adds
        // 10 to give 11.
        assertEquals(1, auto.newId(3));
        assertEquals(11, auto.newId(3, 10));
        try (Box box = auto.cube()) {
            // The Box shares the default counter with the AutoBox, so it continues 1, 2 with 3;
            // newId(3, 1) gives 11 + 1 = 12.
            assertEquals(3, box.newId());
            assertEquals(12, box.newId(3, 1));
        }
        // the counters are written with the next commit
        Doc d = new Doc();
        d.id = auto.newId();
        assertEquals(4, d.id);
        auto.insert("Doc", d);
        db.close();

        // After reopening, every counter carries on from where it stopped: default 4 → 5, counter
        // 3 12 → 13, while counter 4 starts fresh at 1.
        db = db();
        auto = db.open();
        assertEquals(5, auto.newId());
        assertEquals(13, auto.newId(3, 1));
        assertEquals(1, auto.newId(4, 1));
        db.close();
    }

    @Test
    public void incrementFieldTakesTheNextValueOnInsertAndUpdate() {
        DB db = db();
        AutoBox auto = db.open();
        Doc d = new Doc();
        d.id = 1;
        d.text = "a";
        auto.insert("Doc", d);
        d.id = 2;
        auto.insert("Doc", d);
        long first = auto.get(Doc.class, "Doc", 1L).version;
        long second = auto.get(Doc.class, "Doc", 2L).version;
        assertTrue(first > 0);
        // The two inserts draw the next two values from the same increment, so they differ by
        // exactly 1.
        assertEquals(first + 1, second);

        Doc changed = auto.get(Doc.class, "Doc", 1L);
        changed.text = "b";
        auto.update("Doc", changed);
        // The update draws the next value again, one past the second insert's value.
        assertEquals(second + 1, auto.get(Doc.class, "Doc", 1L).version);
        assertEquals(2, auto.selectCount("from Doc where version > ?", 0L));
        db.close();
    }
}
