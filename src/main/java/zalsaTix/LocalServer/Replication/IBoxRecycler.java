package zalsaTix.LocalServer.Replication;

import java.io.Closeable;

/**
 * Receives each commit's data; released with the database.
 */
public interface IBoxRecycler extends Closeable {
    // normal is false when the data is replayed from the swap file at open.
    void onReceived(Socket socket, BoxData outBox, boolean normal);
}
