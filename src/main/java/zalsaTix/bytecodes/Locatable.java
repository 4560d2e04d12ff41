package zalsaTix.bytecodes;

/**
 * Interface for entities that have a storage location (address) and a page id.
 */
public interface Locatable {
	/**
	 * Read by PageAddress.fromLocatable to get a stored address.
	 */
	PageAddress toKey();
	long pageId();
}
