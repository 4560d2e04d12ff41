/*
 * Writes replication data into a SwapStore named after a database address or name. Create builds a
 * BoxFileStreamConfig for this write-side use, and both write methods wrap their input, merged
 * BoxData packets or a raw byte range, into a ReplicationPacket and apply it to the store. close
 * disposes both the store and the config.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.ReplicationPacket;
import zalsaTix.bytecodes.SwapStore;

import java.io.Closeable;

public class Mirror implements Closeable {
    private SwapStore swapStore;

    protected DatabaseConfig config;

    public static Mirror Create(long dbaddress) {
        return Create(dbaddress, null);
    }

    public static Mirror Create(long dbaddress, String rootPath) {
        return Create(dbaddress, rootPath, false);
    }

    public static Mirror Create(long dbaddress, String rootPath,
            boolean allowReadBack) {
        BoxFileStreamConfig config = new BoxFileStreamConfig();
        if (rootPath != null) {
            config.LocalRootPath = GlobalDatabaseConfig.FixRoot(rootPath);
        }
        // Without read-back the swap file buffer is set to 0; the read stream count is 0 and the
        // file growth step 1 in every case.
        if (!allowReadBack) {

            config.SwapFileBuffer = 0;
        }
        config.ReadStreamCount = 0;
        config.FileIncSize = 1;
        return new Mirror(config, dbaddress);
    }

    public Mirror(DatabaseConfig config, long dbaddress) {
        this(config, DatabaseConfig.GetNameByAddrDefault(dbaddress));
    }

    public Mirror(DatabaseConfig config, String dbname) {
        swapStore = SwapStore.create(config, dbname, null);
        this.config = config;
    }

    public void write(BoxData... datas) {
        if (datas == null || datas.length == 0) {
            return;
        }
        // All packets are merged into one ReplicationPacket, so they reach the store in a single
        // apply; null or empty input writes nothing.
        ReplicationPacket rp = ReplicationPacket.merge(BoxData.Convert(datas));
        swapStore.apply(rp);
    }

    public void write(long addr, byte[] buffer, int index, int len) {
        // The fresh socket only gives the packet an identity; the bytes from buffer at index, len
        // of them, are placed at addr.
        ReplicationPacket rp = new ReplicationPacket(Socket.Empty());
        rp.applyRange(addr, len, buffer, index);
        swapStore.apply(rp);
    }

    public void close() {
        swapStore = Disposer.dispose(swapStore);
        config = Disposer.dispose(config);
    }
}
