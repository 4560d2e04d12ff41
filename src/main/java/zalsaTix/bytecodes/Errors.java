/*
 * Failure helpers that throw unchecked exceptions; toRuntime wraps checked throwables and passes
 * runtime ones through unchanged.
 */
package zalsaTix.bytecodes;

public final class Errors {

	public static boolean debugEnabled = false;

	public static RuntimeException toRuntime(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		return new RuntimeException(t);
	}

	/**
	 * Generic only so that calls fit wherever any value is expected; it always throws, with the
	 * message prefixed by "DB:".
	 */
	public static<T> T failWith(String message) {
		throw new RuntimeException("DB:" + message);
	}

	public static<T> T failEmpty() {
		return failWith("");
	}

	public static<T> T rethrow(Throwable t) {
		throw toRuntime(t);
	}
}
