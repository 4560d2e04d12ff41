/*
 * Adds position handling to the byte-array contract through seek, tell and position.
 */
package zalsaTix.bytecodes;

public abstract interface ByteCursor extends ByteArrayProvider {
	public abstract void seek(int index);
	public abstract int tell();
	public abstract int position();
}
