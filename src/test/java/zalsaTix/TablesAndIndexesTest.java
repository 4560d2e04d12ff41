/*
 * Checks how tables and indexes are declared on the config and the rules it enforces. Tables come
 * from a class with public fields or from a map of default values. Indexes can be plain, unique
 * with a string length, or update-increment. Each test builds its own DB with a separate number.
 * The config chain has to run before open(). Bad table names and update-increment fields that are
 * not long are rejected when declared; a duplicate unique value or a string too long for its
 * column is caught at insert or commit.
 */
package zalsaTix;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.Local;
import zalsaTix.LocalServer.LocalBox;

/** J2: tables and indexes declared on the config, column sizes and names. */
public class TablesAndIndexesTest {

    public static class Member {
        public long id;
        public String name;
        public int age;
        public long version;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Member member(long id, String name, int age) {
        Member m = new Member();
        m.id = id;
        m.name = name;
        m.age = age;
        return m;
    }

    @Test
    public void tablesAndIndexesFromClassAndMap() {
        DB db = new DB(1, folder.getRoot().getPath());
        DatabaseConfig config = db.minConfig();
        // 8 * 1024 * 1024 = 8388608 bytes, the cache length minConfig reports.
        assertEquals(8 * 1024 * 1024, config.CacheLength);
        db.getConfig().ensureTable(Member.class, "Member", "id")
                .ensureIndex(Member.class, "Member", true, "name(20)")
                .ensureIndex(Member.class, "Member", "age")
                .ensureUpdateIncrementIndex(Member.class, "Member", "version");
        // A map table takes its columns and value types from this map of defaults; the "(8)"
        // suffix follows the same name(length) form used in index specs.
        HashMap<String, Object> defaults = new HashMap<String, Object>();
        defaults.put("code", 0L);
        defaults.put("label", "none");
        defaults.put("version(8)", 0L);
        db.getConfig().ensureTable("Tag", defaults, "code");
        db.getConfig().ensureIndex("Tag", defaults, true, "label(12)");
        db.getConfig().ensureUpdateIncrementIndex("Tag", defaults, "version");
        AutoBox box = db.open();

        assertTrue(box.insert("Member", member(1, "ann", 30), member(2, "bob", 40)));
        try (Box b = box.cube()) {
            // getIndexName reports which index a query would use. This method is only on LocalBox,
            // so the Box has to be cast.
            assertEquals("Member@age", ((LocalBox) b).getIndexName("from Member where age == ?"));
            assertEquals("Member@name", ((LocalBox) b).getIndexName("from Member where name == ?"));
        }
        // The version field is filled in on insert even though member() never sets it.
        assertTrue(box.get(Member.class, "Member", 1L).version > 0);

        HashMap<String, Object> tag = new HashMap<String, Object>();
        tag.put("code", 1L);
        tag.put("label", "red");
        tag.put("version", 0L);
        assertTrue(box.insert("Tag", tag));
        // A map table row comes back as a Local and is read by column name.
        Local got = box.get("Tag", 1L);
        assertEquals("red", got.get("label"));
        assertTrue((Long) got.get("version") > 0);
        db.close();
    }

    @Test
    public void uniqueIndexRefusesASecondEqualValue() {
        DB db = new DB(2, folder.getRoot().getPath());
        db.getConfig().ensureTable(Member.class, "Member", "id")
                .ensureIndex(Member.class, "Member", true, "name(20)");
        AutoBox box = db.open();
        assertTrue(box.insert("Member", member(1, "ann", 1)));
        // The second "ann" breaks the unique name index, so insert returns false and row 2 is
        // never stored.
        assertFalse(box.insert("Member", member(2, "ann", 2)));
        assertNull(box.get("Member", 2L));
        db.close();
    }

    @Test
    public void stringLongerThanItsColumnIsRefused() {
        DB db = new DB(3, folder.getRoot().getPath());
        db.getConfig().ensureTable(Member.class, "Member", "id")
                .ensureIndex(Member.class, "Member", true, "name(4)");
        AutoBox box = db.open();
        // "abcd" is exactly 4 characters and fits name(4); "abcdef" has 6.
        assertTrue(box.insert("Member", member(1, "abcd", 1)));
        try (Box b = box.cube()) {
            // Inside a Box the over-long value is not refused at insert; the commit reports it as
            // IndexConstraint with an OverLimitedLength message.
            b.bind("Member").insert(member(2, "abcdef", 2));
            CommitResult r = b.commit();
            assertEquals(CommitResult.IndexConstraint, r);
            assertTrue(r.getErrorMsg(b), r.getErrorMsg(b).startsWith("OverLimitedLength"));
        }
        assertNull(box.get("Member", 2L));
        db.close();
    }

    @Test
    public void tableNamesAreLettersAndDigits() {
        DB db = new DB(4, folder.getRoot().getPath());
        // A hyphen, a space and an empty name each fail the letter-or-digit check.
        for (String bad : new String[] { "Mem-ber", "Mem ber", "" }) {
            try {
                db.getConfig().ensureTable(Member.class, bad, "id");
                fail(bad);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("IsLetterOrDigit"));
            }
        }
        try {
            // "M" plus 33 digits makes a 34-character name, which fails the table name length
            // check.
            db.getConfig().ensureTable(Member.class, "M123456789012345678901234567890123", "id");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("TableNameMaxLength"));
        }
    }

    @Test
    public void updateIncrementFieldMustBeALong() {
        DB db = new DB(5, folder.getRoot().getPath());
        db.getConfig().ensureTable(Member.class, "Member", "id");
        try {
            // age is an int, so it cannot hold an update-increment value.
            db.getConfig().ensureUpdateIncrementIndex(Member.class, "Member", "age");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("UpdateIncrementContract"));
        }
        // a column that a map table lacks has no type, so it is no long either
        HashMap<String, Object> defaults = new HashMap<String, Object>();
        defaults.put("code", 0L);
        db.getConfig().ensureTable("Tag", defaults, "code");
        try {
            db.getConfig().ensureUpdateIncrementIndex("Tag", defaults, "missing");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("UpdateIncrementContract"));
        }
    }
}
