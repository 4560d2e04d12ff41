/*
 * Checks what an open database reports about itself through getSchemata and getStatus. The test
 * declares one table with a key and a unique string index, then runs two counted queries so the
 * report has query plans to list. It reads the table's index list, the columns of the name index,
 * and the split between queries answered by an index alone and queries that still filter rows.
 * Last, it watches BoxCount rise and fall as a Box from cube is opened and closed.
 */
package zalsaTix;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.Database;

/** J8: schema and status of an open database. */
public class SchemaTest {

    public static class Row {
        public long id;
        public String name;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    @SuppressWarnings("unchecked")
    public void schemataAndStatus() {
        DB db = new DB(1, folder.getRoot().getPath());
        // The "(16)" suffix sets the indexed string column's length; the second argument true
        // makes the index unique.
        db.getConfig().ensureTable(Row.class, "Row", "id")
                .ensureIndex(Row.class, "Row", true, "name(16)");
        AutoBox box = db.open();
        // Both queries run before getSchemata is read, so they appear in its query lists.
        box.selectCount("from Row where name == ?", "a");
        box.selectCount("from Row where id > ? & name != ?", 0L, "a");
        Database database = box.getDatabase();

        HashMap<String, Object> schemata = database.getSchemata();
        Map<String, Object> row = (Map<String, Object>) schemata.get("Row");
        assertEquals("Row", row.get("TableName"));
        List<Map<String, Object>> indexes = (List<Map<String, Object>>) row.get("Indexes");
        // The key index comes first and the declared index second, so the two are read by position
        // below.
        assertEquals(2, indexes.size());
        assertEquals("Row@id", indexes.get(0).get("IndexName"));
        Map<String, Object> nameIndex = indexes.get(1);
        assertEquals("Row@name", nameIndex.get("IndexName"));
        assertEquals(true, nameIndex.get("IsUnique"));
        Map<String, Object> column = ((List<Map<String, Object>>) nameIndex.get("Columns")).get(0);
        assertEquals("name", column.get("Name"));
        assertEquals(String.class, column.get("Type"));

        // Each entry pairs a query text with the name of the index that served it.
        List<String[]> filtered = (List<String[]>) schemata.get("__NotFullIndexQL");
        List<String[]> full = (List<String[]>) schemata.get("__FullIndexQL");
        // a query answered by its index alone is "full"; one that still filters rows is not
        assertEquals(1, filtered.size());
        // The second query is served by the id index, but "name != ?" still has to be checked row
        // by row.
        assertEquals("from Row where id > ? & name != ?", filtered.get(0)[0]);
        assertEquals("Row@id", filtered.get(0)[1]);
        assertEquals(1, full.size());
        assertEquals("from Row where name == ?", full.get(0)[0]);
        assertEquals("Row@name", full.get(0)[1]);

        // The AutoBox from open() is not counted here; only the Box returned by cube() is.
        assertEquals(0, database.getStatus().BoxCount);
        Box open = box.cube();
        assertEquals(1, database.getStatus().BoxCount);
        open.close();
        assertEquals(0, database.getStatus().BoxCount);
        assertNull(database.getStatus().Shutdown);
        db.close();
    }
}
