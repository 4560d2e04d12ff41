/*
 * Migrates stored data between a database and a staging copy on its own stream so that table
 * definitions can change. checkMetadata compares the configured table definitions with the stored
 * ones and creates any missing tables. For changed tables it calls backupTo to copy their rows
 * into a staging database at fragPath, then writeHeader to append a marker UUID. loadFromBackup
 * acts on a staging stream only when it ends in that marker: it clears and drops the matching
 * tables, recreates them from the staged definitions, copies the rows back and truncates the
 * stream. Row copies and deletes run in short sessions committed in batches of
 * BoxDefragment.CopyBatch.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.LocalServer.Replication.BoxDefragment;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.LocalServer.SwapType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class BackupHelper {

    /**
     * Copies the whole database into target only when the target stream is empty, then carries the
     * sequence counters over; returns true only when that copy ran, and false for a null or
     * non-empty target.
     */
    public static boolean backupIfEmpty(DatabaseInstance db, String target) {

        boolean done = false;

        if (target != null) {

            // 检测目标库是否存在，无有效数据
            IBStream ts = db.getConfig().CreateStream(target,
                    StreamAccess.Read);
            try {
                // Zero length means the target holds no data yet; the read handle is closed and
                // nulled first so the finally block skips it.
                if (ts.Length() <= 0) {
                    ts.Dispose();
                    ts = null;
                    Message.printMessage("Copy " + db.getName() + " TO " + target);
                    Transaction2 tr = db.openSession(Socket.Empty());
                    try {
                        // backupTo receives the full snapshot schema, so every table of db is
                        // created and filled in target.
                        backupTo(db, target, tr.getSnapshot());
                        DatabaseConfig config = new NoSwapConfig(db.getConfig());
                        DatabaseInstance ndb = new DatabaseInstance(
                                db.getId(), target, config, null);
                        try {
                            Transaction2 itr = ndb.openSession(Socket.Empty());
                            try {
                                short f = 0;
                                // Each counter index from 0 to PageTracker.MAX_COUNTER_INDEX
                                // inclusive is read from the source session with 0 as the second
                                // argument, and that value is passed to the target session's
                                // getSequence.
                                while (f <= PageTracker.MAX_COUNTER_INDEX) {
                                    final long sequence = tr.getSequence(f, 0);
                                    itr.getSequence(f, sequence);
                                    f++;
                                }

                                itr.commit((Action) null).Assert();
                            } finally {
                                itr.dispose();
                            }

                        } finally {
                            ndb.dispose();
                        }

                    } finally {
                        tr.dispose();
                    }
                    done = true;
                }
            } finally {
                if (ts != null) {
                    ts.Dispose();
                }
            }
        }
        return done;
    }

    // Fix Metadata To Table Metadata
    public static String checkMetadata(DatabaseInstance db) {

        // Returns null on success, or the message of an exception raised while staging changed
        // tables; exceptions from creating missing tables or from their commit propagate.
        String errorMessage = null;
        Message.printMessage("CheckingMetadata " + db.getName());
        String target = fragPath(db.getName());
        // recover 
        if (db.getConfig().ExistsStream(target)) {
            // A staging stream left from an earlier run is applied before comparing, so a
            // migration whose header was written is completed first; one without a valid header is
            // only truncated.
            loadFromBackup(db, target);
        }

        // fmeta is the configured schema; the session snapshot below holds the stored one.
        TableSchemaMap fmeta = (TableSchemaMap) db.getConfig().Metadata();

        TableSchemaMap ometa = new TableSchemaMap();

        Transaction2 tr = db.openSession(Socket.Empty());
        try {
            TableSchemaMap dmeta = tr.getSnapshot();

            // Changed tables are not altered in place: they go into ometa with the configured
            // definition and are rebuilt through staging below, while setTableDef here only
            // creates tables that do not exist yet.
            for (Map.Entry<String, TableDef> dd : fmeta) {
                if (dmeta.containsKey(dd.getKey())) {
                    if (!dmeta.getRequired(dd.getKey()).matches(dd.getValue())) {
                        ometa.addTable(dd.getValue());
                    }
                } else {
                    Message.printMessage("Creating Table " + db.getName() + "." + dd.getValue().name);
                    tr.setTableDef(dd.getKey(), dd.getValue());
                }
            }
            tr.commit((Action) null).Assert();

        } finally {
            tr.dispose();
        }

        // If backupTo or writeHeader fails, the stream does not end in the marker, so the
        // loadFromBackup call that follows truncates the partial staging data instead of applying
        // it.
        if (ometa.size() > 0) {
            try {
                backupTo(db, target, ometa);
                // The marker is appended only after every changed table has been copied, which
                // marks the staging stream as complete.
                writeHeader(db.getConfig(), target, HEADER_ID);
            } catch (final Exception e) {
                errorMessage = "Exception Stopping Update " + e.getMessage();
                Message.printMessage(errorMessage);
            }
            loadFromBackup(db, target);
        }

        return errorMessage;
    }

    /**
     * Size in bytes of the trailing marker, which is one UUID.
     */
    private static final int HEADER_LENGTH = 16;
    /**
     * Value that loadFromBackup expects in the last HEADER_LENGTH bytes of a staging stream.
     */
    private static final UUID HEADER_ID = UUID
            .fromString("D89A18F6-9A64-42A4-BB95-3C87CDEBF761");

    /**
     * Applies a staging stream to db only if it ends with HEADER_ID; a stream that is too short or
     * ends in anything else is truncated to zero and nothing else happens.
     */
    public static void loadFromBackup(DatabaseInstance db,
            final String target) {

        DatabaseConfig config = new NoSwapConfig(db.getConfig());
        final IBStream ts = config.CreateStream(target,
                StreamAccess.ReadWrite);
        try {
            // A stream of 16 bytes or fewer gives a headerPos of 0 or below and counts as empty.
            final long headerPos = ts.Length() - HEADER_LENGTH;
            if (headerPos <= 0) {
                ts.SetLength(0);
                return;
            }
            byte[] b = new byte[HEADER_LENGTH];

            ts.Read(headerPos, b, 0, b.length);

            FixedStream js = new FixedStream(b);

            UUID uid = js.readUUID();

            if (!HEADER_ID.equals(uid)) {
                ts.SetLength(0);// remove invalid stream
                return;
            }
        } finally {
            // The handle is closed before the staging database is opened over the same stream.
            ts.Dispose();
        }

        Message.printMessage("Load " + target + " To " + db
                .getName());
        DatabaseInstance ndb = new DatabaseInstance(db.getId(), target,
                config, null);
        try {
            TableSchemaMap tmeta;

            Transaction2 tr = ndb.openSession(Socket.Empty());
            try {

                // delete table
                tmeta = tr.getSnapshot();
                // Each staged table that already exists in db has its rows deleted and is then
                // dropped, so the staged definition can be set afresh.
                for (TableDef td : tmeta.values()) {
                    Transaction2 otr = db
                            .openSession(Socket.Empty());
                    final boolean exist;
                    try {
                        // A separate short session is used only to read the current schema; a null
                        // schema counts as the table not existing.
                        exist = otr.getSchema() != null && otr.getSchema().find(td.name).present;
                    } finally {
                        otr.dispose();
                    }
                    if (exist) {
                        otr = null;

                        // clear records
                        Message.printMessage("Deleting Records " + db.getName() + "." + td.name);

                        long s = 0;
                        // Rows are read from the staging copy as maps and deleted from db by those
                        // values in batched sessions; a failed commit is only reported, and the
                        // loop goes on with a new session.
                        for (HashMap map : CursorIterable.of(tr.scanTable(
                                HashMap.class, td.name, true))) {
                            if (otr == null) {
                                otr = db.openSession(Socket.Empty());
                            }
                            otr.delete(td.name, map);
                            // ++s % CopyBatch == 1 commits after the first row and then after
                            // every further CopyBatch rows; with a batch of 3 that is after rows
                            // 1, 4 and 7.
                            if (++s % BoxDefragment.CopyBatch == 1) {
                                if (otr.commit((Action) null) != CommitResult.OK) {
                                    Message.printMessage("Delete Ignore " + td.name);
                                }
                                otr = null;
                            }
                        }
                        // Commits the rows left after the last batch boundary.
                        if (otr != null && otr.commit((Action) null) != CommitResult.OK) {
                            Message.printMessage("Delete Ignore " + td.name);
                        }

                        Message.printMessage("Deleting Table " + db.getName() + "." + td.name);
                        Transaction2 itr = db
                                .openSession(Socket.Empty());
                        itr.dropTable(td.name);
                        itr.commit((Action) null).Assert();
                    }
                }

                // create table
                Transaction2 itr = db.openSession(Socket.Empty());
                // All staged tables, including ones db did not have, are created in one session
                // with the staged definitions.
                for (TableDef td : tmeta.values()) {
                    Message.printMessage("Creating Table " + db.getName() + "." + td.name);
                    itr.setTableDef(td.name, td);
                }
                itr.commit((Action) null).Assert();

            } finally {
                tr.dispose();
            }
            // A fresh session on the staging database reads the rows back into db once the tables
            // exist.
            tr = ndb.openSession(Socket.Empty());
            try {
                for (TableDef td : tmeta.values()) {
                    copyTable(tr, db, td.name, td.name);
                }
            } finally {
                tr.dispose();
            }

        } finally {
            ndb.dispose();
        }

        // Truncating the staging stream after a full load stops the next checkMetadata from
        // applying it again.
        final IBStream ts2 = config.CreateStream(target,
                StreamAccess.ReadWrite);
        ts2.SetLength(0);
        ts2.Dispose();
    }

    /**
     * Copies every row of sourceTable, read through tr in BoxDefragment.TableCopyOrder, into
     * targetTable of db and returns the number of rows copied.
     */
    public static long copyTable(Transaction2 tr, DatabaseInstance db,
            final String sourceTable,
            final String targetTable) {

        Transaction2 itr = null;
        Message.printMessage("Copying " + tr.database.getName() + "." + sourceTable + " To " + db
                .getName() + "." + targetTable);
        long c = 0;
        try {
            for (BEntity box : CursorIterable.of(tr.scanTable(
                    BEntity.class, sourceTable, BoxDefragment.TableCopyOrder))) {
                if (itr == null) {
                    itr = db.openSession(Socket.Empty());
                }

                // Rows whose Value is null are inserted as a decoded map; all others are inserted
                // as raw bytes of length box.Length.
                if (box.Value == null) {
                    itr.insert(targetTable, box.select(HashMap.class), 0);
                } else {
                    itr.insert(targetTable, box.Value, box.Length);
                }

                // Commits happen at counts 1, CopyBatch+1, 2*CopyBatch+1 and so on; the next row
                // then opens a new session.
                if (++c % BoxDefragment.CopyBatch == 1) {
                    itr.commit((Action) null).Assert();
                    itr = null;
                }
            }
        } catch (RuntimeException e) {
            // The open batch is disposed without a commit before the exception is rethrown.
            if (itr != null) {
                itr.dispose();
            }
            throw e;
        }
        // Rows after the last boundary are committed here; if an exception occurs, batches already
        // committed stay in db.
        if (itr != null) {
            itr.commit((Action) null).Assert();
        }

        Message.printMessage("Copied " + db.getName() + "." + targetTable + ", Totals " + c);
        return c;
    }

    /**
     * Opens db's counterpart at target with ometa as its metadata and copies every table listed in
     * ometa from db into it.
     */
    public static void backupTo(DatabaseInstance db, String target,
            TableSchemaMap ometa) {
        Message.printMessage("Backup " + db.getName() + " To " + target);

        NoSwapConfig config = new NoSwapConfig(db.getConfig());
        config.Metadata(ometa);

        DatabaseInstance ndb = new DatabaseInstance(db.getId(), target,
                config, null);
        try {
            // Running checkMetadata on the new instance creates the ometa tables in target; it
            // also checks for a staging stream at fragPath(target).
            checkMetadata(ndb);
            final Transaction2 tr = db.openSession(Socket.Empty());
            try {
                for (TableDef td : ometa.values()) {
                    copyTable(tr, ndb, td.name, td.name);
                }
            } finally {
                tr.dispose();
            }
        } finally {
            ndb.dispose();
        }
    }

    /**
     * Appends the 16-byte form of id to the end of target's stream and flushes it; for example, a
     * 4096-byte stream grows to 4112 bytes with the id in bytes 4096 to 4111, which is where
     * loadFromBackup reads it.
     */
    public static void writeHeader(DatabaseConfig config, String target,
            UUID id) {
        final IBStream ts = config.CreateStream(target,
                StreamAccess.ReadWrite);
        try {
            byte[] b = new byte[HEADER_LENGTH];
            final FixedStream js = new FixedStream(b);
            js.writeUUID(id);
            // Guards the trailer size that loadFromBackup relies on; a mismatch throws through
            // Errors.failEmpty.
            if (js.toArray().length != HEADER_LENGTH) {
                Errors.failEmpty();
            }
            long len = ts.Length();
            ts.SetLength(len + js.toArray().length);
            ts.Write(len, js.toArray(), 0, js.toArray().length);
            ts.Flush();
        } finally {
            ts.Dispose();
        }
    }

    /**
     * Gives the staging stream name for a database: "orders" gives "orders.frag".
     */
    public static String fragPath(String target) {
        return target + ".frag";
    }

    /**
     * Configuration wrapper that keeps the wrapped config's cache length, file increment size,
     * creator name and streams, but reports SwapType.None.
     */
    static final class NoSwapConfig extends DatabaseConfig {

        public NoSwapConfig(DatabaseConfig config) {
            this.target = config;
            this.CacheLength = config.CacheLength;
            this.FileIncSize = config.FileIncSize;
        }

        /**
         * The wrapped configuration that both stream methods and the creator name delegate to.
         */
        DatabaseConfig target;

        @Override
        public SwapType GetSwapType() {
            return SwapType.None;
        }

        @Override
        public String GetDataBaseCreater() {
            return this.target.GetDataBaseCreater();
        }

        @Override
        public IBStream CreateStream(String name, StreamAccess access) {
            return this.target.CreateStream(name, access);
        }

        @Override
        public boolean ExistsStream(String name) {
            return this.target.ExistsStream(name);
        }

    }
}
