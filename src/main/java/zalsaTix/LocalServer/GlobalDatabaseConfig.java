/*
 * Process-wide constants and settings, plus a helper that normalizes a root directory path.
 */
package zalsaTix.LocalServer;

import java.util.Comparator;

public final class GlobalDatabaseConfig {

    public static final class C {
        public static final String zalsaTix = "zalsaTix";
        public static final int MinBlockSize = 32;
        public static final long CacheLength2Block = 1024 * 8;
        public static final long AddrHashTime = 37;
        public static final int DictionaryCount = 32;
        public static final int MaxTableNameLength = 32;
        public static final short UpdateIncrementPos = 1024 * 1;
    }

    /**
     * Static and null unless assigned elsewhere.
     */
    public static Comparator<String> StringComparison = null;

    /**
     * Trims the path and returns it as is if that leaves it empty. Otherwise it adds a trailing
     * separator in the style already used, so a\b becomes a\b\ and a/b becomes a/b/. Paths already
     * ending in either separator are unchanged.
     */
    public static String FixRoot(String path) {
        path = path.trim();
        if (path.length() < 1) {
            return path;
        }
        if (path.endsWith("\\") == false && path.endsWith("/") == false) {

            if (path.contains("\\")) {
                path += "\\";
            } else {
                path += "/";
            }
        }
        return path;
    }
}
