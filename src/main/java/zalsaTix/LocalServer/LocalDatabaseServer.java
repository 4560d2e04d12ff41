/*
 * Keeps one LocalDatabase per address, built on first request from the config, recycler and file
 * name the subclass supplies. getInstance creates a DatabaseInstance and, for persistent storage,
 * checks stored metadata. The database is registered before any metadata error is thrown, so
 * callers get it through the UpdateException and later calls reuse it. Each LocalDatabase opens a
 * LocalBox over a new session and removes itself from the map on close.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.UpdateException;
import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.BackupHelper;
import zalsaTix.bytecodes.ClassRegistry;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.DatabaseInstance;
import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.ExprKind;
import zalsaTix.bytecodes.ExpressionUtil;
import zalsaTix.bytecodes.ObjectList;
import zalsaTix.bytecodes.SafeMap;
import zalsaTix.bytecodes.TableDef;
import zalsaTix.bytecodes.Transaction2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings({ "rawtypes" })
public abstract class LocalDatabaseServer extends DatabaseServer {

    // Guarded by its own monitor; set to null once the server closes.
    private SafeMap<Long, LocalDatabase> databases = new SafeMap<Long, LocalDatabase>();

    @Override
    public void close() throws RuntimeException {
        if (databases != null) {
            synchronized (databases) {
                // Iterates a copy because each close calls RemoveFromDataBases, which changes the
                // map. The nested lock on the same map is reentrant, so it does not block.
                for (LocalDatabase i : new ObjectList<LocalDatabase>(
                        databases.values())) {
                    i.close();
                }
                databases = null;
            }
        }
    }

    private void RemoveFromDataBases(long address) {
        synchronized (databases) {
            databases.remove(Long.valueOf(address));
        }
    }

    @Override
    public Database getInstance(long address) throws UpdateException,
            RuntimeException {
        // Lookup and creation happen under the map lock, so concurrent calls for one address build
        // at most one instance.
        synchronized (databases) {
            LocalDatabase db = databases.get(Long.valueOf(address));
            if (db == null) {
                // Address 0 is reported through Errors.failWith, and only when nothing is cached
                // for it.
                if (address == 0) {
                    Errors.failWith("Address==0");
                }
                DatabaseConfig config = this.BuildDatabaseConfig(address);
                IBoxRecycler recycler = this.BuildBoxRecycler(address, config);
                String name = this.GetNameByAddr(address);
                @SuppressWarnings({ "resource" })
                DatabaseInstance instance = new DatabaseInstance(address, name,
                        config, recycler);

                String errorMessage = null;
                if (instance.persistent) {
                    errorMessage = BackupHelper.checkMetadata(instance);
                }

                db = new LocalDatabase(this, instance);
                // Registered before the error check, so the instance stays cached even when an
                // UpdateException follows.
                databases.put(Long.valueOf(address), db);
                if (errorMessage != null) {
                    throw new UpdateException(db, errorMessage);
                }
            }
            return db;
        }
    }

    // The default name derives from the address, giving db1.ibx for address 1.
    protected String GetNameByAddr(long address) {
        return DatabaseConfig.GetNameByAddrDefault(address);
    }

    // No recycler by default; subclasses may supply one.
    protected IBoxRecycler BuildBoxRecycler(long address, DatabaseConfig config) {
        return null;
    }

    protected abstract DatabaseConfig BuildDatabaseConfig(long address);

    public final static class LocalDatabase extends Database {

        private DatabaseInstance db;
        private LocalDatabaseServer server;

        protected LocalDatabase(LocalDatabaseServer server,
                DatabaseInstance database) {
            super(database.getId());
            db = database;
            this.server = server;
        }

        @Override
        public IBoxRecycler getBoxRecycler() {
            return db.getRecycler();
        }

        @Override
        public IBStreamReader createFileReader() {
            return db.createReader();
        }

        @Override
        protected LocalBox cubeImpl(long destAddress) {
            // Each call opens a fresh session whose socket carries a new random UUID, this
            // database's id and the destination address.
            Transaction2 session = db.openSession(
                    Socket.Create(UUID.randomUUID(), db.getId(), destAddress));
            return new LocalBox(this.server, session);
        }

        @Override
        public void close() {
            // The null check makes close take effect once; later calls do nothing.
            if (this.server != null) {
                this.server.RemoveFromDataBases(db.getId());
                db = Disposer.dispose(db);
                this.server = null;
            }
        }

        public Object gdb() {
            return this.db;
        }

        @Override
        public HashMap<String, Object> getSchemata() {

            // One registry snapshot feeds both the table listing and the cached-query listing.
            ClassRegistry registry = db.getHistoryStore().getSnapshot();

            HashMap<String, Object> allinfo = new HashMap<String, Object>();

            // The result maps each table name to a map holding TableName and an Indexes list. Each
            // index map lists its Columns with name, Java type and size.
            for (TableDef tbdef : registry.allTables()) {
                HashMap<String, Object> tbinfo = new HashMap<String, Object>();
                allinfo.put(tbdef.name, tbinfo);
                tbinfo.put("TableName", tbdef.name);

                ArrayList<Object> idxinfoList = new ArrayList<Object>();
                tbinfo.put("Indexes", idxinfoList);
                for (TableDef.IndexDef idxinfo : tbdef.indexList) {
                    HashMap<String, Object> idxinfoMap = new HashMap<String, Object>();
                    idxinfoList.add(idxinfoMap);
                    idxinfoMap.put("TableName", idxinfo.rawName);
                    idxinfoMap.put("IndexName", idxinfo.fullName);
                    idxinfoMap.put("IsKey", idxinfo.unique);
                    idxinfoMap.put("IsUnique", idxinfo.primary);

                    ArrayList<Object> colinfoList = new ArrayList<Object>();
                    idxinfoMap.put("Columns", colinfoList);
                    for (TableDef.FieldDef colinfo : idxinfo.fields) {
                        HashMap<String, Object> colinfoMap = new HashMap<String, Object>();
                        colinfoList.add(colinfoMap);
                        colinfoMap.put("Name", colinfo.name);
                        colinfoMap.put("Type", colinfo.type.javaType);
                        colinfoMap.put("Length", colinfo.size);
                    }
                }
            }
            ArrayList<Object> NotFullIndexLive = new ArrayList<Object>();
            ArrayList<Object> FullIndexLive = new ArrayList<Object>();

            allinfo.put("__NotFullIndexQL", NotFullIndexLive);
            allinfo.put("__FullIndexQL", FullIndexLive);

            // Each cached query is listed as its key, target table name and reference count. It
            // goes in __NotFullIndexQL if its expression has a WHERE or ascending ORDER BY node,
            // and in __FullIndexQL otherwise.
            for (Map.Entry<String, ClassRegistry.RefCounted> e : registry.cache.entries) {
                String indexName = ExpressionUtil
                        .tableName(e.getValue().node);
                if (ExpressionUtil.findFirstOfType(e.getValue().node,
                        ExprKind.WHERE) != null
                        ||
                        ExpressionUtil
                                .findFirstOfType(e.getValue().node,
                                        ExprKind.ORDER_BY_ASCENDING) != null) {
                    NotFullIndexLive
                            .add(new String[] { e.getKey(), indexName,
                                    Long.toString(e.getValue().refCount) });
                } else {
                    FullIndexLive.add(new String[] { e.getKey(), indexName,
                            Long.toString(e.getValue().refCount) });
                }
            }

            return allinfo;
        }

        @Override
        public DBStatus getStatus() {
            // Copies the live session count and the data store's recorded failure as they stand at
            // the moment of the call.
            DBStatus info = new DBStatus();
            info.BoxCount = this.db.getDataStore().sessionCount.get();
            info.Shutdown = this.db.getDataStore().failure;
            return info;
        }
    }
}
