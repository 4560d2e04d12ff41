/*
 * Single contract for objects that can hand out their contents as a byte array.
 */
package zalsaTix.bytecodes;

public abstract interface ByteArrayProvider {
	public abstract byte[] toArray();
}
