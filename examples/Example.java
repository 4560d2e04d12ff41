/*
 * Shows a file database surviving a close and reopen. open builds a DB over the folder and runs
 * ensureTable for Member, keyed on id, before any box is taken. main inserts two members whose ids
 * come from newId, reads one back by key and runs one query with a bound parameter, then closes.
 * It then reopens the same folder through open, counts the rows and lists them by id to show the
 * inserts were kept.
 */
import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.DB;

import java.nio.file.Files;

/**
 * Opens a file database in a temporary folder, declares a table, inserts two rows, reads one by
 * key, runs one query, closes, opens again and prints what it finds.
 */
public class Example {

    public static class Member {
        public long id;
        public String name;
        public int age;
    }

    static DB open(String folder) {
        DB db = new DB(1, folder);
        db.getConfig().ensureTable(Member.class, "Member", "id");
        return db;
    }

    public static void main(String[] args) throws Exception {
        String folder = Files.createTempDirectory("example").toString();

        DB db = open(folder);
        AutoBox box = db.open();
        for (int i = 1; i <= 2; i++) {
            Member m = new Member();
            m.id = box.newId();
            m.name = "member" + i;
            m.age = 20 + i;
            box.insert("Member", m);
        }
        System.out.println("by key 1: " + box.get(Member.class, "Member", 1L).name);
        for (Member m : box.select(Member.class, "from Member where age > ?", 21)) {
            System.out.println("age over 21: " + m.name);
        }
        db.close();

        db = open(folder);
        box = db.open();
        System.out.println("after reopen, " + box.selectCount("from Member") + " rows:");
        for (Member m : box.select(Member.class, "from Member order by id")) {
            System.out.println("  " + m.id + " " + m.name + " " + m.age);
        }
        db.close();
    }
}
