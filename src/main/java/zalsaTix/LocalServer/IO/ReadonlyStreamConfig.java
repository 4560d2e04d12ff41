/*
 * Serves reads from a fixed list of files and answers writable requests with an EmptyIBStream of
 * length 32 that keeps nothing.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.SwapType;

import java.io.File;

public class ReadonlyStreamConfig extends DatabaseConfig {

    private File[] readStreams;
    private int cpos;

    public ReadonlyStreamConfig(File... readStreams) {
        this.SwapFileBuffer = 1;
        this.readStreams = readStreams;
        this.ReadStreamCount = (byte) readStreams.length;
        cpos = readStreams.length;
    }

    @Override
    public SwapType GetSwapType() {
        return SwapType.None;
    }

    @Override
    public boolean ExistsStream(String path) {
        return false;
    }

    @Override
    public IBStream CreateStream(String path, StreamAccess access) {
        if (access == StreamAccess.ReadWrite) {
            return new CacheStreamConfig.EmptyIBStream(32, null);
        }
        // Files are handed out from the end: with three files, successive reads get indexes 2, 1
        // and 0, and a fourth read would index -1.
        cpos--;
        return new BoxFileStreamConfig.BStream(readStreams[cpos], access);
    }
}
