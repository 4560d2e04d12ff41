/*
 * Supplies the row that writes a cache entry's bytes, with a swap buffer available to
 * implementations.
 */
package zalsaTix.bytecodes;

public interface ValueLoader {
	DecodedRow load(CacheEntry entry, FixedStream swapBuffer);
}
