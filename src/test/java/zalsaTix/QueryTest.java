/*
 * Checks the query language against one database shared by the whole class: Row with a second
 * index on age, and Pair with a compound index on a and b. The ids and pairs helpers print matched
 * ids in result order, so each assertion fixes both the set and the order. Later tests cover
 * precedence, range bounds, limits, the planner's index choice, flags, user functions, errors, and
 * a direct TreeCursor range.
 */
package zalsaTix;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.IFunction;
import zalsaTix.LocalServer.Local;
import zalsaTix.LocalServer.LocalBox;
import zalsaTix.bytecodes.CursorIterable;
import zalsaTix.bytecodes.DataPage;
import zalsaTix.bytecodes.PageAddress;
import zalsaTix.bytecodes.PageAllocator;
import zalsaTix.bytecodes.TreeAccessor;
import zalsaTix.bytecodes.TreeCursor;

/** J4: the query language on AutoBox and Box. */
public class QueryTest {

    public static class Row {
        public long id;
        public String name;
        public int age;
    }

    public static class Pair {
        public long id;
        public int a;
        public int b;
    }

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every test, so the tests only read rows.
     */
    static DB db;
    static AutoBox box;

    // ids 1..6, names n1 n2 n0 n1 n2 n0, ages 10..60
    @BeforeClass
    public static void open() {
        db = new DB(1, folder.getRoot().getPath());
        // The calls chain on the returned config; Row@age is the index the planner test expects.
        db.getConfig().ensureTable(Row.class, "Row", "id")
                .ensureIndex(Row.class, "Row", "age")
                .ensureTable(Pair.class, "Pair", "id")
                .ensureIndex(Pair.class, "Pair", "a", "b");
        box = db.open();
        for (int i = 1; i <= 6; i++) {
            Row r = new Row();
            r.id = i;
            r.name = "n" + (i % 3);
            r.age = i * 10;
            box.insert("Row", r);
        }
        // (a, b): 1 (1,1), 2 (1,9), 3 (2,1), 4 (2,9)
        for (int i = 1; i <= 4; i++) {
            Pair p = new Pair();
            p.id = i;
            // Integer division maps ids 1..4 to a = 1, 1, 2, 2.
            p.a = (i + 1) / 2;
            p.b = i % 2 == 1 ? 1 : 9;
            box.insert("Pair", p);
        }
    }

    private static String pairs(String ql, Object... args) {
        List<Long> ids = new ArrayList<Long>();
        for (Pair p : box.select(Pair.class, ql, args)) {
            ids.add(p.id);
        }
        return ids.toString();
    }

    @AfterClass
    public static void close() {
        db.close();
    }

    private static String ids(String ql, Object... args) {
        List<Long> ids = new ArrayList<Long>();
        for (Row r : box.select(Row.class, ql, args)) {
            ids.add(r.id);
        }
        return ids.toString();
    }

    @Test
    public void whereOrderLimit() {
        // age > 10 drops id 1 and name != n0 drops 3 and 6, leaving 2 (n2), 4 (n1) and 5 (n2);
        // name desc puts n2 first and id breaks the tie: 2, 5, 4.
        assertEquals("[2, 5, 4]",
                ids("from Row where age > ? & name != ? order by name desc, id", 10, "n0"));
        assertEquals(3, box.selectCount("from Row where age >= ? & age < ?", 20, 50));
        // The Box from cube() is closed by try-with-resources and must count and select as AutoBox
        // does.
        try (Box b = box.cube()) {
            assertEquals(3, b.selectCount("from Row where age >= ? & age < ?", 20, 50));
            List<Long> ids = new ArrayList<Long>();
            for (Local l : b.select(Local.class, "from Row where id == ?", 4L)) {
                ids.add((Long) l.get("id"));
            }
            assertEquals("[4]", ids.toString());
        }
    }

    @Test
    public void operatorsBindLeftToRight() {
        // (id == 1 & age > 5 | id == 2) & age < 25
        assertEquals("[2, 1]", ids("from Row where id == ? & age > ? | id == ? & age < ?", 1L, 5, 2L, 25));
        // No age is below 5, so the trailing & empties the result.
        assertEquals("[]", ids("from Row where id == ? & age > ? | id == ? & age < ?", 1L, 5, 2L, 5));
        // Brackets regroup: id 1 & age > 5 holds, id 2 & age < 5 does not.
        assertEquals("[1]", ids("from Row where (id == ? & age > ?) | (id == ? & age < ?)", 1L, 5, 2L, 5));
        assertEquals("[6, 5, 4, 1]", ids("from Row where id == ? | age >= ?", 1L, 40));
    }

    @Test
    public void rangeBoundsOnAnIndex() {
        assertEquals("[5, 4, 3]", ids("from Row where age > ? & age <= ?", 20, 50));
        assertEquals("[4, 3, 2]", ids("from Row where age >= ? & age < ?", 20, 50));
        assertEquals("[3]", ids("from Row where age == ?", 30));
    }

