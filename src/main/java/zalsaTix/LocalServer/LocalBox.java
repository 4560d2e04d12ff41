/*
 * Box backed by a Transaction2 session that offers keyed reads, inserts, deletes and updates by
 * table name, plus query compilation and packet commits. Each write returns a DirectRef to the
 * record's page address. When the session keeps a log, the write is also recorded in its
 * replication packet.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.ExpressionUtil;
import zalsaTix.bytecodes.PageAddress;
import zalsaTix.bytecodes.QueryParser;
import zalsaTix.bytecodes.RecordHandle;
import zalsaTix.bytecodes.ReplicationPacket;
import zalsaTix.bytecodes.Transaction2;

@SuppressWarnings({ "rawtypes", "unchecked" })
public final class LocalBox extends Box {

    protected LocalBox(LocalDatabaseServer server, Transaction2 boxImpl) {
        super(server, boxImpl);
    }

    public final <K, V> V SelectByKey(Class<V> t, String name, boolean writeLock,
            K key) {
        return this.boxImpl.read(t, name, writeLock, key);
    }

    // A null handle yields DirectRef.NULL without logging. Otherwise the action is logged only if
    // the session has a log, and the page start and length become the reference.
    private DirectRef ReturnAction(String name, ActionType type,
            RecordHandle handle) {
        if (handle != null) {
            if (this.boxImpl.hasLog()) {
                this.boxImpl.getPacket().addEntity(name, type, handle);
            }
            PageAddress adr = handle.getAddress();
            return new DirectRef(adr.start, adr.length);

        }
        return DirectRef.NULL;
    }

    public final <V> DirectRef Insert(String name, V obj, int fixedLength) {
        // A null object returns DirectRef.NULL without calling the session; Update does the same.
        if (obj == null) {
            return DirectRef.NULL;
        }
        RecordHandle handle = this.boxImpl.insert(name, obj, fixedLength);
        return this.ReturnAction(name, ActionType.Insert, handle);
    }

    public final <K> DirectRef Delete(String name, K key) {
        RecordHandle handle = this.boxImpl.delete(name, key);
        return this.ReturnAction(name, ActionType.Delete, handle);
    }

    public final <K, V> DirectRef Update(String name, K key, V obj) {
        if (obj == null) {
            return DirectRef.NULL;
        }
        RecordHandle handle = this.boxImpl.update(name, key,
                obj);
        return this.ReturnAction(name, ActionType.Update, handle);
    }

    // Compiles the query against this session and returns the name of the table it targets.
    public final String getIndexName(String QL) {
        return ExpressionUtil.tableName(QueryParser.compile(QL, this.boxImpl));
    }

    public final String getExpression(String QL) {
        return QueryParser.compile(QL, this.boxImpl).toString();
    }

    public final CommitResult commit(byte[][] packets) {
        // Null or no packets succeed at once without touching the session; otherwise they are
        // merged into one packet and committed together.
        if (packets == null || packets.length == 0) {
            return CommitResult.OK;
        }
        ReplicationPacket packet = ReplicationPacket.merge(packets);
        return this.boxImpl.commit(packet);
    }

    public final Socket getSocket() {
        return this.boxImpl.getPacket().socket;
    }
}
