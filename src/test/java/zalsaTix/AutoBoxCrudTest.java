/*
 * Exercises AutoBox create, read, update and delete on a fresh file database per test: a class
 * table keyed by id, a class table with a two-part key, and a table defined by an example map.
 * open() declares every table before opening and close() shuts the DB after each test. Return
 * values are checked as well as contents: insert on an existing key and update or delete on a
 * missing key give false rather than throwing.
 */
package zalsaTix;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.Local;

/** J3: AutoBox insert, update, replace, delete and get, with single and compound keys. */
public class AutoBoxCrudTest {

    public static class Item {
        public long id;
        public String name;
        public int qty;
    }

    public static class Pair {
        public int a;
        public String b;
        public int v;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DB db;
    private AutoBox box;

    @Before
    public void open() {
        db = new DB(1, folder.getRoot().getPath());
        db.getConfig().ensureTable(Item.class, "Item", "id");
        // The number in b(10) caps the key column's length; a and b together form the compound key
        // used in compoundKey().
        db.getConfig().ensureTable(Pair.class, "Pair", "a", "b(10)");
        // The map defines Note by example: both values are strings, and code(8) is the key.
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("code", "");
        row.put("note", "");
        db.getConfig().ensureTable("Note", row, "code(8)");
        box = db.open();
    }

    @After
    public void close() {
        db.close();
    }

    private static Item item(long id, String name, int qty) {
        Item i = new Item();
        i.id = id;
        i.name = name;
        i.qty = qty;
        return i;
    }

    @Test
    public void classTableCrud() {
        assertTrue(box.insert("Item", item(1, "a", 1), item(2, "b", 2)));
        // 2L is passed as a Long to match the long id column.
        assertEquals("b", box.get(Item.class, "Item", 2L).name);

        Item changed = item(1, "a2", 10);
        // This form takes the key from the object's id; the next update passes 2L separately.
        assertTrue(box.update("Item", changed));
        assertEquals(10, box.selectKey(Item.class, "Item", 1L).qty);
        assertTrue(box.update("Item", 2L, item(2, "b2", 20)));
        assertEquals("b2", box.get(Item.class, "Item", 2L).name);

        // replace inserts when the key is absent and overwrites when present, so both calls return
        // true and qty ends at 30.
        assertTrue(box.replace("Item", item(3, "c", 3)));
        assertTrue(box.replace("Item", item(3, "c2", 30)));
        assertEquals(30, box.get(Item.class, "Item", 3L).qty);

        assertTrue(box.delete("Item", 3L));
        assertNull(box.get(Item.class, "Item", 3L));
        // Rows 1 and 2 remain after deleting 3.
        assertEquals(2, box.selectCount("from Item"));

        // Without a class, get returns a Local whose columns are read by name.
        Local local = box.get("Item", 1L);
        assertEquals("a2", local.get("name"));
    }

    @Test
    public void compoundKey() {
        Pair p = new Pair();
        p.a = 1;
        p.b = "x";
        p.v = 5;
        assertTrue(box.insert("Pair", p));
        // Key parts go in declared order, a then b; (1, "y") matches nothing.
        assertEquals(5, box.get(Pair.class, "Pair", 1, "x").v);
        assertNull(box.get(Pair.class, "Pair", 1, "y"));

        p.v = 7;
        // A compound key is passed to update as an Object[].
        assertTrue(box.update("Pair", new Object[] { 1, "x" }, p));
        assertEquals(7, box.selectKey("Pair", 1, "x").get("v"));
        assertTrue(box.delete("Pair", 1, "x"));
        assertNull(box.get("Pair", 1, "x"));
    }

    @Test
    public void mapTable() {
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("code", "k1");
        row.put("note", "hello");
        assertTrue(box.insert("Note", row));
        Local got = box.get("Note", "k1");
        assertEquals("hello", got.get("note"));
        assertEquals("hello", got.select(HashMap.class).get("note"));

        // a stored class that this classpath cannot load is an error, not some other class
        row.put("code", "k2");
        // The proxy class is defined in a loader with no URLs and no parent, so it cannot be found
        // by name when the row is decoded.
        row.put("kind", Proxy.newProxyInstance(new URLClassLoader(new URL[0], null),
                new Class<?>[] { Runnable.class }, (proxy, method, args) -> null).getClass());
        // Storing succeeds; the failure shows only when the row is read back.
        assertTrue(box.insert("Note", row));
        try {
            box.get("Note", "k2");
            fail();
        } catch (RuntimeException e) {
            // The cause is checked, so the lookup failure must be wrapped, not replaced.
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }

    @Test
    public void existingKeyOnInsertAndMissingKeyOnChangeGiveFalse() {
        assertTrue(box.insert("Item", item(1, "a", 1)));
        // The duplicate is refused and the first row's name is kept.
        assertFalse(box.insert("Item", item(1, "again", 2)));
        assertEquals("a", box.get(Item.class, "Item", 1L).name);

        // Id 9 was never inserted, so update and delete both report false.
        assertFalse(box.update("Item", item(9, "none", 0)));
        assertFalse(box.delete("Item", 9L));
        assertNull(box.get(Item.class, "Item", 9L));
        assertNull(box.get("Item", 9L));
    }
}
