/*
 * Copies a local database under a new database name by delegating to BackupHelper.backupIfEmpty;
 * the address overload first turns the address into its default name.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.LocalDatabaseServer;
import zalsaTix.bytecodes.BackupHelper;
import zalsaTix.bytecodes.DatabaseInstance;

public class BoxDefragment {

    public static boolean TableCopyOrder = true;

    public static int CopyBatch = 1000;

    public static boolean copy(LocalDatabaseServer.LocalDatabase origin, long new_db_address) {
        // A zero or negative address returns false without copying anything.
        if (new_db_address <= 0) {
            return false;
        }
        return copy(origin, DatabaseConfig.GetNameByAddrDefault(new_db_address));
    }

    public static boolean copy(LocalDatabaseServer.LocalDatabase origin, String new_address_name) {
        return BackupHelper.backupIfEmpty(
                (DatabaseInstance) origin.gdb(), new_address_name);
    }

}
