/*
 * Buffers per-table adds and removes against a tree index. addRecord, removeRecord and replace
 * convert keys through the mapper and queue Operation entries. commit applies the queued
 * operations not yet applied, resuming at opIndex, on a tree over the iterator cursor and returns
 * that cursor. flush replays the whole queue on the writable snapshot, filling sequence ids, then
 * clears it. A failed commit result is kept, so later commits throw CommitException and flush
 * returns it; findRow and scan commit first so reads see pending changes.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.E.CommitException;
import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.bytecodes.TableDef.IndexDef;

public final class Transaction {

    public static final class Operation {

        /**
         * Not final because flush may swap the handle for one keyed by the sequence id.
         */
        public RecordHandle row;
        public final boolean isAdd;

        public Operation(RecordHandle row, boolean isAdd) {
            this.row = row;
            this.isAdd = isAdd;
        }
    }

    enum ChangeKind {

        Add, Remove
    }

    //<editor-fold defaultstate="collapsed" desc="binding">
    final public DataContext.Transaction owner;
    /**
     * Opened from the key codec, owner and full table name; it supplies both the iterator cursor
     * and the writable snapshot.
     */
    final TableQuery<RecordHandle> store;

    public IndexDef meta;
    final KeyCodec keyCodec;
    /**
     * Starts at meta.storage, and every tree handle here is opened at this root.
     */
    public PageAddress rootAddress;
    /**
     * Inserts and lookups use the key order; the value order is only handed out through
     * getValueOrder.
     */
    AbstractComparer<RecordHandle> keyOrder, valueOrder;
    public final PropertyMapper mapper;
    /**
     * Taken from TableSchemaMap.isKeyOnlyTable for the table's raw name.
     */
    public final boolean isIdentity;

    /**
     * commitCursor is opened lazily by applyPending, and snapshot by getSnapshot or flush.
     */
    PageAllocator<RecordHandle> commitCursor;
    Cursor<RecordHandle> snapshot;

    public Transaction(DataContext.Transaction owner, IndexDef meta, KeyCodec keyCodec, PropertyMapper mapper) {
        this.owner = owner;
        this.store = TableQuery.ofRecords(keyCodec, owner, meta.fullName);
        this.meta = meta;
        this.keyCodec = keyCodec;
        this.rootAddress = meta.storage;
        this.keyOrder = keyCodec.keyOrder;
        this.valueOrder = keyCodec.valueOrder;
        this.mapper = mapper;
        this.isIdentity = TableSchemaMap.isKeyOnlyTable(meta.rawName);
        this.commitCursor = null;
        this.snapshot = null;
        reset();
    }

    public final String getName() {
        return meta.fullName;
    }

    public final AbstractComparer<RecordHandle> getValueOrder() {
        return valueOrder;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="op">
    ObjectList<Operation> ops = null;

    /**
     * Converts the key through lookup unless it is already FNoneObject.Value. A key that fails
     * conversion or the column check is not queued; on a primary index it raises FieldNotFound.
     * The converted key or the marker is returned.
     */
    private <V> Object recordOp(V key, PageAddress recordHint, boolean isAdd) {
        if (ops == null) {
            ops = new ObjectList<>();
        }
        if (FNoneObject.Value != key) {
            key = (V) lookup(key);
        }
        if (key != FNoneObject.Value) {
            ops.add(new Operation(new RecordHandle(recordHint, key), isAdd));
        } else if (meta.isPrimary()) {
            Message.FieldNotFound.raise(meta.fullName + " , use box.newId() or ConvertFieldType");
        }
        return key;
    }

    public final <V> Object addRecord(V key, PageAddress recordHint) {
        return recordOp(key, recordHint, true);
    }

    public final <V> void removeRecord(V key, PageAddress recordHint) {
        recordOp(key, recordHint, false);
    }

    public final void replace(Object oldKey, Object newKey, PageAddress recordHint) {
        // The remove is queued before the add, so commit and flush apply them in that order.
        removeRecord(oldKey, recordHint);
        addRecord(newKey, recordHint);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="flush">
    private CommitResult result = CommitResult.OK;

    private boolean isFailed() {
        return result != CommitResult.OK;
    }

    private Cursor<RecordHandle> throwFailure() {
        // The message carries the result, the table name, the last key processed and the stored
        // key found on an id mismatch.
        throw new CommitException(
                result + ":" + getName() + "  " + ObjectList.formatValue(lastKey) + " DB:" + ObjectList.formatValue(dbKey)

        );
    }

    public final Cursor<RecordHandle> commit() {
        // A failure kept from an earlier commit throws immediately, without touching the queue.
        if (isFailed()) {
            return throwFailure();
        }
        result = applyPending();
        return isFailed() ? throwFailure() : commitCursor;
    }

    public final Cursor<RecordHandle> getSnapshot() {
        if (snapshot == null) {
            snapshot = store.openWritable();
        }
        return snapshot;
    }

    public final boolean hasPending() {
        // True while queued operations at or past opIndex have not yet been applied by commit.
        return ops != null && opIndex < ops.size();
    }

    private CommitResult applyPending() {
        if (commitCursor == null) {
            commitCursor = store.openIterator();
        }
        if (ops == null) {
            return CommitResult.OK;
        }
        // opIndex advances only after an operation succeeds, so on failure it stays on the failed
        // operation and lastKey holds that operation's key.
        if (opIndex < ops.size()) {
            TreeAccessor tree = TableQuery.newHandle(commitCursor, rootAddress, keyOrder);
            while (opIndex < ops.size()) {
                Operation op = ops.get(opIndex);
                lastKey = op.row.getKey();
                if (op.isAdd) {
                    CommitResult r = tree.insert(op.row);
                    if (r != CommitResult.OK) {
                        if (r == CommitResult.Duplicate) {
                            return CommitResult.Duplicate;
                        } else {
                            Errors.failEmpty();
                        }
                    }
                } else {
                    // A remove takes the row out of this tree, and the row must have been there
                    // with the same app id. dbKey records the stored key when the ids differ.
                    Optional<RecordHandle> opt = tree.remove(op.row);
                    if (!opt.present) {
                        return CommitResult.Duplicate;
                    }
                    if (opt.value.getAppId() != op.row.getAppId()) {
                        dbKey = opt.value.getKey();
                        return CommitResult.Duplicate;
                    }
                }
                opIndex++;
            }
        }
        return CommitResult.OK;
    }

    int opIndex;
    Object lastKey;
    Object dbKey;
    boolean committing = false;

    public final CommitResult flush() {
        if (isFailed()) {
            return result;
        }
        // committing is set on the first call and not cleared here, so any later call goes to
        // Errors.failEmpty first.
        if (committing) {
            Errors.failEmpty();
        }
        committing = true;
        // With nothing queued, this returns OK without opening the snapshot.
        if (ops == null) {
            return CommitResult.OK;
        }
        if (snapshot == null) {
            snapshot = store.openWritable();
        }

        TreeAccessor tree = TableQuery.newHandle(snapshot, rootAddress, keyOrder);
        final int len = ops.size();
        // Replays every queued operation from index 0, including any that commit already applied,
        // on the snapshot tree rather than the commit cursor.
        for (int i = 0; i < len; i++) {
            Operation op = ops.get(i);
            lastKey = op.row.getKey();
            if (op.isAdd) {
                // Replaces the trailing Long key with the owner's sequence id
                if (owner.useSequence && meta.isIncField()) {
                    // Without an array, the whole key is replaced when it is a Long; with an
                    // array, only the last element is replaced when it is a Long, so [name, 5L]
                    // becomes [name, sequenceId].
                    Object[] arr = op.row.getArray();
                    if (arr == null) {
                        if (op.row.getKey() instanceof Long) {
                            op.row = RecordHandle.of(op.row.getAddress(), owner.sequenceId);
                        }
                    } else {
                        if (arr[arr.length - 1] instanceof Long) {
                            arr[arr.length - 1] = owner.sequenceId;
                        }
                    }
                }

                CommitResult r = tree.insert(op.row);
                if (r != CommitResult.OK) {
                    if (r == CommitResult.Duplicate) {
                        // An early return leaves ops and opIndex unchanged.
                        return CommitResult.Duplicate;
                    } else {
                        Errors.failEmpty();
                    }
                }
            } else {
                Optional<RecordHandle> opt = tree.remove(op.row);
                if (!opt.present) {
                    return CommitResult.Duplicate;
                }
                if (opt.value.getAppId() != op.row.getAppId()) {
                    return CommitResult.Duplicate;
                }
            }
        }
        // The queue is cleared only after every operation succeeded.
        ops = null;
        opIndex = 0;
        return CommitResult.OK;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="misc">
    public final Object getLastKey() {
        return lastKey;
    }

    public final <K> Object lookup(K key) {
        // Returns the marker when conversion yields it or when the converted key does not match
        // the codec's columns.
        Object oKey = mapper.convert(key);
        if (oKey == FNoneObject.Value || keyCodec.columns.matches(oKey)) {
            return oKey;
        }
        return FNoneObject.Value;
    }

    public final <K> RecordHandle findRow(K key) {
        // The key is converted without the column check and probed with a handle at
        // PageAddress.EMPTY. commit runs first, and the result is null when no row is found.
        Object lookup = mapper.convert(key);
        RecordHandle temp = new RecordHandle(PageAddress.EMPTY, lookup);
        TreeAccessor tree = TableQuery.newHandle(commit(), rootAddress, null);
        Optional<RecordHandle> opt = tree.locate(keyOrder, temp);
        return opt.present ? opt.value : null;
    }

    public final Enumerable2<RecordHandle> scan(boolean des) {
        // commit runs first so the scan includes pending operations; des is passed straight to the
        // tree cursor.
        TreeAccessor tree = TableQuery.newHandle(commit(), rootAddress, null);
        return tree.openCursor(des);
    }

    public void reset() {
        // Rewinding opIndex makes the next commit apply the queue from its start again; the commit
        // cursor's pages are cleared once it exists.
        opIndex = 0;
        if (commitCursor != null) {
            commitCursor.clearPages();
        }
    }
    //</editor-fold> 
}
