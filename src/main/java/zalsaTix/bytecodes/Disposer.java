/*
 * Frees any object with one call; a thrown exception goes to Errors.rethrow instead of returning.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.IBStream;

import java.io.Closeable;

/**
 * Releases a Releasable, Closeable or IBStream; null is skipped. Always returns null, so a caller
 * can clear its own field with the result.
 */
public final class Disposer {

	public static <T> T dispose(T obj) {
		try {
			// An object that is both Releasable and Closeable gets dispose(), never close().
			if (obj instanceof Releasable) {
				((Releasable) obj).dispose();
			} else if (obj instanceof Closeable) {
				((Closeable) obj).close();
			} else if (obj instanceof IBStream) {
				((IBStream) obj).Dispose();
			}
		} catch (Exception e) {
			Errors.rethrow(e);
		}
		return null;
	}
}
