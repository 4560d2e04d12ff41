/*
 * Called once per CacheEntry to obtain the ValueLoader for it.
 */
package zalsaTix.bytecodes;

/**
 * Builds the value of a cache entry from its bytes.
 */
public interface PageFactory {
	ValueLoader create(CacheEntry entry);
}
