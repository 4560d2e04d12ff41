/*
 * Abstract source of databases by numeric address; getInstance may throw the unchecked
 * UpdateException, which still carries the opened database.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.UpdateException;

/**
 * Gives the database at an address, and closes them all.
 */
public abstract class DatabaseServer {

    public abstract void close() throws RuntimeException;

    public abstract Database getInstance(long address) throws UpdateException,
            RuntimeException;
}
