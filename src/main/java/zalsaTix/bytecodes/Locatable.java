package zalsaTix.bytecodes;

/**
 * Interface for entities that have a storage location (address) and size.
 */
public interface Locatable {
	/**
	 * Read by PageAddress.fromLocatable to get a stored address.
	 */
	PageAddress toKey();
	long length();
}
