/*
 * Plain holder that LocalDatabase.getStatus fills with a session count and the data store's
 * recorded failure.
 */
package zalsaTix.LocalServer;

public final class DBStatus {
    public int BoxCount;
    public Throwable Shutdown;
}
