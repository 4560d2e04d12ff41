/*
 * Random-access byte stream contract: positional reads and writes, length control, write
 * bracketing, flushing and disposal.
 */
package zalsaTix.LocalServer.IO;

public interface IBStream {

    void BeginWrite(long appID, int length);

    void Flush();

    void EndWrite();

    void Dispose();

    long Length();

    void SetLength(long value);

    int Read(long position, byte[] buffer, int offset, int count);

    void Write(long position, byte[] buffer, int offset, int count);

}
