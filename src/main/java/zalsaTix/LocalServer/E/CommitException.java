/*
 * Message-only runtime exception with a fixed serialVersionUID; it adds no fields or behaviour of
 * its own.
 */
package zalsaTix.LocalServer.E;

/**
 * Unchecked, so it passes through methods without a throws clause.
 */
public final class CommitException extends RuntimeException {

    private static final long serialVersionUID = -2057999807775150185L;

    public CommitException(String msg) {
        super(msg);
    }

}
