/*
 * Wraps one fixed DecodedRow as a ValueLoader: load ignores its arguments and returns that row,
 * and ByteEmpty's row writes nothing.
 */
package zalsaTix.bytecodes;

public final class ValueHolder implements ValueLoader {
	public static final ValueHolder ByteEmpty;

	static {
		ByteEmpty = new ValueHolder(NullValueWriter.INSTANCE);
	}

	final DecodedRow writer;

	public ValueHolder(DecodedRow dr) {
		this.writer = dr;
	}

	public DecodedRow load(CacheEntry entry, FixedStream swapBuffer) {
		return this.writer;
	}

	public static class NullValueWriter implements DecodedRow {
		public static final NullValueWriter INSTANCE = new NullValueWriter();

		public void writeTo(Versioned w) {

		}
	}
}
