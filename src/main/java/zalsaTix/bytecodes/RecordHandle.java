/*
 * Pairs a record's storage address with its key and turns them into typed values for a
 * Transaction. Identity transactions build values from the key through the mapper and read no
 * bytes. Other transactions read the bytes at the address from the owner's store, then convert
 * them or wrap them in a BEntity.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.Local;

public final class RecordHandle {

    private final PageAddress address;
    private final Object key;
    private final Object[] array;

    public static RecordHandle of(PageAddress address, Object key) {
        return new RecordHandle(address, key);
    }

    public RecordHandle(PageAddress address, Object key) {
        this.address = address;
        this.key = key;
        // array holds the key only when the key is an Object[]; for any other key getArray returns
        // null.
        if (key instanceof Object[]) {
            this.array = (Object[]) key;
        } else {
            this.array = null;
        }
    }

    public final Object[] getArray() {
        return array;
    }

    public final PageAddress getAddress() {
        return address;
    }

    public final long getAppId() {
        return address.start;
    }

    public final Object getKey() {
        return key;
    }

    public final Local toLocal(Transaction tx) {
        if (tx.isIdentity) {
            return tx.mapper.instantiate(Local.class, key);
        }
        ValueStore.ByteSource source = tx.owner.store.getSource(address);
        Local local = source.Local;
        // The built Local is stored on the byte source, so later calls for the same address return
        // that one read-only instance instead of converting again.
        if (local == null) {
            local = ByteTool.ObjectConvert(Local.class, source.getBytes(), 0);
            local.Entity = buildEntity(tx);
            // buildEntity set the real key, and it is then replaced by FNoneObject.Value on the
            // cached Local.
            local.Entity.Key = FNoneObject.Value;
            local.Readonly();
            source.Local = local;
        }
        return local;
    }

    private BEntity buildEntity(Transaction tx) {
        BEntity entity = new BEntity();
        entity.AppID = address.start;
        entity.Length = address.length;
        entity.ActionType = ActionType.SelectByKey;
        entity.Key = key;
        // Identity tables keep no value bytes, so the value is pulled from the key through mapper
        // instead of being read from the page.
        if (tx.isIdentity) {
            entity.Value = null;
            BEntity.Helper.setExtractor(entity, tx.mapper);
        } else {
            entity.Value = getBytes(tx);
        }
        return entity;
    }

    private <T> T convertValue(Class<T> type, Transaction tx) {
        return tx.isIdentity
                ? tx.mapper.instantiate(type, key)
                : ByteTool.ObjectConvert(type, getBytes(tx), 0);
    }

    /**
     * With writeLock set, the row is locked to write: a change to it committed by another session
     * first makes this session's commit a Conflict. Object.class returns the key itself and reads
     * no bytes.
     */
    public final <T> T read(Class<T> type, Transaction tx, boolean writeLock) {
        // The lock is registered before the type checks, so it applies even when only the key is
        // returned.
        if (writeLock) {
            tx.owner.addConflictKey(address);
        }
        if (type == Object.class) {
            return (T) key;
        }
        if (type == Local.class) {
            return (T) toLocal(tx);
        }
        if (type == BEntity.class) {
            return (T) buildEntity(tx);
        } else {
            return convertValue(type, tx);
        }
    }

    /**
     * Reads the current bytes at this address from the owner's store; within this class the
     * identity branches do not call it.
     */
    public final byte[] getBytes(Transaction tx) {
        return tx.owner.store.readBytes(address);
    }
}
