/*
 * Runtime exception that keeps the database opened before the failure in a public final field, so
 * a caller that catches it can still reach that database.
 */
package zalsaTix.LocalServer.E;

import zalsaTix.LocalServer.Database;

/**
 * Unchecked; carries the database that was opened before the update failed.
 */
public final class UpdateException extends RuntimeException {

    private static final long serialVersionUID = 8519420739596722389L;

    public final Database database;

    public UpdateException(Database database, String msg) {
        super(msg);
        this.database = database;
    }

}
