/*
 * Implementations store count bytes of buffer, starting at offset, at an absolute address.
 */
package zalsaTix.bytecodes;

/**
 * Takes bytes at absolute addresses.
 */
public interface Versioned {
	void writeAt(long address, byte[] buffer, int offset, int count);
}
