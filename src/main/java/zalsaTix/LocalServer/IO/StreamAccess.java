/*
 * Two fixed access modes compared by identity; the private constructor allows no others.
 */
package zalsaTix.LocalServer.IO;

public final class StreamAccess {

    public static final StreamAccess Read = new StreamAccess();
    public static final StreamAccess ReadWrite = new StreamAccess();

    private StreamAccess() {
    }
}
