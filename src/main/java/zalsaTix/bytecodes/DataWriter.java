/*
 * DataBuffer subtype with the same two constructors, used as the target that TableCodec writes
 * into.
 */
package zalsaTix.bytecodes;

public class DataWriter extends DataBuffer {
	
	public DataWriter( byte[] b) {
		super(b);
	}
	
	public DataWriter(int len) {
		super(len);
	}
	
}
