/*
 * Unchecked exception that carries only a message.
 */
package zalsaTix.LocalServer.E;

public final class OverLimitedException extends RuntimeException {

    private static final long serialVersionUID = -1723367870446456832L;

    public OverLimitedException(String msg) {
        super(msg);
    }

}
