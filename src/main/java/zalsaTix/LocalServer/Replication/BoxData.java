/*
 * Wraps one serialized replication packet and replays it against a database in two ways. On the
 * master path, getActions parses the packet into BEntity actions, masterReplicate2 opens a box
 * only once some packet yields actions and applies each one through MasterAction, and
 * masterReplicate commits and then closes that box. On the slave path, slaveReplicate passes the
 * raw packet bytes, via Convert, straight to LocalBox.commit. The bytes are kept as given, so
 * toBytes returns the same array the constructor received.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.LocalBox;
import zalsaTix.LocalServer.VEntity;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.ObjectList;
import zalsaTix.bytecodes.PageAddress;
import zalsaTix.bytecodes.ReplicationPacket;
import zalsaTix.bytecodes.TableSchemaMap;

import java.util.ArrayList;

public final class BoxData {

    private final byte[] data;

    public BoxData(byte[] data) {
        this.data = data;
    }

    public byte[] toBytes() {
        return data;
    }

    public Actions getActions() {
        // Parsing happens on every call, so each call builds a fresh list; the packet's socket is
        // carried onto the result.
        ReplicationPacket rp = ReplicationPacket.parse(data, true);
        ObjectList<VEntity<Object, PageAddress>> entities = rp.values;
        Actions actions = new Actions();
        actions.Socket = rp.socket;
        if (entities != null) {
            byte[] value;
            for (VEntity<Object, PageAddress> e : entities) {
                // 6 is a delete and carries no value; 7, 8 and 9 carry the record bytes
                switch (e.ActionType.Ord) {
                    case ActionType.Ord_Delete:
                        value = null;
                        break;
                    case ActionType.Ord_Update:
                    case ActionType.Ord_UpdateNoIndex:
                    case ActionType.Ord_Insert:
                        // Key-only tables keep no record bytes, so their value stays null;
                        // otherwise the entity's PageAddress is looked up in the packet records
                        // and decoded to a byte array.
                        value = IsKeyOnlyTable(e.TableName) ? null
                                : ((ReplicationPacket.SegmentedBuffer) rp.records.getRequired(e.Value).decode(null)).toBytes();
                        break;
                    default:
                        value = null;
                        break;
                }
                BEntity be = new BEntity();
                be.TableName = e.TableName;
                be.ActionType = e.ActionType;
                be.Key = e.Key;
                be.Value = value;
                // Length and AppID come from the entity's PageAddress, its length and start, not
                // from the decoded value.
                be.Length = e.Value.length;
                be.AppID = e.Value.start;
                actions.add(be);
            }
            return actions;
        }
        return actions;
    }

    public CommitResult slaveReplicate(Database db) {
        return slaveReplicate(db, this);
    }

    public CommitResult masterReplicate(Database db) {
        return masterReplicate(db, this);
    }

    public static CommitResult masterReplicate(Database db, BoxData... datas) {
        return masterReplicate(db, Long.MAX_VALUE, datas);
    }

    public static CommitResult masterReplicate(Database db, long db_address,
            BoxData... datas) {
        Box box = masterReplicate2(db, db_address, datas);
        // A null box means no packet produced any action, so there is nothing to commit and the
        // result is OK.
        if (box == null) {
            return CommitResult.OK;
        }
        // The box is closed whether commit returns or throws.
        try {
            return box.commit();
        } finally {
            box.close();
        }
    }

    public static Box masterReplicate2(Database db, long db_address,
            BoxData... datas) {
        Box box = null;
        if (datas == null || datas.length < 1) {
            return box;
        }
        try {
            for (BoxData data : datas) {
                Actions actions = data.getActions();
                if (actions != null && actions.size() > 0) {
                    // The box is opened on the first packet that has actions and is then shared by
                    // all later packets, so every action lands in one commit.
                    if (box == null) {
                        box = db.cube(db_address);
                    }
                    for (BEntity be : actions) {
                        MasterAction(be, (LocalBox) box);
                    }
                }
            }
        } catch (Throwable e) {
            // On any failure the partly filled box is disposed before the error is handed to
            // Errors.rethrow.
            Disposer.dispose(box);
            box = Errors.rethrow(e);
        }
        return box;
    }

    // 6: delete, 7: update or else insert, 9: insert (key only tables insert the key)
    private static boolean MasterAction(BEntity be, LocalBox box) {
        // The result is has() of the box call made; an update whose has() is false falls back to
        // inserting the value with its length, and any other ordinal reaches Errors.failEmpty.
        switch (be.ActionType.Ord) {
            case ActionType.Ord_Delete:
                return box.Delete(be.TableName, be.Key).has();
            case ActionType.Ord_Update:
                return box.Update(be.TableName, be.Key, be.Value).has() ? true : box
                        .Insert(be.TableName, be.Value, be.Length).has();
            case ActionType.Ord_Insert:
                if (IsKeyOnlyTable(be.TableName)) {
                    return box.Insert(be.TableName, be.Key, 0).has();
                }
                return box.Insert(be.TableName, be.Value, be.Length).has();
            default:
                return Errors.failEmpty();
        }
    }

    private static boolean IsKeyOnlyTable(String tname) {
        return TableSchemaMap.isKeyOnlyTable(tname);
    }

    /**
     * Keeps input order: element i of the result is the byte array of records[i]; slaveReplicate
     * and Mirror both use it.
     */
    protected static byte[][] Convert(BoxData[] records) {
        byte[][] dataArray = new byte[records.length][];
        for (int i = 0; i < records.length; i++) {
            dataArray[i] = records[i].toBytes();
        }
        return dataArray;
    }

    public static CommitResult slaveReplicate(Database db, BoxData... datas) {
        // With no packets no box is opened and the result is OK.
        if (datas == null || datas.length < 1) {
            return CommitResult.OK;
        }
        // All packets go to one commit call on a single box, which is closed afterwards even when
        // commit throws.
        LocalBox box = (LocalBox) db.cube();
        try {
            return box.commit(Convert(datas));
        } finally {
            box.close();
        }
    }

    /**
     * List of decoded actions plus the socket of the packet they came from.
     */
    public static final class Actions extends ArrayList<BEntity> {
        private static final long serialVersionUID = 7171584070593734255L;

        public Socket Socket;
    }
}
