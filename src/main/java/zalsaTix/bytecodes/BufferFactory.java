/*
 * Creates FixedStream buffers of a requested capacity; the two newX variants first raise the size
 * to at least 1 and then set slot 0 or slot 1 on the new stream, and CONFIG_KEYS holds two
 * configuration key names.
 */
package zalsaTix.bytecodes;

public final class BufferFactory {
	public static final String[] CONFIG_KEYS = new String[] {
			"DatabaseConfig.SwapMemoryBuffer", "DatabaseConfig.SwapFileBuffer" };

	public static FixedStream createBuffer(int capacity) {

		return new FixedStream(capacity);
	}

	/**
	 * Zero and negative sizes become 1, so a FixedStream is always created with a capacity of at
	 * least 1.
	 */
	public static FixedStream newCleared(int size) {
		if (size < 1) {
			size = 1;
		}
		FixedStream ms = new FixedStream(size);
		ms.setSlot(0);
		return ms;
	}

	public static FixedStream newMarked(int size) {
		if (size < 1) {
			size = 1;
		}
		FixedStream ms = new FixedStream(size);
		ms.setSlot(1);
		return ms;
	}

}
