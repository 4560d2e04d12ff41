/*
 * Holds nothing but the message passed to RuntimeException; the fixed serialVersionUID keeps its
 * serialized form stable.
 */
package zalsaTix.LocalServer.E;

/**
 * Unchecked, so it passes through methods without a throws clause.
 */
public final class BoxDBVersionException extends RuntimeException {

    private static final long serialVersionUID = 3810810193336748115L;

    public BoxDBVersionException(String msg) {
        super(msg);
    }

}
