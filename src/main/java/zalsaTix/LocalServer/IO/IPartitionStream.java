/*
 * Adds one check, Suitable, taking a long position and an int length, to IBStream.
 */
package zalsaTix.LocalServer.IO;

/**
 * A stream that tells whether a range may be written to it.
 */
public interface IPartitionStream extends IBStream {

    boolean Suitable(long position, int length);

}
