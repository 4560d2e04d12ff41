/*
 * Abstract database bound to one fixed local address, with boxes opened toward a destination
 * address. cube asks the subclass for a raw Box, while get wraps the database in an AutoBox; the
 * no-argument forms use destination 0. Subclasses supply file readers, the recycler, schema
 * listings and status.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler;

import java.io.Closeable;
import java.util.HashMap;

@SuppressWarnings({ "rawtypes" })
public abstract class Database implements Closeable {

    private final long localAddress;

    public Database(long localAddress) {
        this.localAddress = localAddress;
    }

    public final long localAddress() {
        return this.localAddress;
    }

    protected abstract Box cubeImpl(long destAddress);

    public final Box cube(long destAddress) {
        return cubeImpl(destAddress);
    }

    public final Box cube() {
        return cube(0);
    }

    public final AutoBox get() {
        return this.get(0);
    }

    public final AutoBox get(long destAddress) {
        return new AutoBox(this, destAddress);
    }

    public abstract IBStreamReader createFileReader();

    @Override
    public abstract void close() throws RuntimeException;

    public abstract IBoxRecycler getBoxRecycler();

    public abstract HashMap<String, Object> getSchemata();

    public abstract DBStatus getStatus();
}
