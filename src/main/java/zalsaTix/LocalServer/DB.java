/*
 * Opens an embedded database from an in-memory byte array, read-only or cache files, or a
 * directory on disk, and hands out AutoBox sessions on it. Each constructor only picks a
 * DatabaseConfig and an address, and no storage is touched until open(). open() builds the
 * database once through the private FDS server, which returns that config and the recycler set
 * with setBoxRecycler. close() disposes the database, and a later open() builds it again. The
 * static helpers convert objects to and from MemoryStream and format or root paths.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.UpdateException;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.IO.BoxMemoryStreamConfig;
import zalsaTix.LocalServer.IO.CacheStreamConfig;
import zalsaTix.LocalServer.IO.ReadonlyStreamConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.bytecodes.ArrayUtils;
import zalsaTix.bytecodes.FixedStream;
import zalsaTix.bytecodes.Formatter;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;

@SuppressWarnings({ "rawtypes" })
public class DB implements Closeable {

    public static Object Tag;
    // An empty array; passing it to DB(File...) selects the cache-backed config rather than
    // read-only files.
    public static final File[] CacheDBArg = new File[0];

    // Volatile so isClosed can read it without taking the lock that open and close hold.
    private volatile Database database;
    private IBoxRecycler recycler;
    private long address;
    private DatabaseConfig config;

    public static String root(String path) {
        return BoxFileStreamConfig.Root(path);
    }

    public static String toString(Object obj) {
        return Formatter.format(obj);
    }

    // Returns null for a null object. Otherwise it serializes into a stream that starts at 1024
    // bytes and wraps the array with length tell(), so only the written bytes count.
    public static <T> MemoryStream from(T obj) {

        MemoryStream ms = null;
        if (obj == null) {
            return ms;
        }
        FixedStream s = new FixedStream(1024);
        ByteTool.Serialize(obj, s);
        byte[] buf = s.toArray();
        return new MemoryStream(buf, 0, s.tell());
    }

    @SuppressWarnings({ "unchecked" })
    public static <T> T to(Class<T> t, MemoryStream ms)
            throws RuntimeException {
        T obj;
        // A null stream gives null, and an empty stream gives a fresh instance from the
        // no-argument constructor, with failures wrapped in RuntimeException. Anything else is
        // converted from the stream's buffer starting at its index.
        if (ms == null) {
            obj = null;
        } else if (ms.length == 0) {
            try {
                obj = t.newInstance();
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        } else {
            obj = ByteTool.ObjectConvert(t, MemoryStream.helper.getBuffer(ms),
                    ms.index);
        }
        return obj;
    }

    public DB(InputStream is) {
        this(ArrayUtils.readAll(is));
    }

    public DB(byte[] bytes) {
        // A null array is treated as an empty one, so the memory config never holds null.
        if (bytes == null) {
            bytes = new byte[0];
        }
        this.address = 1;
        config = new BoxMemoryStreamConfig(bytes);
    }

    // Returns null unless this DB was built from a byte array.
    public byte[] GetBuffer() {
        return (config instanceof BoxMemoryStreamConfig) ? ((BoxMemoryStreamConfig) config)
                .getBuffer() : null;
    }

    public DB(File... files) {
        this.address = 1;
        // No files, or the empty CacheDBArg, selects the cache config; otherwise the given files
        // are opened read-only.
        if (files == null || files.length == 0) {
            config = new CacheStreamConfig();
        } else {
            config = new ReadonlyStreamConfig(files);
        }
    }

    public DB(long address, String rootPath) {
        this.address = address;
        config = new BoxFileStreamConfig();
        // A blank or null root keeps the config's default path; otherwise FixRoot trims it and
        // adds a trailing separator.
        if (rootPath != null && rootPath.trim().length() != 0) {
            ((BoxFileStreamConfig) config).LocalRootPath = GlobalDatabaseConfig
                    .FixRoot(rootPath);
        }
    }

    public DB() {
        this(1);
    }

    public DB(String rootPath) {
        this(1, rootPath);
    }

    public DB(long address) {
        this(address, null);
    }

    public AutoBox open() throws UpdateException, RuntimeException {
        return this.open(0);
    }

    public AutoBox open(long destAddress) throws UpdateException,
            RuntimeException {
        synchronized (this) {
            // The database is built only on the first open; later calls reuse it, and each call
            // returns a new AutoBox.
            if (this.database == null) {
                try {
                    this.database = (new FDS(this.config, this.recycler)
                            .getInstance(this.address));
                } catch (UpdateException ex) {
                    // On an UpdateException the database is kept before rethrowing. The DB then
                    // counts as open, and later open calls return boxes on it without repeating
                    // the check.
                    database = ex.database;
                    throw ex;
                }
            }
            return new AutoBox(this.database, destAddress);
        }
    }

    @Override
    public void close() throws RuntimeException {
        synchronized (this) {
            if (this.database != null) {
                this.database.close();
                this.database = null;
            }
        }
    }

    public boolean isClosed() {
        return this.database == null;
    }

    public DatabaseConfig.Config getConfig() {
        return this.config.W;
    }

    public void setBoxRecycler(IBoxRecycler recycler) {
        this.recycler = recycler;
    }

    // Mutates and returns the same config object that open() later hands to the server when it
    // first builds the database. From 32K: swap file buffer 65536, swap memory buffer 8192, cache
    // 8 MiB, file growth 65536, and one read stream.
    public DatabaseConfig minConfig() {
        final int f32K = 1024 * 32;
        config.SwapFileBuffer = f32K * 2;
        config.SwapMemoryBuffer = f32K / 4;
        config.CacheLength = config.mb(8);
        config.FileIncSize = f32K * 2;
        config.ReadStreamCount = 1;
        return config;
    }

    // A server whose config and recycler come from the DB rather than being built per address. A
    // new one is made on each first open and is reached afterwards only through the database it
    // returned.
    private final static class FDS extends LocalDatabaseServer {

        final DatabaseConfig cfg;
        final IBoxRecycler recycler;

        public FDS(DatabaseConfig cfg, IBoxRecycler recycler) {
            this.cfg = cfg;
            this.recycler = recycler;
        }

        @Override
        protected DatabaseConfig BuildDatabaseConfig(long address) {
            return cfg;
        }

        @Override
        protected IBoxRecycler BuildBoxRecycler(long address,
                DatabaseConfig config) {
            return this.recycler;
        }
    }

    public static final class AutoBox extends
            zalsaTix.LocalServer.AutoBox {

        public AutoBox(Database coreDB, long destAddress) {
            super(coreDB, destAddress);
        }
    }
}