    @Test
    public void rangeBoundsOnACompoundIndex() {
        // Only pair 4, (2,9), has a > 1 and b > 5.
        assertEquals("[4]", pairs("from Pair where a > ? & b > ?", 1, 5));
        assertEquals("[1]", pairs("from Pair where a < ? & b < ?", 2, 5));
        // a >= 1 keeps all four and b > 5 keeps 2 and 4, high end first.
        assertEquals("[4, 2]", pairs("from Pair where a >= ? & b > ?", 1, 5));
        assertEquals("[2]", pairs("from Pair where a == ? & b >= ?", 1, 9));
        // No integer a lies strictly between 1 and 2, so nothing matches whatever b is.
        assertEquals("[]", pairs("from Pair where a > ? & a < ? & b > ?", 1, 2, 0));
    }

    @Test
    public void orderAndLimit() {
        // without ORDER BY the index is walked from the high end
        assertEquals("[6, 5, 4, 3, 2, 1]", ids("from Row"));
        assertEquals("[1, 2, 3, 4, 5, 6]", ids("from Row order by id"));
        assertEquals("[6, 5, 4, 3, 2, 1]", ids("from Row order by age desc"));
        // limit 2, 2 skips two and takes two; with 1L, 2L it skips one and takes two.
        assertEquals("[3, 4]", ids("from Row order by id limit 2, 2"));
        assertEquals("[2, 3]", ids("from Row order by id limit ?, ?", 1L, 2L));
    }

    @Test
    public void planner() {
        try (Box b = box.cube()) {
            LocalBox lb = (LocalBox) b;
            // A condition on the unindexed name falls back to the primary Row@id, and order by id
            // keeps it too.
            assertEquals("Row@age", lb.getIndexName("from Row where age > ?"));
            assertEquals("Row@id", lb.getIndexName("from Row where name == ?"));
            assertEquals("Row@id", lb.getIndexName("from Row where id > ? order by id"));
            String expression = lb.getExpression("from Row where age > ?");
            assertTrue(expression, expression.contains("Row@age"));
        }
    }

    @Test
    public void flagsAndFunctions() {
        // These prefixes leave set and order unchanged here; together with limit 1, 2 they still
        // give ids 2 and 3.
        assertEquals("[6, 5, 4, 3, 2, 1]", ids("*from Row"));
        assertEquals("[6, 5, 4, 3, 2, 1]", ids("!from Row"));
        assertEquals("[2, 3]", ids("*!from Row order by id limit 1, 2"));
        // Receives the bracketed column's value in args; it keeps ages divisible by 20: 20, 40,
        // 60.
        IFunction everyOther = new IFunction() {
            public Object execute(int id, Object[] args) {
                return ((Integer) args[0]) % 20 == 0;
            }
        };
        assertEquals("[6, 4, 2]", ids("from Row where [age]", everyOther));
        // Ids 3, 4 and 5 lie between the bounds and only age 40 passes the function.
        assertEquals("[4]", ids("from Row where [age] & id > ? & id < ?", everyOther, 2L, 6L));
    }

    @Test
    public void errors() {
        for (String ql : new String[] { "from Row wher age", "from Row where (age > ?", "select * from Row" }) {
            try {
                box.select(ql, 1);
                fail(ql);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("#from <table>")
                        || e.getMessage().contains("UnexpectedExpressionFlow"));
            }
        }
        try {
            box.select("from Nothing");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("CannotFindTable Nothing"));
        }
    }

    @Test
    public void treeRangeStopsAtABoundEqualToAnInnerKey() {
        // Builds a tree outside any database, rooted at a page from allocatePage.
        PageAllocator<PageAddress> store = new PageAllocator<PageAddress>(PageAddress.class, null,
                PageAddress.SERIALIZER);
        DataPage<PageAddress> root = store.allocatePage();
        TreeAccessor<PageAddress> tree = new TreeAccessor<PageAddress>(store,
                PageAddress.of(root.pageId(), 0), PageAddress.COMPARATOR);
        for (long i = 1; i <= 1000; i++) {
            tree.insert(PageAddress.of(i, 1));
        }
        // 799 sits in an inner page: keys below it hang in its left child, keys above in the next
        TreeCursor.KeyBound<PageAddress> bound = new TreeCursor.KeyBound<PageAddress>();
        bound.comparer = PageAddress.COMPARATOR;
        bound.key = PageAddress.of(799, 1);
        List<Long> down = new ArrayList<Long>();
        // Bound first with false yields 202 keys ending at 799, that is 1000 - 799 + 1, so the
        // equal bound is kept and nothing below it leaks in.
        for (PageAddress p : CursorIterable.of(tree.getReader().openRange(bound, null, false))) {
            down.add(p.start);
        }
        assertEquals(202, down.size());
        assertEquals(799L, (long) down.get(201));
        List<Long> up = new ArrayList<Long>();
        // Bound second with true yields 1..799, the bound last.
        for (PageAddress p : CursorIterable.of(tree.getReader().openRange(null, bound, true))) {
            up.add(p.start);
        }
        assertEquals(799, up.size());
        assertEquals(799L, (long) up.get(798));
    }
}
