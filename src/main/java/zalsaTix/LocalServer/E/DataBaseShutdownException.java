/*
 * Message-only runtime exception; DataContext.dispose stores one in failure, so later commits and
 * aborts rethrow it.
 */
package zalsaTix.LocalServer.E;

/**
 * Unchecked, so it passes through methods without a throws clause.
 */
public final class DataBaseShutdownException extends RuntimeException {

    private static final long serialVersionUID = -6552671387602655703L;

    public DataBaseShutdownException(String msg) {
        super(msg);
    }

}
