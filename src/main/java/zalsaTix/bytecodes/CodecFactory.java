/*
 * Chooses a value codec for a class. byte[] gets the shared ByteArrayCodec, and every other class
 * gets a TypeCodec around an ObjectCodec, built on first request and cached per class.
 */
package zalsaTix.bytecodes;

public final class CodecFactory {

	static final class CodecCache {
		/**
		 * Keyed by class and filled lazily by cachedCodec.
		 */
		public static final SafeMap<Class<?>, TypeCodec<?>> cache = new SafeMap(
				256);

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public static <T> TypeCodec<T> create(Class<T> cls) {
			ObjectCodec objectCodec = new ObjectCodec(cls);
			return new TypeCodec(objectCodec);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T, R extends ValueCodec<T>> R codecFor(Class<T> cls) {
		// Checked before the cache, so byte[] never reaches ObjectCodec.
		if (cls == byte[].class) {

			return (R) ByteArrayCodec.INSTANCE;
		}
		return (R) cachedCodec((Class) cls);
	}

	private static <T> ValueCodec<T> cachedCodec(Class<T> clazz) {
		TypeCodec codec = CodecCache.cache.get(clazz);
		// A miss builds and stores the codec, so later calls for the same class get that instance
		// back.
		if (codec == null) {
			codec = CodecCache.create(clazz);
			CodecCache.cache.putAndGrow(clazz, codec);
		}
		return codec;
	}

	static final class ByteArrayCodec implements ValueCodec<byte[]> {
		public final static ByteArrayCodec INSTANCE = new ByteArrayCodec();

		private ByteArrayCodec() {
		}

		public Object read(DataBuffer buffer) {
			return readBytes(buffer);
		}

		public void write(DataWriter buffer, byte[] value) {
			write(buffer, value, null);
		}

		/**
		 * outNullIndex plays no part here; the array goes straight to writeBytes.
		 */
		public void write(DataWriter buffer, byte[] value, NamedBytes outNullIndex) {
			buffer.writeBytes(value);
		}

		public byte[] readBytes(DataBuffer buffer) {
			return Errors.failEmpty();
		}
	}
}
