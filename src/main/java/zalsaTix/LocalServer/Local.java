/*
 * A row held as a map of column names to values, which can be frozen read-only and converted into
 * a typed object. put, putAll and remove are refused through Errors.failWith once Readonly has
 * been called, and keys are interned on put. When an Entity is attached, hashing follows it
 * instead of the entries.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.MemberAccessor;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
public final class Local extends HashMap<String, Object> {

    private static final long serialVersionUID = 5740128113871630126L;

    public Object AppTag;

    public Local() {
        // Starts with capacity DictionaryCount, which is 32.
        super(GlobalDatabaseConfig.C.DictionaryCount);
    }

    public Local(Map<String, Object> from) {
        super(from);
    }

    public BEntity Entity;
    private boolean isReadonly = false;

    public void Readonly() {
        this.isReadonly = true;
    }

    private void checkWritable() {
        if (this.isReadonly) {
            Errors.failWith("Readonly, use this.clone() or this.select()");
        }
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        checkWritable();
        super.putAll(m);
    }

    @Override
    public Object remove(Object key) {
        checkWritable();
        return super.remove(key);
    }

    @Override
    public Object put(String key, Object value) {
        checkWritable();
        // Interning makes equal key strings share one instance; a null key throws
        // NullPointerException here.
        return super.put(key.intern(), value);
    }

    // Returns a plain writable HashMap copy, so the read-only flag, Entity and AppTag are not
    // carried over.
    @Override
    public HashMap<String, Object> clone() {
        return new HashMap<String, Object>(this);
    }

    // Creates T through its no-argument constructor, wrapping any failure, then sets each entry by
    // name through the class's MemberAccessor.
    public <T> T select(Class<T> t) throws RuntimeException {
        T obj;
        try {
            obj = t.newInstance();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        MemberAccessor ma = MemberAccessor.forClass(t);
        for (Entry<String, Object> e : this.entrySet()) {
            ma.set(obj, e.getKey(), e.getValue());
        }
        return obj;
    }

    public Object readAppTag() {
        return this.AppTag;
    }

    public Object writeAppTag(Object tag) {
        this.AppTag = tag;
        return this.AppTag;
    }

    @Override
    public int hashCode() {
        return this.Entity == null ? super.hashCode() : this.Entity.hashCode();
    }

    // Two rows read from a database compare by their entities; any other Local or map compares by
    // its entries.
    @Override
    public boolean equals(Object obj) {
        return this.Entity != null && obj instanceof Local && ((Local) obj).Entity != null
                ? this.Entity.equals(((Local) obj).Entity) : super.equals(obj);
    }
}
