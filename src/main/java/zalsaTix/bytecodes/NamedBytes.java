/*
 * Holds a name, its byte payload, and an index that starts at -1.
 */
package zalsaTix.bytecodes;

public final class NamedBytes {
	public NamedBytes(String name) {
		this.name = name;
		this.index = -1;
	}

	public int index;
	public String name;
	public byte[] bytes;
}
