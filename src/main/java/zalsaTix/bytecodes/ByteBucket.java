/*
 * read takes a long position and fills buffer from offset for count bytes; implementations define
 * its int result.
 */
package zalsaTix.bytecodes;

/**
 * A source read at absolute positions.
 */
public interface ByteBucket {
	int read(long position, byte[] buffer, int offset, int count);
}
