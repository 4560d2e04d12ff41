/*
 * Checks Box transactions on an Account table that has a unique owner index. @Before opens the DB
 * and commits ann (10) and bob (20) through the AutoBox. @After closes the DB. Each test works in
 * one or two Boxes from cube(), which hold their changes until commit() and drop them on close().
 * The tests cover results OK, Conflict and Duplicate, a commit event, a write-locked read that
 * makes a later commit conflict, and a second commit on the same Box being refused.
 */
package zalsaTix;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.Binder;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitEvent;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.E.CommitException;

/** J5: Box transactions, conflicts and commit results. */
public class TransactionTest {

    public static class Account {
        public long id;
        public String owner;
        public int balance;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DB db;
    private AutoBox auto;

    @Before
    public void open() {
        db = new DB(1, folder.getRoot().getPath());
        db.getConfig().ensureTable(Account.class, "Account", "id")
                .ensureIndex(Account.class, "Account", true, "owner(16)");
        auto = db.open();
        auto.insert("Account", account(1, "ann", 10), account(2, "bob", 20));
    }

    @After
    public void close() {
        db.close();
    }

    private static Account account(long id, String owner, int balance) {
        Account a = new Account();
        a.id = id;
        a.owner = owner;
        a.balance = balance;
        return a;
    }

    @Test
    public void binderWorkIsCommittedWithItsEvent() {
        // A one-element array lets the anonymous CommitEvent set the flag while the variable stays
        // final.
        final boolean[] ran = { false };
        Box box = db.open().cube();
        Binder accounts = box.bind("Account");
        assertTrue(accounts.insert(account(3, "cy", 30)).has());
        assertTrue(box.d("Account").replace(account(4, "di", 40)).has());
        Account a = box.bind("Account", 1L).select(Account.class);
        a.balance = 15;
        assertTrue(accounts.update(a).has());
        assertTrue(box.bind("Account", 2L).delete().has());
        // Deleting id 9, which does not exist, reports has() false without failing the Box.
        assertFalse(box.bind("Account", 9L).delete().has());
        CommitResult result = box.commit(new CommitEvent() {
            public void onCommit() {
                ran[0] = true;
            }
        });
        box.close();
        assertEquals(CommitResult.OK, result);
        assertTrue(ran[0]);
        assertEquals(15, auto.get(Account.class, "Account", 1L).balance);
        assertNull(auto.get(Account.class, "Account", 2L));
        // 2 seeded rows + 3 + 4 − 2 leaves 3 rows.
        assertEquals(3, auto.selectCount("from Account"));
    }

    @Test
    public void closingWithoutCommitLeavesNoChange() {
        Box box = auto.cube();
        box.bind("Account").insert(account(3, "cy", 30));
        box.bind("Account", 1L).delete();
        // The Box sees its own uncommitted insert; nothing outside it does until commit.
        assertEquals("cy", box.bind("Account", 3L).select(Account.class).owner);
        box.close();
        assertNull(auto.get(Account.class, "Account", 3L));
        assertNotNull(auto.get(Account.class, "Account", 1L));
    }

    @Test
    public void laterCommitOfTheSameRowConflicts() {
        Box first = auto.cube();
        Box second = auto.cube();
        first.bind("Account").update(account(1, "ann", 11));
        second.bind("Account").update(account(1, "ann", 12));
        // The first commit to change row 1 wins; the second Box's change of the same row gets
        // Conflict.
        assertEquals(CommitResult.OK, first.commit());
        CommitResult result = second.commit();
        assertEquals(CommitResult.Conflict, result);
        assertEquals("E-Conflict", result.getErrorMsg(second));
        // Assert(null) returns false for a failed result; Assert() with no argument throws a
        // CommitException whose message is " Conflict".
        assertFalse(result.Assert(null));
        try {
            result.Assert();
            fail();
        } catch (CommitException e) {
            assertEquals(" Conflict", e.getMessage());
        }
        first.close();
        second.close();
        assertEquals(11, auto.get(Account.class, "Account", 1L).balance);
    }

    @Test
    public void otherRowsDoNotConflict() {
        Box first = auto.cube();
        Box second = auto.cube();
        first.bind("Account").update(account(1, "ann", 11));
        second.bind("Account").insert(account(5, "ed", 50));
        assertEquals(CommitResult.OK, first.commit());
        assertEquals(CommitResult.OK, second.commit());
        first.close();
        second.close();
    }

    @Test
    public void writeLockedReadConflictsWithAChangeOfThatRow() {
        Box locked = auto.cube();
        Box plain = auto.cube();
        // Passing true makes this read write-locked, so a later change of row 1 by anyone else
        // makes this Box's commit conflict.
        locked.bind("Account", 1L).select(Account.class, true);
        plain.bind("Account", 2L).select(Account.class);
        locked.bind("Account").insert(account(6, "fi", 60));
        plain.bind("Account").insert(account(7, "gu", 70));
        assertTrue(auto.update("Account", account(1, "ann", 99)));
        assertTrue(auto.update("Account", account(2, "bob", 99)));
        assertEquals(CommitResult.Conflict, locked.commit());
        // The plain read of row 2 does not lock it, so the AutoBox update of row 2 does not block
        // this commit.
        assertEquals(CommitResult.OK, plain.commit());
        locked.close();
        plain.close();
    }

    @Test
    public void uniqueIndexClashFailsTheCommit() {
        Box box = auto.cube();
        box.bind("Account").insert(account(3, "ann", 30));
        CommitResult result = box.commit();
        assertEquals(CommitResult.Duplicate, result);
        // The message names the unique index and the clashing value.
        assertEquals("Account@owner: ann", result.getErrorMsg(box));
        box.close();
        assertNull(auto.get(Account.class, "Account", 3L));
    }

    @Test
    public void commitAfterCommitIsRefused() {
        Box box = auto.cube();
        box.bind("Account").insert(account(3, "cy", 30));
        assertEquals(CommitResult.OK, box.commit());
        try {
            // A Box commits once; a second commit() throws instead of returning a result.
            box.commit();
            fail();
        } catch (RuntimeException e) {
            assertEquals("DB:Rollback or Commit is Called", e.getMessage());
        }
        box.close();
    }
}
