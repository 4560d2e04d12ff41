/*
 * Keeps table definitions, one transaction factory per index and a reference-counted cache of
 * parsed query nodes. Tables enter through register, which prepares each one and files it under
 * its exact name and under its name lower-cased with Locale.US. find tries the exact name first,
 * then the lower-cased one. indexFields builds factories only for the indexes of tables registered
 * before it runs, and getFactory can only return those. The Index cache counts each time a stored
 * query node is handed out, and it checks a node for self-comparisons before storing it.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExpressionFactory.Node;

import java.util.Collection;
import java.util.Locale;

public final class ClassRegistry {
  
    final int capacity;
    /**
     * Keyed by IndexDef.fullName; each value opens a Transaction over that index for a given
     * DataContext transaction.
     */
    final SafeMap<String, Function<DataContext.Transaction, Transaction>> factories;
    final SafeMap<String, TableDef> tables;
    /**
     * Holds the same TableDef objects as tables, keyed by the name lower-cased with Locale.US and
     * interned; find reads it only as a fallback.
     */
    final SafeMap<String, TableDef> lowerTables;
    public final Index cache;
    /**
     * A cached query node and how often it was handed out; the count starts at 1 for the store
     * that created the entry.
     */
    public static final class RefCounted {
        public final Node node;

        public long refCount;

        public RefCounted(Node node) {
            this.node = node;
            this.refCount = 1;
        }
    }

    public static final class Index {
        public final SafeMap<String, RefCounted> entries;

        public Index() {
            entries = new SafeMap<String, zalsaTix.bytecodes.ClassRegistry.RefCounted>();
        }

        /**
         * Returns the cached node for the exact query text and adds one to its count; on a miss it
         * returns null and stores nothing.
         */
        public final Node acquire(String query) {
            RefCounted rc;
            if ((rc = entries.get(query)) != null) {
                rc.refCount++;
                return rc.node;
            }
            return null;
        }

        public final void store(String query, Node node) {
            // The return stops the check and the insert from running on a null node if
            // Errors.failEmpty comes back normally.
            if (node == null) {
                Errors.failEmpty();
                return;
            }
            // Rejects any operator that compares a column, or an index slot, with itself (a == a);
            // the message carries the column or slot and query.
            ExpressionUtil.forEachNode(node, new Function<Node, Boolean>() {

				public Boolean apply(Node n) {
					if (n.type.isOperator()) {
	                    ExprNodes.BinaryNode b = new ExprNodes.BinaryNode(n);
	                    if (b.left.type == ExprKind.LOAD_COLUMN && b.right.type == ExprKind.LOAD_COLUMN) {
	                        String _l = new ExprNodes.ColumnNode(b.left).column;
	                        String _r = new ExprNodes.ColumnNode(b.right).column;
	                        if (_l.equals(_r)) {
	                            Errors.failWith(_l + " N," + query);
	                        }
	                    }
	                    if (b.left.type == ExprKind.LOAD_COLUMN_FROM_INDEX && b.right.type == ExprKind.LOAD_COLUMN_FROM_INDEX) {
	                        int _l = new ExprNodes.IndexNode(b.left).index;
	                        int _r = new ExprNodes.IndexNode(b.right).index;
	                        if (_l == _r) {
	                            Errors.failWith(_l + " I," + query);
	                        }
	                    }
	                }
	                return true;
				}});
            // The new entry counts this store as its first use.
            entries.putAndGrow(query, new RefCounted(node));
        }
    }

    public ClassRegistry() {
        // Passed as 512 to both table maps, and four times that, 2048, to the factory map.
        capacity = 512;
       
        this.factories = new SafeMap<String,Function<DataContext.Transaction, Transaction>>(capacity * 4);
        this.tables = new SafeMap<String, TableDef>(capacity);
        this.lowerTables = new SafeMap<String, TableDef>(capacity);
        this.cache = new Index();
    }

    public Index getIndex() {
        return cache;
    }


    public void register(TableDef table) {
        // prepare runs before the table can be found by name. Both inserts use putUnique, so a
        // name that repeats exactly, or only by case, goes to its duplicate handling in the
        // matching map.
        table.prepare();
        tables.putUnique(table.name, table);

        lowerTables.putUnique(table.name.toLowerCase(Locale.US).intern(), table);
    }

    /**
     * An exact match wins. Only on a miss is the name lower-cased with Locale.US, so "Orders"
     * finds a table registered as "orders". The result is empty when neither map holds the name.
     */
    public Optional<TableDef> find(String tableName) {
        TableDef type = tables.get(tableName);
        if (type != null) {
            return Optional.of(type);
        }

        type = lowerTables.get(tableName.toLowerCase(Locale.US));
        return type != null ? Optional.of(type) : Optional.empty();
    }


    public Collection<TableDef> allTables() {
        return tables.values();
    }

    public int count() {
        return tables.size();
    }

    
    public void indexFields() {
        for (TableDef t : allTables()) {
            for (TableDef.IndexDef indexInfo : t.indexList) {
                factories.putUnique(indexInfo.fullName, ClassRegistry.createFactory(indexInfo));
            }
        }
    }


    /**
     * KeyCodec and PropertyMapper are built once per index and shared by every Transaction that
     * the returned function creates; each call makes a new Transaction.
     */
    public static Function<DataContext.Transaction, Transaction> createFactory(final TableDef.IndexDef info) {
        final KeyCodec keyCodec = new KeyCodec(info);
        final PropertyMapper instantiator = new PropertyMapper(info);
        return new Function<DataContext.Transaction, Transaction>() {

			public Transaction apply(DataContext.Transaction ctx) {
				return new Transaction(ctx, info, keyCodec,
	                    instantiator);
			}};
    }

    /**
     * Needs the exact full name; unlike find, it has no case-insensitive fallback.
     */
    public Function<DataContext.Transaction, Transaction> getFactory(String fullName

    ) {
        return factories.get(fullName);
    }
}
