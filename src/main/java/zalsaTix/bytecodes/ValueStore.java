/*
 * Stores serialized values as byte blocks inside a DataContext transaction, addressed by
 * PageAddress keys that carry a start and a block length. Writers serialize into the transaction's
 * shared swap buffer, copy the used bytes out, and register them as ByteSource entries. Readers
 * resolve an entry back to a ByteSource and deserialize its bytes. A value that no longer fits its
 * block is deleted and given a new block, so callers must keep the key that upsert returns.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.Local;

public final class ValueStore {
	final DataContext.Transaction store;

	public static ValueStore wrap(DataContext.Transaction store) {
		return new ValueStore(store);
	}

	/**
	 * Only the first tell() bytes of the stream are copied, because the array from toArray() can
	 * be longer than the written data.
	 */
	public static DecodedRow decode(CacheEntry entry, FixedStream buffer) {
		byte[] buf = new byte[buffer.tell()];
		ArrayUtil.copy(buffer.toArray(), 0, buf, 0, buf.length);
		return new ByteSource(buf).load(entry, null);
	}

	public static class ByteSource implements ValueLoader {

		public static class ByteSourceFactory implements PageFactory {
			public static final ByteSourceFactory INSTANCE = new ByteSourceFactory();

			public ValueLoader create(CacheEntry entry) {
				return new ByteSource(entry.getBytes());
			}
		}

		private byte[] data;
		public Local Local;

		public ByteSource(byte[] buffer) {
			this.data = buffer;
		}

		public byte[] getBytes() {
			return this.data;
		}

		public DecodedRow load(CacheEntry entry, FixedStream swapBuffer) {
			// Returns a BytesWriter, which writes the data at the start address of the entry's
			// key.
			return new BytesWriter(this, entry.toKey());
		}

		final static class BytesWriter implements DecodedRow {
			public BytesWriter(ByteSource bs, PageAddress address) {
				this.bs = bs;
				this.address = address;
			}

			ByteSource bs;
			PageAddress address;

			public void writeTo(Versioned ver) {
				// Writes only as many bytes as both the data and the block hold: 40 bytes of data
				// in a 64-byte block write 40 bytes, while 80 bytes write only the first 64.
				int len = Math.min(bs.data.length, address.length);
				ver.writeAt(address.start, bs.data, 0, len);
			}
		}
	}

	public ValueStore(DataContext.Transaction store) {
		this.store = store;

	}

	/**
	 * Fails if the data is longer than the block. A null buffer allocates the block with an empty
	 * value that writes nothing. The data is copied, so the caller may reuse its buffer.
	 */
	final public PageAddress writeSlice(int blockLen, byte[] buffer,
			int offset, int length) {
		if (length > blockLen) {
			Errors.failEmpty();
		}
		ByteSource bs = null;
		PageAddress key = null;
		if (buffer == null) {
			key = store.newEntry(blockLen, ValueHolder.ByteEmpty).toKey();
		} else {
			byte[] data = new byte[length];
			ArrayUtil.copy(buffer, offset, data, 0, data.length);
			bs = new ByteSource(data);
			key = store.newEntry(blockLen, bs).toKey();
		}
		return key;
	}

	final public void writeBytes(PageAddress key, byte[] buffer, int offset,
			int length) {
		if (length > key.length) {
			Errors.failEmpty();
		}
		byte[] data = new byte[length];
		ArrayUtil.copy(buffer, offset, data, 0, data.length);
		store.putValue(key, new ByteSource(data));
	}

	final public void patch(PageAddress key,
			ObjectList<BlockTypes.IndexedBlock> blocks) {
		// Builds the full patched image by laying each block's data at its index over the current
		// bytes, sized to the key's length.
		byte[] buffer = ArrayUtil.copyOf(this.readBytes(key), key.length);
		for (BlockTypes.IndexedBlock block : blocks) {
			ArrayUtil.copy(block.data, 0, buffer, block.index, block.data.length);
		}
		FixedStream mp = store.getSwapBuffer();
		mp.seek(0);
		// The stored value keeps the full image for later reads, but its load returns this
		// ChunkWriter result rather than a writer for the whole image.
		DecodedRow writer = ChunkWriter.writeChunks(key, blocks, mp);
		store.putValue(key, new PreloadedBytes(buffer, writer));
	}

	final static class PreloadedBytes extends ByteSource {
		private DecodedRow writer;

		public PreloadedBytes(byte[] bytes, DecodedRow writer) {
			super(bytes);
			this.writer = writer;
		}

		@Override
		public DecodedRow load(CacheEntry entry, FixedStream mp) {
			return this.writer;
		}
	}

	final public void delete(PageAddress key) {
		store.markDeleted(key);
	}

	final public ByteSource getSource(PageAddress key) {
		// The cast requires the entry to resolve to a ByteSource or a subclass such as
		// PreloadedBytes.
		return (ByteSource) store.readEntry(key).resolveValue(
				ByteSource.ByteSourceFactory.INSTANCE);
	}

	final public byte[] readBytes(PageAddress key) {
		return getSource(key).getBytes();
	}

	final public <V> V read(PageAddress key, ValueCodec<V> serializer) {
		return (V) serializer.read(new FixedStream(this.readBytes(key)));
	}

	/**
	 * @param allocSpace
	 *            block size to allocate; {@literal <=}0 picks a power of 2
	 *            that fits the value
	 */
	final public <V> PageAddress insert(V value,
			ValueCodec<V> serializer, NamedBytes names, int allocSpace) {
		FixedStream mp = store.getSwapBuffer();
		mp.seek(0);
		serializer.write(mp, value, names);
		int needLen = mp.tell();
		int blockLen = allocSpace;
		// An explicit size that is too small is raised to the serialized length: allocSpace 50
		// with 100 bytes needed gives 100, while allocSpace 200 stays 200.
		if (blockLen > 0) {
			if (blockLen <= needLen) {
				blockLen = needLen;
			}
		} else {
			blockLen = PageTracker.minPowerOf2AtLeast64(needLen);
		}
		// writeSlice copies the used bytes out, so the swap buffer can be reused afterwards.
		return writeSlice(blockLen, mp.toArray(), 0, mp.tell());
	}

	final public <V> void writeValue(PageAddress key, V value,
			ValueCodec<V> serializer) {
		if (key.isEmpty()) {
			Errors.failEmpty();
		}
		FixedStream mp = store.getSwapBuffer();
		mp.seek(0);
		serializer.write(mp, value);
		// Raises SpaceAllocOver with the block length and the needed length when the value has
		// outgrown its block.
		if (mp.tell() > key.length) {
			Message.SpaceAllocOver.raise(key.length, mp.tell());
		}
		writeBytes(key, mp.toArray(), 0, mp.tell());
	}

	final public <V> PageAddress upsert(PageAddress key, V value,
			ValueCodec<V> serializer, NamedBytes names) {
		if (key.isEmpty()) {
			return Errors.failEmpty();
		}
		FixedStream mp = store.getSwapBuffer();
		mp.seek(0);
		serializer.write(mp, value, names);
		int dataSize = mp.tell();
		byte[] buffer = mp.toArray();
		// If the value fits, it is overwritten in place and the same key is returned; otherwise
		// the old block is deleted and the value moves to a new block with a different key.
		if (dataSize <= key.length) {
			writeBytes(key, buffer, 0, mp.tell());
		} else {
			delete(key);
			key = writeSlice(
					PageTracker.minPowerOf2AtLeast64(dataSize), buffer,
					0, mp.tell());
		}
		return key;
	}
}
