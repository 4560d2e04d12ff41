/*
 * Adds callbacks that receive the Socket when data is received and when it is flushed.
 */
package zalsaTix.LocalServer.Replication;

public interface IBoxRecycler2 extends IBoxRecycler {
    void onReceiving(Socket socket);

    void onFlushed(Socket socket);
}
