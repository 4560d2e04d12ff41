/*
 * An entry's decoded bytes are pushed into a Versioned target.
 */
package zalsaTix.bytecodes;

/**
 * The decoded bytes of an entry, written out as ranges.
 */
public interface DecodedRow {
	void writeTo(Versioned target);
}
