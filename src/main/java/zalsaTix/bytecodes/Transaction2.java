/*
 * Runs one write session over a database: rows are inserted, updated, deleted and read through
 * per-table Transaction objects that are created lazily and cached by full name, and each row
 * write also updates every index table of the row's TableDef. Each write method bumps an operation
 * counter that lets open query cursors detect later changes. Commit runs a CommitTask inside the
 * storage commit that rejects a stale schema snapshot, stamps sequence ids into pending records
 * and flushes each table. After commit or dispose the object cannot be committed again.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.FNoneObject;

import java.util.HashMap;

public final class Transaction2 implements Releasable {

    /**
     * Set before the storage commit starts, so a second commit raises RollbackOrCommit even if the
     * first one threw.
     */
    volatile boolean disposed = false;
    /**
     * Incremented by checkOpen, by each table committed in flushDirty and by each table reset in
     * markDirty; VersionedSource compares against it to detect changes made since a query started.
     */
    private volatile int opCount = 0;

    /**
     * Cleared by any exception in update, insert or delete; once cleared, commit skips the storage
     * commit.
     */
    private boolean conflictFree = true;
    /**
     * Records with an auto-increment field whose sequence slot must be patched at commit; null
     * until the first one is queued.
     */
    ObjectList<NamedBytes> pending = null;

    SafeMap<String, Transaction> tables = null;

    public DatabaseInstance database;
    public DataContext.Transaction transaction;
    private ClassRegistry registry;
    private final boolean persistent;
    private ReplicationPacket packet;
    private final boolean hasLog;

    public Transaction2(DatabaseInstance database, DataContext.Transaction transaction) {
        this.database = database;
        this.transaction = transaction;
        // The schema snapshot seen at construction; commit compares it by reference with the
        // current one to detect a stale schema.
        registry = database.getHistoryStore().getSnapshot();
        persistent = database.persistent;
        packet = transaction.newCommitSet();
        hasLog = database.getRecycler() != null;
    }

    public final boolean hasLog() {
        return this.hasLog;
    }

    public final ReplicationPacket getPacket() {
        return packet;
    }

    private boolean isStale() {
        return registry != database.getHistoryStore().getSnapshot();
    }

    @Override
    public void dispose() {
        disposed = true;
        // Assigns whatever Disposer.dispose returns, and the remaining fields are cleared so this
        // object holds no database, packet, schema or table cache afterwards.
        transaction = Disposer.dispose(transaction);
        database = null;
        packet = null;
        registry = null;
        tables = null;
    }

    public final ClassRegistry getSchema() {
        return registry;
    }

    public final TableSchemaMap getSnapshot() {
        return new TableSchemaMap(database.getHistoryStore().list(transaction));
    }

    public final void setTableDef(String tableName, TableDef tableDef) {
        database.getHistoryStore().commitName(transaction, tableName, tableDef);
        packet.archived = true;
    }

    public final void dropTable(String tableName) {
        database.getHistoryStore().removeName(transaction, tableName);
        packet.archived = true;
    }

    private void addPending(NamedBytes pend) {
        if (pending == null) {
            pending = new ObjectList<>();
        }
        pending.add(pend);
    }

    /**
     * One Transaction is cached per name. When the registry has no factory, null is returned and
     * nothing is cached, so a later call looks again.
     */
    public final Transaction getTable(String name) {
        // The map is created on first use, so a session that touches no table leaves tables null
        // and the flush and reset loops do nothing.
        if (this.tables == null) {
            this.tables = new SafeMap<>();
        }
        Transaction table = tables.get(name);
        if (table == null) {
            Function<DataContext.Transaction, Transaction> fun = registry.getFactory(name);
            if (fun == null) {
                return null;
            }
            table = fun.apply(this.transaction);
            tables.put(name, table);
        }
        return table;
    }

    /**
     * Commits each cached table that has pending work, so queries and reads see it; each such
     * commit bumps opCount, which makes cursors opened before it raise DataChanged on their next
     * hasNext.
     */
    private void flushDirty() {
        if (this.tables != null) {
            for (Transaction t : tables.values()) {
                if (t.hasPending()) {
                    ++this.opCount;
                    t.commit();
                }
            }
        }
    }

    /**
     * Resets every cached table, pending or not, bumping opCount once per table.
     */
    private void markDirty() {
        if (this.tables != null) {
            for (Transaction t : tables.values()) {
                ++this.opCount;
                t.reset();
            }
        }
    }

    public final CommitResult commit(Action beforeCommit) {
        // checkOpen raises NotMasterDb unless the database is persistent, and counts as an
        // operation.
        checkOpen();
        if (disposed) {
            Message.RollbackOrCommit.raise();
        }
        CommitResult result = CommitResult.OK;
        // A failed write earlier in the session skips the storage commit entirely.
        if (!conflictFree) {
            dispose();
            result = CommitResult.Conflict;
        } else {
            disposed = true;
            try {
                if (beforeCommit != null) {
                    // With a beforeCommit action, all cached tables are reset before the storage
                    // commit runs it.
                    markDirty();
                }
                return transaction.commitWithAction(packet, new CommitTask(), beforeCommit);
            } finally {
                // Whether commit succeeds or throws, the storage transaction is disposed and the
                // packet's records, values and buffer are cleared; the packet object itself
                // remains.
                transaction = Disposer.dispose(transaction);
                packet.records = null;
                packet.values = null;
                packet.buffer = null;
            }
        }
        return result;
    }

    public final CommitResult commit(ReplicationPacket set) {
        // This overload is for non-persistent databases only: a persistent one fails at once, the
        // reverse of the check in the other commit.
        if (persistent) {
            Errors.failEmpty();
        }
        if (disposed) {
            Message.RollbackOrCommit.raise();
        }
        disposed = true;
        try {
            return transaction.commit(set);
        } finally {
            transaction = Disposer.dispose(transaction);
        }
    }

    public final <V> Enumerable2<V> query(ExpressionFactory.Node target, long limit, boolean writeLock) {
        // Pending table work is committed first so the query sees this session's writes; the
        // result is wrapped to capture the current opCount.
        flushDirty();
        Enumerable2 source = CursorFactory.open(this, target, limit, writeLock);
        return new VersionedSource<>(this, source);
    }

    public final <K, T> T read(Class<T> type, String tableName, boolean writeLock, K key) {
        Optional def = this.registry.find(tableName);
        if (def.present) {
            flushDirty();
            Transaction table = getTable((((TableDef) def.value).prepare().fullName));
            RecordHandle record = table.findRow(key);
            if (record != null) {
                // The table Transaction decides whether bytes are read or the value is built from
                // the key.
                return record.read(type, table, writeLock);
            } else {
                return null;
            }
        } else {
            return Message.TableNotFound.raise(new Object[]{tableName});
        }
    }

    private void checkOpen() {
        if (!persistent) {
            Message.NotMasterDb.raise();
        }
        ++opCount;
    }

    /**
     * Writes a new record when handle is null, otherwise upserts at the handle's address; the
     * returned address can differ from the old one, which updateIndexes checks. For a table with
     * an auto-increment field, a NamedBytes slot goes to the store, and if its index ends above
     * zero the record's bytes are read back and queued so CommitTask can write the sequence id
     * there.
     */
    private <VN> PageAddress writeEntity(TableDef tableDef, VN newEntity, RecordHandle handle, int allocSpace) {
        NamedBytes pending = null;
        if (tableDef.incFieldName != null) {
            pending = new NamedBytes(tableDef.incFieldName);
        }
        ValueCodec codec = CodecFactory.codecFor(newEntity.getClass());
        PageAddress record;
        if (handle == null) {
            record = allocate(newEntity, pending, allocSpace);
        } else {
            record = transaction.store.upsert(handle.getAddress(), newEntity, codec, pending);
        }
        if (pending != null && pending.index > 0) {
            transaction.useSequence = true;
            pending.bytes = transaction.store.readBytes(record);
            addPending(pending);
        }
        return record;
    }

    /**
     * Acts only when a row with this key already exists: it rewrites the row and updates the
     * indexes. It returns null for key-only tables or a missing key. Any failure marks the
     * transaction so commit returns Conflict.
     */
    public final <K, VN> RecordHandle update(String tableName, K key, VN newEntity) {
        checkOpen();
        // Key-only tables are checked by name before the registry lookup, so an unknown key-only
        // name returns null rather than raising TableNotFound.
        if (TableSchemaMap.isKeyOnlyTable(tableName)) {
            return null;
        }
        RecordHandle record = null;
        Optional def = this.registry.find(tableName);
        if (def.present) {
            try {
                Transaction table = getTable((((TableDef) def.value).prepare().fullName));
                RecordHandle old = table.findRow(key);
                if (old != null) {
                    // Old bytes are captured before writing so updateIndexes can compute the old
                    // index keys.
                    byte[] oldValue = old.getBytes(table);
                    PageAddress address = writeEntity((TableDef) def.value, newEntity, old, 0);
                    updateIndexes((TableDef) def.value, old, oldValue, newEntity, address);
                    // The returned handle keeps the old key even if the primary key value changed.
                    record = RecordHandle.of(address, old.getKey());
                }
            } catch (Throwable ex) {
                conflictFree = false;
                record = Errors.rethrow(ex);
            }
        } else {
            record = Message.TableNotFound.raise(new Object[]{tableName});
        }
        return record;
    }

    /**
     * Always writes a new record. Key-only tables write nothing and use PageAddress.ONE. The
     * returned key is the primary index value.
     */
    public final <V> RecordHandle insert(String tableName, V newEntity, int allocSpace) {
        checkOpen();
        Optional def = this.registry.find(tableName);

        RecordHandle record;
        if (def.present) {
            try {
                PageAddress address;
                if (TableSchemaMap.isKeyOnlyTable(tableName)) {
                    address = PageAddress.ONE;
                } else {
                    address = writeEntity((TableDef) def.value, newEntity, null, allocSpace);
                }
                // With no primary index in the TableDef, the key is FNoneObject.Value.
                record = RecordHandle.of(address, addIndexes((TableDef) def.value, address, newEntity));
            } catch (Throwable ex) {
                conflictFree = false;
                record = Errors.rethrow(ex);
            }
        } else {
            record = Message.TableNotFound.raise(new Object[]{tableName});
        }
        return record;
    }

    public final <K> RecordHandle delete(String tableName, K key) {
        checkOpen();
        Optional def = this.registry.find(tableName);
        if (def.present) {
            try {
                Transaction table = getTable((((TableDef) def.value).prepare().fullName));
                RecordHandle old = table.findRow(key);
                if (old != null) {
                    PageAddress address = old.getAddress();
                    // Identity tables keep no value bytes, so no bytes are passed and nothing is
                    // deleted from the store.
                    if (table.isIdentity) {
                        removeIndexes((TableDef) def.value, old, null);
                    } else {
                        removeIndexes((TableDef) def.value, old, old.getBytes(table));
                        transaction.store.delete(address);
                    }
                    // The returned address keeps the start and negates the length, e.g. start 40,
                    // length 12 becomes start 40, length -12.
                    address = PageAddress.of(address.start, 0 - address.length);
                    return RecordHandle.of(address, old.getKey());
                } else {
                    return null;
                }
            } catch (Throwable ex) {
                conflictFree = false;
                return Errors.rethrow(ex);
            }
        } else {
            return Message.TableNotFound.raise(new Object[]{tableName});
        }
    }

    /**
     * Inserts a value directly into the store without any index maintenance; allocSpace goes to
     * the store unchanged.
     */
    public final <V> PageAddress allocate(V newEntity, NamedBytes pend, int allocSpace) {
        checkOpen();
        return transaction.store.insert(newEntity, (ValueCodec) CodecFactory.codecFor(newEntity.getClass()), pend, allocSpace);
    }

    /**
     * Overwrites the value at a known address without touching indexes and returns the same
     * address.
     */
    public final <VN> PageAddress update(PageAddress address, VN newEntity) {
        checkOpen();
        transaction.store.writeValue(address, newEntity, (ValueCodec) CodecFactory.codecFor(newEntity.getClass()));
        return address;
    }

    public final PageAddress deleteAddress(PageAddress address) {
        checkOpen();
        transaction.store.delete(address);
        return address;
    }

    /**
     * Reads rows straight from the table's scan in ascending or descending order; unlike query, no
     * pending work is flushed and no version check is added.
     */
    public final <T> Enumerable2<T> scanTable(Class<T> type, String tableName, boolean desc) {
        Optional def = this.registry.find(tableName);
        if (def.present) {
            Transaction table = getTable((((TableDef) def.value).prepare().fullName));
            return new TypedSource<>(type, table, table.scan(desc), false);
        } else {
            return Message.TableNotFound.raise(new Object[]{tableName});
        }
    }

    private <V> Object addIndexes(TableDef tableDef, PageAddress address, V newEntity) {
        Object pk = FNoneObject.Value;
        TableDef.IndexDef[] indexes = tableDef.getIndexArray();
        // A raw byte[] value is decoded as a hash map first, so each index table receives the
        // decoded map rather than bytes.
        if (newEntity.getClass() == byte[].class) {
            newEntity = (V) DataType.hashMapType.getSerializer().read(new FixedStream((byte[]) newEntity));
        }
        for (int i = 0; i < indexes.length; i++) {
            TableDef.IndexDef def = indexes[i];
            // Each index table stores the entity under the record address and returns its key;
            // only the key from the primary index is kept.
            Object key = getTable(def.fullName).addRecord(newEntity, address);
            if (def.isPrimary()) {
                pk = key;
            }
        }
        return pk;
    }

    private void removeIndexes(TableDef tableDef, RecordHandle handle, byte[] oldEntity) {
        TableDef.IndexDef[] indexes = tableDef.getIndexArray();
        PageAddress address = handle.getAddress();
        // With a single index, the handle's key is that index's key and no bytes are decoded; with
        // more, the old bytes are decoded to a map the index tables read from.
        Object obj = indexes.length == 1 ? handle.getKey()
                : DataType.hashMapType.getSerializer().read(new FixedStream(oldEntity));
        for (int j = 0; j < indexes.length; j++) {
            TableDef.IndexDef def = indexes[j];
            getTable(def.fullName).removeRecord(obj, address);
        }
    }

    private <VN> void updateIndexes(TableDef tableDef, RecordHandle handle, byte[] oldEntity, VN newEntity, PageAddress address) {
        // If the write moved the record, every index entry still points at the old address, so all
        // are removed and re-added rather than compared.
        if (!address.matches(handle.getAddress())) {
            removeIndexes(tableDef, handle, oldEntity);
            addIndexes(tableDef, address, newEntity);
            return;
        }
        if (newEntity.getClass() == byte[].class) {
            newEntity = (VN) DataType.hashMapType.getSerializer().read(new FixedStream((byte[]) newEntity));
        }

        TableDef.IndexDef[] indexes = tableDef.getIndexArray();

        HashMap mapOld = null;
        for (TableDef.IndexDef def : indexes) {
            Transaction table = getTable(def.fullName);
            // The old map is decoded at most once and reused for each later index.
            Object oldObj = indexes.length == 1
                    ? handle.getKey()
                    : (mapOld != null) ? table.lookup(mapOld)
                    : table.lookup((mapOld = (HashMap) DataType.hashMapType.getSerializer().read(new FixedStream(oldEntity))));

            Object newObj = table.lookup(newEntity);
            // Auto-increment index entries are always replaced; others only when old and new keys
            // differ, e.g. an unchanged index key is left alone while a changed one is replaced.
            if (def.isIncField()) {
                table.replace(oldObj, newObj, address);
            } else {
                if (!Values.valuesEqual(oldObj, newObj)) {
                    table.replace(oldObj, newObj, address);
                }
            }
        }
    }

    /**
     * A persistent database adds to the page store counter; otherwise sumCounter is also given
     * this session's transaction.
     */
    public final long getSequence(short table, long tick) {
        return database.persistent
                ? database.getPageStore().addCounter(table, tick)
                : database.getPageStore().sumCounter(transaction, table, tick);
    }

    public static long getSequence(DatabaseInstance db, short table, long tick) {
        return db.persistent
                ? db.getPageStore().addCounter(table, tick)
                : ((Long) Errors.failEmpty()).longValue();
    }

    /**
     * Ties a query's result to the opCount at the moment query wrapped it; every cursor it creates
     * carries that version.
     */
    static final class VersionedSource<T> implements Enumerable2<T> {

        final Transaction2 owner;
        final Enumerable2<T> source;
        final int version;

        public VersionedSource(final Transaction2 owner, final Enumerable2<T> source) {
            this.owner = owner;
            this.source = source;
            this.version = owner.opCount;
        }

        @Override
        public Cursor2<T> cursor() {
            return new VersionedCursor<>(this.owner, this.source.cursor(), this.version);
        }

        static class VersionedCursor<T> implements Cursor2<T> {

            Transaction2 owner;
            Cursor2<T> cursor;
            final int version;

            public VersionedCursor(Transaction2 owner, Cursor2<T> cursor, int version) {
                this.owner = owner;
                this.cursor = cursor;
                this.version = version;
            }

            public void release() {
                cursor = null;
                owner = null;
            }

            @Override
            public T next() {
                // next does no version check; the check happens only in hasNext.
                return cursor.next();
            }

            @Override
            public boolean hasNext() {
                // the owner changed data since this cursor was opened
                if (this.version != owner.opCount) {
                    Message.DataChanged.raise();
                }
                return cursor.hasNext();
            }

            @Override
            public void reset() {
                cursor.reset();
            }
        }
    }

    /**
     * Runs inside the storage commit. It patches the sequence id into each pending record, then
     * flushes tables and stops at the first non-OK result, recording "name: lastKey" in
     * packet.errorMessage.
     */
    private class CommitTask extends DataContext.CommitAction {

        @Override
        public CommitResult execute() {
            CommitResult result = CommitResult.OK;
            // A schema snapshot replaced since this session began fails the commit before any
            // sequence id is written or table flushed.
            if (isStale()) {
                return CommitResult.Conflict;
            }

            if (pending != null) {
                for (NamedBytes pend : pending) {
                    // Each queued record receives the same sequence id, written as a long into its
                    // bytes at its index.
                    FixedStream.writeLongTo(transaction.sequenceId, pend.bytes, pend.index);
                }
            }

            if (tables != null) {
                for (Transaction t : tables.values()) {
                    result = t.flush();
                    if (result != CommitResult.OK) {
                        packet.errorMessage = new StringBuilder(String.valueOf(t.getName())).append(": ").append(Formatter.format(t.getLastKey())).toString();
                        return result;
                    }
                }
            }
            return result;
        }
    }
}
