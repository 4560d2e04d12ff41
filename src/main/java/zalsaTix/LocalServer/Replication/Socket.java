/*
 * Holds the identity and the source and destination addresses that tag replicated data;
 * SocketLength is the byte count QBuffer reserves for one serialized socket.
 */
package zalsaTix.LocalServer.Replication;

import java.util.UUID;

public final class Socket {
    public static final int SocketLength= 32;
    public Object Tag;
    public UUID ID;
    public long SourceAddress;
    public long DestAddress;

    public static Socket Create(UUID id,long sourceAddr, long destAddr)
    {
        return new Socket(id, sourceAddr, destAddr);
    }

    public static Socket Empty()
    {
        // Each call gives a new random ID with both addresses 0.
        return Create(UUID.randomUUID(),0,0);
    }
    public Socket(UUID id,long sourceAddr, long destAddr)
    {
        this.ID = id;
        this.SourceAddress = sourceAddr;
        this.DestAddress = destAddr;
    }
}
