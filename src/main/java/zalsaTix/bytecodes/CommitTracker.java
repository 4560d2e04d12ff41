/*
 * Keeps the table catalog as a tree of NamedRecord entries ordered by name, each pointing to a
 * stored TableDef. commitName stores a definition, gives each of its indexes fresh storage and
 * adds the catalog entry; removeName deletes the entry, the index storage and the definition; list
 * reads every definition back. Each tree handle opens at lastKey, so readLastKey or updateLastKey
 * must run before the other calls. refresh rebuilds a ClassRegistry from list and publishes it
 * through the volatile snapshot field.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

/**
 * Manages the table catalog and keeps a registry of its tables,
 * rebuilt on refresh.
 */
public final class CommitTracker {
    
    // Volatile so that a refreshed registry is visible across threads.
    private volatile ClassRegistry snapshot;
    /**
     * Root address of the catalog tree; EMPTY until readLastKey or updateLastKey sets it.
     */
    private PageAddress lastKey = PageAddress.EMPTY;
    private ValueCodec<TableDef> tableCodec;
    
    public CommitTracker() {
        this.tableCodec = new TypeCodec<TableDef>(TableDef.SERIALIZER);
    }
    
    public ClassRegistry getSnapshot() {
        return snapshot;
    }
    
    public void clearSnapshot() {
        this.snapshot = null;
    }
    
    /**
     * Allocates a page in the entries table, keeps its address as the catalog root and returns it.
     */
    public PageAddress readLastKey(DataContext.Transaction transaction) {
        this.lastKey = PageAddress.fromLocatable(
                TableQuery.ofEntries(transaction).openWritable().allocatePage());
        return this.lastKey;
    }
    
    /**
     * Sets the root and rebuilds the snapshot right away, so the registry reflects the catalog at
     * the new root.
     */
    public void updateLastKey(DataContext.Transaction transaction, PageAddress key) {
        this.lastKey = key;
        refresh(transaction);
    }
    
    /**
     * Walks every catalog entry, reads the TableDef stored at the entry's key and adds it to the
     * map. An entry whose name differs from the stored table's name ends in Errors.failEmpty,
     * after the table has already been added.
     */
    public TableSchemaMap list(DataContext.Transaction transaction) {
        TableSchemaMap map = new TableSchemaMap();
        TreeAccessor<NamedRecord> tree = openTree(transaction);
        ValueStore store = ValueStore.wrap(transaction);
        for (NamedRecord entry : CursorIterable.of(tree.openCursor(false))) {
            TableDef table = store.read(entry.key, this.tableCodec);
            map.addTable(table);
            if (!entry.name.equals(table.name)) {
                Errors.failEmpty();
            }
        }
        return map;
    }
    
    /**
     * Allocates a page in the index's own record table, named by fullName and keyed through
     * KeyCodec, and stores that address as the index's storage. Storage must still be empty, which
     * commitName ensures by resetting it first.
     */
    private void assignKey(DataContext.Transaction transaction, TableDef.IndexDef index) {
        PageAddress key = PageAddress.fromLocatable(
                TableQuery.ofRecords(new KeyCodec(index), transaction,
                        index.fullName).openWritable().allocatePage());
        if (index.storage.isEmpty()) {
            index.storage = key;
        } else {
            Errors.failEmpty();
        }
    }
    
    /**
     * The name must equal table.name. Resetting each index's storage to EMPTY lets assignKey's
     * empty check pass even for a TableDef that already carried storage. The definition is stored
     * first, and its address goes into the catalog record; any tree insert result other than OK
     * fails.
     */
    public void commitName(DataContext.Transaction transaction, String name, TableDef table) {
        if (!name.equals(table.name)) {
            Errors.failEmpty();
        }
        for (TableDef.IndexDef index : table.indexList) {
            index.storage = PageAddress.EMPTY;
            assignKey(transaction, index);
        }
        TreeAccessor<NamedRecord> tree = openTree(transaction);
        PageAddress key = ValueStore.wrap(transaction).insert(table, this.tableCodec, null, 0);
        NamedRecord record = new NamedRecord();
        record.name = name;
        record.key = key;
        if (tree.insert(record) != CommitResult.OK) {
            Errors.failEmpty();
        }
    }
    
    /**
     * Each call opens a new handle on the writable entries table at lastKey, compared by name
     * only.
     */
    private TreeAccessor<NamedRecord> openTree(DataContext.Transaction transaction) {
        return TableQuery.newHandle(TableQuery.ofEntries(transaction)
                .openWritable(), this.lastKey, NamedRecord.COMPARATOR);
    }
    
    /**
     * The probe record holds only the name, which is enough because COMPARATOR ignores key. On a
     * hit, each index's storage is deleted, then the definition; an index with empty storage
     * fails. A name not in the catalog calls Errors.failEmpty, and false is returned only if that
     * call returns.
     */
    public boolean removeName(DataContext.Transaction transaction, String name) {
        TreeAccessor<NamedRecord> tree = openTree(transaction);
        NamedRecord entry = new NamedRecord();
        entry.name = name;
        entry.key = PageAddress.EMPTY;
        Optional<NamedRecord> removed = tree.remove(entry);
        if (removed.present) {
            NamedRecord removedEntry = removed.value;
            ValueStore store = ValueStore.wrap(transaction);
            TableDef table = store.read(removedEntry.key, this.tableCodec);
            for (TableDef.IndexDef index : table.indexList) {
                if (index.storage.isEmpty()) {
                    Errors.failEmpty();
                }
                store.delete(index.storage);
            }
            store.delete(removedEntry.key);
            return true;
        } else {
            Errors.failEmpty();
            return false;
        }
    }
    
    /**
     * The registry is fully built, including indexFields, before it is assigned, so a reader of
     * snapshot never sees a partly built registry.
     */
    public void refresh(DataContext.Transaction transaction) {
        ClassRegistry registry = new ClassRegistry();
        for (TableDef table : list(transaction).values()) {
            registry.register(table);
        }
        registry.indexFields();
        this.snapshot = registry;
    }
}
