/*
 * Page cache in two generations: lookups try current first, then previous, and a hit in previous
 * is copied into current. put adds key.length to bytesCached only for keys new to current. When no
 * pins remain and bytesCached exceeds half the configured size, current becomes previous and an
 * empty map takes its place, so entries not touched for a whole generation drop out. Rotation is
 * only checked in unpin, so work between pin and unpin never sees the maps swap.
 */
package zalsaTix.bytecodes;

import java.util.concurrent.atomic.AtomicInteger;

public final class DoubleBufferCache {
	String pendingName;
	private final long threshold;
	private long bytesCached;
	SafeMap<PageAddress, CacheEntry> previous;
	SafeMap<PageAddress, CacheEntry> current;
	AtomicInteger pinCount;

	public DoubleBufferCache(long bundleCacheSize) {
		// The threshold is half the configured size and at least 1; e.g. 1000 gives 500, while 1
		// gives 0, which is raised to 1.
		long firstThreshold = bundleCacheSize / 2;
		this.threshold = firstThreshold > 0 ? firstThreshold : 1;
		this.bytesCached = 0;
		this.previous = new SafeMap<PageAddress, CacheEntry>(1024);
		this.current = new SafeMap<PageAddress, CacheEntry>(1024);
		this.pinCount = new AtomicInteger(0);
	}

	public final void pin() {
		this.pinCount.incrementAndGet();
	}

	/**
	 * Subtracts count from the pins, then rotates if the count has reached zero and the cache is
	 * over the threshold.
	 */
	public final void unpin(int count) {
		this.pinCount.addAndGet(0 - count);
		this.rotateIfNeeded();
	}

	public final CacheEntry getOrPut(PageAddress key, CacheEntry value) {
		CacheEntry result = this.current.get(key);
		return result == null ? this.put(key, value) : result;
	}

	/**
	 * Replacing the value of an existing key leaves bytesCached unchanged.
	 */
	public final CacheEntry put(PageAddress key, CacheEntry value) {
		if (this.current.put(key, value) == null) {
			this.bytesCached += key.length;
		}
		return value;
	}

	public final CacheEntry get(PageAddress key) {
		CacheEntry result = this.current.get(key);
		if (result == null) {
			result = this.previous.get(key);
			if (result != null) {
				result = this.put(key, result);
			}
		}
		return result;
	}

	// Once unpinned and over the threshold, the current map becomes the previous one
	private void rotateIfNeeded() {
		if (this.pinCount.get() == 0 && this.bytesCached > this.threshold) {
			String name = this.pendingName;
			if (name != null) {
				// Reports the name, threshold * 2 (roughly the configured size) and the bytes
				// cached, then clears pendingName, so each setPendingName leads to at most one
				// report.
				Message.DefinitionMismatch.print(name, this.threshold * 2, this.bytesCached);
				this.pendingName = null;
			}
			this.previous = this.current;
			// The new map starts at twice the size of the map that was retired.
			this.current = new SafeMap<PageAddress, CacheEntry>(
					Math.abs(this.previous.size() * 2));
			this.bytesCached = 0;
		}
	}

	public final void setPendingName(String name) {
		this.pendingName = name;
	}
}
