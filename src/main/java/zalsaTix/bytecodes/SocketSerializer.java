/*
 * Encodes a socket as its UUID, then the source and destination addresses as longs. readSocket
 * must read the fields in the same order.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.Replication.Socket;

public class SocketSerializer implements ValueCodec {
	public static ValueCodec<Socket> serializer = new SocketSerializer();

	@Override
	public Object read(DataBuffer stream) {
		return readSocket(stream);
	}

	@Override
	public void write(DataWriter stream, Object value) {
		writeSocket(stream, (Socket) value);
	}

	public void writeSocket(DataWriter stream, Socket socket) {
		stream.writeUUID(socket.ID);
		stream.writeLong(socket.SourceAddress);
		stream.writeLong(socket.DestAddress);
	}

	public Socket readSocket(DataBuffer stream) {
		// Java evaluates arguments from left to right, so the three reads consume the ID, source
		// and destination in the order they were written.
		return Socket.Create(stream.readUUID(), stream.readLong(),
				stream.readLong());
	}
}
