/*
 * Tests static helpers around DB: object serialization to and from MemoryStream, ByteTool array
 * conversion, file deletion through BoxSystem.DBDebug, map building with TypeConvert, Local used
 * as a map, and the compiled version string. Only deleteDbFilesRemovesTheDatabase touches disk.
 */
package zalsaTix;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.Local;
import zalsaTix.LocalServer.MemoryStream;

/** J11: the helpers around DB. */
public class HelpersTest {

    public static class Item {
        public long id;
        public String name;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void objectRoundTripAndText() {
        Item i = new Item();
        i.id = 7;
        i.name = "seven";
        // DB.from turns the object into a MemoryStream and DB.to rebuilds an Item from it; null
        // passes through both as null.
        MemoryStream ms = DB.from(i);
        Item back = DB.to(Item.class, ms);
        assertEquals(7, back.id);
        assertEquals("seven", back.name);
        // equal bytes hash alike; null and other types are simply unequal
        assertEquals(ms, DB.from(i));
        assertEquals(ms.hashCode(), DB.from(i).hashCode());
        assertFalse(ms.equals(null));
        assertNull(DB.from(null));
        assertNull(DB.to(Item.class, null));
        String text = DB.toString(i);
        assertTrue(text, text.contains("seven"));

        // Converting there and back must keep each value and its type: Integer, String and Long.
        Object[] values = ByteTool.ArrayConvert(ByteTool.ArrayConvert(new Object[] { 1, "a", 2L }));
        assertArrayEquals(new Object[] { 1, "a", 2L }, values);
    }

    @Test
    public void deleteDbFilesRemovesTheDatabase() {
        // This root ends with a separator, unlike the other tests, and DB opens with it all the
        // same.
        String root = folder.getRoot().getPath() + File.separator;
        DB db = new DB(3, root);
        db.getConfig().ensureTable(Item.class, "Item", "id");
        db.open();
        db.close();
        assertTrue(new File(root, "db3.ibx").exists());
        // DeleteDBFiles returns true and removes db3.ibx along with its .swp file.
        assertTrue(BoxSystem.DBDebug.DeleteDBFiles(root, 3));
        assertFalse(new File(root, "db3.ibx").exists());
        assertFalse(new File(root, "db3.ibx.swp").exists());
    }

    @Test
    public void typeConvertAndLocal() {
        // map takes alternating keys and values, giving two entries here.
        HashMap<String, Object> map = BoxSystem.TypeConvert.map("id", 5L, "name", "x");
        assertEquals(5L, map.get("id"));
        assertEquals(2, map.size());

        Local local = new Local(map);
        // a Local built by hand has no entity: it compares and hashes by its entries
        assertEquals(local, map);
        assertEquals(map.hashCode(), local.hashCode());
        // select copies entries onto Item fields; the Long 5 fills the long id.
        Item item = local.select(Item.class);
        assertEquals(5, item.id);
        assertEquals("x", item.name);

        // After Readonly, put throws with Readonly in its message.
        local.Readonly();
        try {
            local.put("name", "y");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Readonly"));
        }
    }

    @Test
    public void compiledVersion() {
        String v = zalsaTixVersion.CompiledVersion();
        assertTrue(v, v.startsWith("EmptyMarker  -1  -600  -55"));
    }
}
