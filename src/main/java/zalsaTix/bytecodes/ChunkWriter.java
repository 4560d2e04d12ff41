/*
 * Packs offset-sorted blocks into a contiguous stream without storing the gaps between them,
 * recording for each run of written bytes its offset in the target address space. writeChunks
 * sorts the blocks, calls skipBytes for each gap, then writes the block. build closes the final
 * run and wraps a copy of the bytes, with the ranges, in a ChunkedBytes. ChunkedBytes.writeTo
 * replays each range at base.start plus the range offset, consuming data sequentially.
 */
package zalsaTix.bytecodes;

public final class ChunkWriter {
	long lastPos, outPos;

	ObjectList<PageAddress> ranges;
	public final DataWriter stream;

	public ChunkWriter(DataWriter binStream) {
		stream = binStream;
		stream.seek(0);
		lastPos = 0;
		outPos = 0;
		ranges = new ObjectList<>();
	}

	public void skipBytes(int length) {
		if (length < 0) {
			Errors.failEmpty();
		}
		if (length == 0) {
			return;
		}
		long len = stream.position() - lastPos;
		if (len < 0) {
            Errors.failEmpty();
        }
		if (len > 0) {
			ranges.add(new PageAddress(outPos, (int) len));
		}
		// outPos advances by the pending run plus the gap; e.g. 5 bytes written, then
		// skipBytes(3), records range (0,5) and sets outPos to 8.
		outPos += length + len;
		lastPos = stream.position();
	}

	public DecodedRow build(PageAddress address) {
		long len = stream.position() - lastPos;
		if (len < 0) {
            Errors.failEmpty();
        }
		if (len > 0) {
			ranges.add(new PageAddress(outPos, (int) len));
		}
		byte[] data = new byte[stream.tell()];
		ArrayUtil.copy(stream.toArray(), 0, data, 0, data.length);
		return new ChunkedBytes(data, ranges, address);
	}

	public static DecodedRow writeChunks(PageAddress address, ObjectList<BlockTypes.IndexedBlock> blocks, DataWriter ds) {
		blocks.sort();

		ChunkWriter writer = new ChunkWriter(ds);
		int lastIndex = 0;
		for (BlockTypes.IndexedBlock block : blocks) {
			writer.skipBytes(block.index - lastIndex);
			lastIndex = block.index + block.data.length;
			if (lastIndex > address.length) {
				Errors.failWith(lastIndex + " Over " + address.length);
			}
			writer.stream.writeBytes(block.data);
		}
		return writer.build(address);
	}

	static class ChunkedBytes implements DecodedRow {
		private byte[] data;
		private ObjectList<PageAddress> ranges;
		private PageAddress base;

		public ChunkedBytes(byte[] data, ObjectList<PageAddress> ranges, PageAddress base) {
			this.data = data;
			this.ranges = ranges;
			this.base = base;
		}

		@Override
		public void writeTo(Versioned vs) {
			int count = ranges.size();
			int inPos = 0;
			for (int i = 0; i < count; i++) {
				PageAddress r = ranges.get(i);
				vs.writeAt(base.start + r.start, data, inPos, r.length);
				inPos += r.length;
			}
		}
	}
}
