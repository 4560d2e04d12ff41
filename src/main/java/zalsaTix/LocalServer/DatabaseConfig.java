/*
 * Holds the tuning values and table schema registry used when a database is built, plus hooks for
 * creating storage streams. Tables and indexes are registered either by Java class or by a sample
 * map. The map path goes through the nested Config, which installs the map as the global
 * MemberAccessor.MapAccessor.defaults, renames its keys to base names, registers against
 * Local.class and clears the global again. IsSupported probes whether a second stream sees writes
 * made after its first read.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.bytecodes.MemberAccessor;
import zalsaTix.bytecodes.SafeMap;
import zalsaTix.bytecodes.TableDef;
import zalsaTix.bytecodes.TableSchemaMap;

import java.io.Closeable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DatabaseConfig implements Closeable {

    /**
     * Registry of table definitions; EnsureTable adds to it, and the index methods look tables up
     * in it by name.
     */
    private TableSchemaMap _metadatas = new TableSchemaMap();

    /**
     * Fluent view over this config, created with it and holding a reference back to it.
     */
    public final Config W = new Config(this);

    protected DatabaseConfig() {
    }

    public final long mb(long mb) {
        // Values below 1 are raised to 1, so mb(0) and mb(-3) both give 1048576 and mb(8) gives
        // 8388608; the product is computed as a long.
        return 1024 * 1024 * (mb < 1 ? 1 : mb);
    }

    public int FileIncSize = 131072;
    public long CacheLength = mb(32);
    public byte ReadStreamCount = 1;
    public int SwapFileBuffer = 512 * 1024;
    public int SwapMemoryBuffer = 16 * 1024;

    /**
     * This class creates no stream and returns null, and ExistsStream reports true for any name.
     */
    public IBStream CreateStream(String name, StreamAccess flag) {
        return null;
    }

    public boolean ExistsStream(String name) {
        return true;
    }

    public SwapType GetSwapType() {
        // Any swap file buffer below 1 turns swapping off; the default 512 KiB gives Last.
        return this.SwapFileBuffer < 1 ? SwapType.None : SwapType.Last;
    }

    /**
     * Returns a new random UUID string on every call.
     */
    public String GetDataBaseCreater() {
        return UUID.randomUUID().toString();
    }

    public final Object Metadata() {
        return _metadatas;
    }

    /**
     * Replaces the registry wholesale; the argument must be a TableSchemaMap or the cast throws.
     */
    public final void Metadata(Object dict) {
        this._metadatas = (TableSchemaMap) dict;
    }

    public final <T> void EnsureTable(Class<T> t, String tableName,
            String... names) {
        this._metadatas.addTable(TableDef.create(t, tableName, names));
    }

    /**
     * The table must already be registered under tableName, because the index is added to the
     * definition found there.
     */
    public final <T> void EnsureIndex(Class<T> t, String tableName,
            boolean unique, String... names) {
        this._metadatas.get(tableName).addIndex(t, unique, names);
    }

    public final <T> void EnsureIndex(Class<T> t, String tableName,
            String... names) {
        this.EnsureIndex(t, tableName, false, names);
    }

    /**
     * Same rule as EnsureIndex: the named table must already be in the registry.
     */
    public final <T> void EnsureUpdateIncrementIndex(Class<T> t,
            String tableName, String... names) {
        this._metadatas.get(tableName).addIncIndex(t, names);
    }

    @Override
    public void close() {

    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public final static class Config {
        public Config(DatabaseConfig config) {
            this.DBConfig = config;
        }

        public final DatabaseConfig DBConfig;

        // Static because MemberAccessor.MapAccessor.defaults is global: map-based registrations from
        // any config must not overlap.
        private static final Object Sync = new Object();

        // Rebuilds the global defaults with each key replaced by its TableDef.baseName. When two
        // keys share a base name, the one met later in iteration overwrites the earlier.
        private void ReNameTypeObject() {

            SafeMap<String, Object> defaults = MemberAccessor.MapAccessor.defaults;
            SafeMap<String, Object> m = new SafeMap<String, Object>();

            for (Map.Entry<String, Object> entry : defaults) {
                m.put(TableDef.baseName(entry.getKey()), entry.getValue());
            }

            MemberAccessor.MapAccessor.defaults = m;
        }

        public final <T> Config ensureTable(Class<T> t, String name,
                String... columns) {
            DBConfig.EnsureTable(t, name, columns);
            return this;
        }

        public final <T> Config ensureIndex(Class<T> t, String tbName,
                boolean unique, String... columns) {
            DBConfig.EnsureIndex(t, tbName, unique, columns);
            return this;
        }

        public final <T> Config ensureIndex(Class<T> t, String tbName,
                String... columns) {
            DBConfig.EnsureIndex(t, tbName, columns);
            return this;
        }

        public final <T> Config ensureUpdateIncrementIndex(Class<T> t,
                String name, String... columns) {
            DBConfig.EnsureUpdateIncrementIndex(t, name, columns);
            return this;
        }

        // A Class goes straight to EnsureTable. A map is copied into the global defaults under the
        // Sync lock, and the call recurses with Local.class, which takes the Class branch. The
        // finally block resets the global to null even if registration throws.
        public final Config ensureTable(String name, Object dictOrT,
                String... columns) {

            if (dictOrT instanceof Class) {
                DBConfig.EnsureTable((Class) dictOrT, name, columns);
            } else {
                Map<String, Object> dict = (Map) dictOrT;
                synchronized (Sync) {
                    MemberAccessor.MapAccessor.defaults = new SafeMap<String, Object>(
                            BoxSystem.TypeConvert.ToHashMap(dict));
                    try {
                        String[] cols;
                        // A null or empty column list, or one whose first entry is null, makes
                        // every map key a column; a map with keys id and name yields columns id
                        // and name.
                        if (columns == null || columns.length < 1
                                || columns[0] == null) {
                            Set<String> all = dict.keySet();
                            cols = all.toArray(new String[all.size()]);
                        } else {
                            cols = columns;
                        }
                        // Must run after the defaults are installed, since it reads and replaces
                        // them.
                        ReNameTypeObject();
                        return ensureTable(name, Local.class, cols);
                    } finally {
                        MemberAccessor.MapAccessor.defaults = null;
                    }
                }
            }
            return this;
        }

        public final Config ensureIndex(String tbName, Object dictOrT) {
            // Passes a null column array, so the map path indexes every key of the map.
            return this.ensureIndex(tbName, dictOrT, (String[]) null);
        }

        public final Config ensureIndex(String tbName, Object dictOrT,
                String... columns) {
            return this.ensureIndex(tbName, dictOrT, false, columns);
        }

        // Mirrors the map-or-class handling of ensureTable, with the index registered on
        // Local.class.
        public final Config ensureIndex(String tbName, Object dictOrT,
                boolean unique, String... columns) {

            if (dictOrT instanceof Class) {
                DBConfig.EnsureIndex((Class) dictOrT, tbName, unique, columns);
            } else {
                Map<String, Object> dict = (Map) dictOrT;
                synchronized (Sync) {
                    MemberAccessor.MapAccessor.defaults = new SafeMap<String, Object>(
                            BoxSystem.TypeConvert.ToHashMap(dict));
                    try {
                        String[] cols;
                        if (columns == null || columns.length < 1
                                || columns[0] == null) {
                            Set<String> set = dict.keySet();
                            cols = set.toArray(new String[set.size()]);
                        } else {
                            cols = columns;
                        }
                        ReNameTypeObject();
                        return ensureIndex(tbName, Local.class, unique, cols);
                    } finally {
                        MemberAccessor.MapAccessor.defaults = null;
                    }
                }
            }
            return this;
        }

        // Same map-or-class handling, registering an update-increment index instead.
        public final Config ensureUpdateIncrementIndex(String name,
                Object dictOrT, String... columns) {

            if (dictOrT instanceof Class) {
                DBConfig.EnsureUpdateIncrementIndex((Class) dictOrT, name,
                        columns);
            } else {
                Map<String, Object> dict = (Map) dictOrT;
                synchronized (Sync) {
                    MemberAccessor.MapAccessor.defaults = new SafeMap<String, Object>(
                            BoxSystem.TypeConvert.ToHashMap(dict));
                    try {
                        String[] cols;
                        if (columns == null || columns.length < 1
                                || columns[0] == null) {
                            Set<String> all = dict.keySet();
                            cols = all.toArray(new String[all.size()]);
                        } else {
                            cols = columns;
                        }
                        ReNameTypeObject();
                        return ensureUpdateIncrementIndex(name, Local.class,
                                cols);
                    } finally {
                        MemberAccessor.MapAccessor.defaults = null;
                    }
                }
            }
            return this;

        }
    }

    /**
     * Minus signs become underscores: address 3 gives db3.ibx and -5 gives db_5.ibx.
     */
    public static String GetNameByAddrDefault(long address) {
        return "db" + Long.toString(address).replace('-', '_') + ".ibx";
    }

    /**
     * A null path falls back to a fixed test name. The method writes 5,5 at offset 0 through one
     * stream and reads through a second, then overwrites with 6,6 and reads byte 1 again. It
     * returns true only if the second stream sees the later write.
     */
    public boolean IsSupported(String path) {
        if (path == null) {
            path = "_DB_RW_Test_";
        }
        IBStream writer = this.CreateStream(path, StreamAccess.ReadWrite);
        try {
            IBStream reader = this.CreateStream(path, StreamAccess.Read);
            try {
                writer.Write(0, new byte[] { 5, 5 }, 0, 2);
                writer.Flush();

                reader.Read(0, new byte[1], 0, 1);
                writer.Write(0, new byte[] { 6, 6 }, 0, 2);
                writer.Flush();

                byte[] readBack = new byte[1];

                reader.Read(1, readBack, 0, 1);

                return readBack[0] == 6;
            } finally {
                reader.Dispose();
            }
        } finally {
            writer.Dispose();
        }
    }

}
