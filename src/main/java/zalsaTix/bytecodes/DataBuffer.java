/*
 * ByteBufferStream subtype that adds only constructors taking a byte array or a length; TableCodec
 * reads from it.
 */
package zalsaTix.bytecodes;

public class DataBuffer extends ByteBufferStream {

	public DataBuffer(byte[] b) {
		super(b);
	}
	
	public DataBuffer(int len) {
		super(len);
	}
	
}
