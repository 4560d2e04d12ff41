/*
 * Opens database streams as files under a root directory, creating a missing file before wrapping
 * it in a BStream. Root sets a shared static root, and each new config copies it into
 * LocalRootPath when it is built, so Root must be called before construction to affect that
 * config. BStream gives positional reads and writes over a RandomAccessFile. When SingleProcess is
 * on, a writable open takes an exclusive one-byte lock that fails if the file is already held.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.Errors;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.OverlappingFileLockException;

public class BoxFileStreamConfig extends DatabaseConfig {

    public static String RootPath = "";
    public static boolean SingleProcess = true;

    public String LocalRootPath;

    /**
     * A null or blank path leaves RootPath unchanged and is returned as given; otherwise the fixed
     * form is both stored and returned.
     */
    public static String Root(String path) {
        if (path != null && path.trim().length() != 0) {
            path = GlobalDatabaseConfig.FixRoot(path);
            RootPath = path;
        }
        return path;
    }

    public BoxFileStreamConfig() {
        this.LocalRootPath = RootPath;
        this.CacheLength = mb(256);
        this.FileIncSize = (int) mb(2);
        this.ReadStreamCount = 4;
    }

    @Override
    public IBStream CreateStream(String path, StreamAccess access) throws RuntimeException {
        IBStream bs;
        try {
            // The path is appended to LocalRootPath with no separator added, so any separator must
            // already end the root or start the path.
            String fullpath = LocalRootPath + path;
            File f = new File(fullpath);
            if (!f.exists()) {
                f.createNewFile();
            }
            bs = new BoxFileStreamConfig.BStream(f, access);
        } catch (Throwable ex) {
            bs = Errors.rethrow(ex);
        }
        return bs;
    }

    @Override
    public boolean ExistsStream(String path) {
        String fullpath = LocalRootPath + path;
        return new File(fullpath).exists();
    }

    /**
     * Forces written content to the storage device through the file descriptor; BStream.Flush
     * itself does nothing.
     */
    protected void DoFlush(RandomAccessFile file) throws RuntimeException {
        try {
            file.getFD().sync();
        } catch (Throwable ex) {
            Errors.rethrow(ex);
        }
    }

    protected static final class BStream implements IBStream {

        RandomAccessFile rFile;
        private boolean isWritable = false;

        public BStream(File f, StreamAccess access) {
            // Any access value other than Read or ReadWrite leaves the mode empty, which
            // RandomAccessFile rejects with IllegalArgumentException.
            String mode = "";
            if (access == StreamAccess.Read) {
                mode = "r";
                isWritable = false;
            } else if (access == StreamAccess.ReadWrite) {
                mode = "rw";
                isWritable = true;
            }
            try {
                rFile = new RandomAccessFile(f, mode);
                // lock one byte near the end of the address space to mark the file as in use by this process
                if (SingleProcess && access != StreamAccess.Read && rFile.getChannel().tryLock(Long.MAX_VALUE - 4, 1, false) == null) {
                    // A null lock means another program holds the byte; a second writable open
                    // inside this JVM instead makes tryLock throw OverlappingFileLockException
                    // itself. The lock lasts until the channel is closed in Dispose.
                    rFile.close();
                    rFile = null;
                    throw new OverlappingFileLockException();
                }
            } catch (Throwable ex) {
                rFile = Disposer.dispose(rFile);
                Errors.rethrow(ex);
            }
        }

        @Override
        public void Dispose() {
            try {
                rFile.close();
                rFile = null;
            } catch (IOException ex) {
                Errors.rethrow(ex);
            }
        }

        @Override
        public void BeginWrite(long appID, int length) {

        }

        @Override
        public void EndWrite() {
        }

        @Override
        public void Flush() {

        }

        @Override
        public long Length() {
            try {
                return rFile.length();
            } catch (IOException ex) {
                return Errors.rethrow(ex);
            }
        }

        @Override
        public void SetLength(long value) {
            try {
                rFile.setLength(value);
            } catch (IOException ex) {
                Errors.rethrow(ex);
            }
        }

        @Override
        public int Read(long position, byte[] buffer, int offset, int count) {
            try {
                rFile.seek(position);
                // May return fewer than count bytes, and returns -1 when position is at or past
                // the end of the file.
                return rFile.read(buffer, offset, count);
            } catch (IOException ex) {
                return Errors.rethrow(ex);
            }
        }

        @Override
        public void Write(long position, byte[] buffer, int offset, int count) {
            try {
                // Writing past the end extends the file.
                rFile.seek(position);
                rFile.write(buffer, offset, count);
            } catch (IOException ex) {
                Errors.rethrow(ex);
            }
        }

        public RandomAccessFile GetRandomAccessFile() {
            return rFile;
        }
    }
}
