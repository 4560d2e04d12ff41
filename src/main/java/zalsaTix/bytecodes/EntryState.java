/*
 * States are singletons compared by identity; the LoadingState subclass lets one instanceof test
 * catch both NEW and ALLOCATED.
 */
package zalsaTix.bytecodes;

/**
 * The state of a cache entry. A LoadingState entry holds an address newly taken by its session,
 * with no committed content: NEW came from the free stacks, ALLOCATED from the end of the file.
 */
public class EntryState {
	public static class LoadingState extends EntryState {
	}

	public static final EntryState NEW = new LoadingState();
	public static final EntryState ALLOCATED = new LoadingState();
	public static final EntryState MODIFIED = new EntryState();
	public static final EntryState INSERTED = new EntryState();
	public static final EntryState UNCHANGED = new EntryState();
	/**
	 * LOADING is a plain EntryState, so the LoadingState test does not match it.
	 */
	public static final EntryState LOADING = new EntryState();
	public static final EntryState ASSIGNED = new EntryState();
}
