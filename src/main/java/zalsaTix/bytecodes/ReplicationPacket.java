/*
 * Encodes, decodes and merges a replication packet: a socket, an archived flag, a map of page
 * records holding byte ranges at absolute addresses, and an optional list of entity changes.
 * write() puts these fields after a length prefix and a signature, and repeats the socket ID as a
 * check after the records and again after the entities. parse() reads them back in the same order
 * and returns null when any check fails. Merging takes the last packet as the base and adds
 * earlier packets' ranges only where the base has no bytes, so later packets win on overlap.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.LocalServer.VEntity;

import java.util.Map;
import java.util.UUID;

public final class ReplicationPacket {
	/**
	 * Written after the length prefix; parse() rejects any buffer whose second field differs.
	 */
	static final UUID signature = UUID
			.fromString("1180D464-2FD9-41B5-B8D6-44AF1E67DB53");
	public Socket socket;
	private static final ValueCodec<Socket> socketSerializer = SocketSerializer.serializer;
	/**
	 * Keyed by page range; each entry's decoded row writes the byte ranges that belong to that
	 * page.
	 */
	public SafeMap<PageAddress, CacheEntry> records = new SafeMap<PageAddress, CacheEntry>();
	/**
	 * Stays null until addEntity() or parse() fills it; write() encodes null differently from an
	 * empty list, and parse() keeps that difference.
	 */
	public ObjectList<VEntity<Object, PageAddress>> values = null;

	public ReplicationPacket(Socket socket) {
		this.socket = socket;
	}

	public String errorMessage = null;
	public volatile boolean closed = false;
	/**
	 * Records the handle's key and address; Length is left at its default.
	 */
	public void addEntity(String tableName, ActionType actionType, RecordHandle handle) {
		if (values == null) {
			values = new ObjectList<VEntity<Object, PageAddress>>();
		}
		VEntity<Object, PageAddress> ve = new VEntity<Object, PageAddress>();
		ve.TableName = tableName;
		ve.ActionType = actionType;
		ve.Key = handle.getKey();
		ve.Value = handle.getAddress();
		values.add(ve);
	}

	/**
	 * Returns null if the leading length differs from the array length, the signature differs, or
	 * either trailing socket ID differs from the socket just read. With readEntities false the
	 * values section is not read and values stays null.
	 */
	public static ReplicationPacket parse(byte[] buildData,
			boolean readEntities) {
		ReplicationPacket rv = new ReplicationPacket(Socket.Empty());
		// Keeping the raw bytes lets write() copy them back unchanged instead of encoding again.
		rv.buffer = buildData;
		FixedStream buffer = new FixedStream(buildData);
		if (buffer.readInt() != buildData.length) {
			rv = null;
		} else if (!signature.equals(buffer.readUUID())) {
			rv = null;
		} else {
			// The order of these reads must match the order of the writes in write().
			rv.socket = (Socket) socketSerializer.read(buffer);
			rv.archived = buffer.readBoolean();
			readEntries(buffer, rv.records);
			if (!buffer.readUUID().equals(rv.socket.ID)) {
				rv = null;
			} else if (readEntities) {
				// A set flag means no values were written. This mirrors putBoolean(values == null)
				// in write().
				if (!buffer.readFlag()) {
					int size = buffer.readInt();
					rv.values = new ObjectList<VEntity<Object, PageAddress>>();
					for (int i = 0; i < size; i++) {
						VEntity<Object, PageAddress> ve = EntityCodec
								.readEntity(buffer);
						rv.values.add(ve);
					}
				}
				// The second socket ID check guards the end of the values section.
				if (!buffer.readUUID().equals(rv.socket.ID)) {
					rv = null;
				}
			}
		}

		return rv;
	}

	// Writes each range as address, length and bytes
	static class WriterAdapter implements Versioned {
		public WriterAdapter(DataWriter writer) {
			this.writer = writer;
		}

		private DataWriter writer;

		/**
		 * An address of -1 would be read back by readEntries() as the end of the entry's ranges.
		 */
		public void writeAt(long seek, byte[] val, int off, int count) {
			writer.writeLong(seek);
			writer.writeInt(count);
			writer.writeBytes(val, off, count);
		}
	}

	/**
	 * A parsed packet is written back byte for byte from its saved buffer; otherwise the fields
	 * are encoded in the order parse() reads them. Writing starts at position 0 either way.
	 */
	public void write(FixedStream buffer) {
		buffer.seek(0);
		if (this.buffer != null) {
			buffer.writeBytes(this.buffer);
		} else {
			// Placeholder for the total length, which is filled in once the size is known.
			buffer.writeInt(-1);
			buffer.writeUUID(signature);
			socketSerializer.write(buffer, socket);
			buffer.writeBoolean(archived);
			writeEntries(this.records, buffer);
			buffer.writeUUID(socket.ID);
			// putBoolean's result drives the branch: a true flag, meaning values is null, skips
			// the count and the entities.
			if (!buffer.putBoolean(this.values == null)) {
				buffer.writeInt(values.size());
				for (VEntity<Object, PageAddress> ve : values) {
					EntityCodec.writeEntity(ve, buffer);
				}
			}
			buffer.writeUUID(socket.ID);
			// total length goes into the leading int
			int len = buffer.tell();
			// Example: if encoding ends at position 312, then 312 overwrites the -1 placeholder
			// and the stream is left at 312 for the caller.
			buffer.seek(0);
			buffer.writeInt(len);
			buffer.seek(len);
		}
	}

	public boolean archived = false;

	/**
	 * writeEntity and readEntity must keep the same field order: action type, table name, value
	 * segment, length, key.
	 */
	public static class EntityCodec {
		public static void writeEntity(VEntity<Object, PageAddress> ve, FixedStream buffer) {
			buffer.writeActionType(ve.ActionType);
			buffer.writeString(ve.TableName);
			buffer.writeSegment(ve.Value);
			buffer.writeInt(ve.Length);
			DataType.write(buffer, ve.Key);
		}

		public static VEntity<Object, PageAddress> readEntity(
				FixedStream buffer) {
			VEntity<Object, PageAddress> ve = new VEntity<Object, PageAddress>();
			ve.ActionType = buffer.readActionType();
			ve.TableName = buffer.readString();
			ve.Value = buffer.readSegment();
			ve.Length = buffer.readInt();
			ve.Key = DataType.read(buffer);
			return ve;
		}
	}

	/**
	 * Reads entries until it meets an empty page address. Range bytes are not copied: each
	 * SegmentedBuffer holds the whole packet array, records where each range's bytes start in it,
	 * and then skips past them.
	 */
	static void readEntries(DataBuffer buffer,
			SafeMap<PageAddress, CacheEntry> map) {
		for (;;) {
			PageAddress entryKey = buffer.readSegment();
			if (entryKey.isEmpty()) {
				break;
			}
			final SegmentedBuffer mp = new SegmentedBuffer(
					buffer.toArray());
			for (;;) {
				long address = buffer.readLong();
				// -1 ends an entry's list of ranges, as writeEntries() emits it.
				if (address == -1) {
					break;
				}
				int size = buffer.readInt();
				// position() now points at the range's first data byte, and that position is the
				// offset stored.
				mp.addRange(address, size, buffer.position());
				buffer.seek(buffer.position() + size);
			}
			map.putUnique(entryKey, new CacheEntry(entryKey, mp));
		}
	}

	static void writeEntries(SafeMap<PageAddress, CacheEntry> map,
			DataWriter _buffer) {
		WriterAdapter writer = new WriterAdapter(_buffer);
		for (Map.Entry<PageAddress, CacheEntry> me : map) {
			_buffer.writeSegment(me.getKey());
			// Decoding with null and writing through the adapter emits every range of the entry in
			// the format readEntries() parses.
			me.getValue().decode(null).writeTo(writer);
			_buffer.writeLong(-1);
		}
		// The empty address marks the end of the record list for readEntries().
		_buffer.writeSegment(PageAddress.EMPTY);
	}

	public void flush() {

	}

	/**
	 * Views byte ranges inside a shared array; each range pairs a page address and length with the
	 * offset of its bytes in that array.
	 */
	public static class SegmentedBuffer implements DecodedRow {
		public final byte[] buffer;

		public SegmentedBuffer(byte[] buf) {
			this.buffer = buf;
		}

		/**
		 * Returns a copy only when exactly one range exists; with no ranges or several it returns
		 * null.
		 */
		public byte[] toBytes() {
			if (this.ranges == null || this.ranges.size() != 1) {
				return null;
			}
			SegmentRange sr = this.ranges.get(0);
			byte[] r = new byte[sr.range.length];
			ArrayUtil.copy(this.buffer, sr.offset, r, 0, r.length);
			return r;
		}

		public class SegmentRange {
			public PageAddress range;
			public int offset;
		}

		ObjectList<SegmentRange> ranges = null;

		public void addRange(long addr, int len, int offset) {
			if (ranges == null) {
				ranges = new ObjectList<SegmentRange>();
			}
			SegmentRange sr = new SegmentRange();
			sr.offset = offset;
			sr.range = PageAddress.of(addr, len);
			ranges.add(sr);
		}

		public void writeTo(Versioned ver) {
			if (ranges != null) {
				for (SegmentRange range : ranges) {
					ver.writeAt(range.range.start, buffer, range.offset,
							range.range.length);
				}
			}
		}
	}

	/**
	 * Adds a record covering capacity bytes from address, read from buffer at offset when the
	 * packet is written. The array is referenced, not copied, so changes made to it before write()
	 * show up in the output.
	 */
	public void applyRange(long address, int capacity, byte[] buffer,
			int offset) {
		PacketMerger.applyBuffer(this, buffer, address, capacity, offset);
	}

	public byte[] buffer;

	/**
	 * Each buffer is parsed without entities, so the merged result carries no values.
	 */
	public static ReplicationPacket merge(byte[][] srcBuffer) {
		ReplicationPacket[] packets = new ReplicationPacket[srcBuffer.length];
		for (int i = 0; i < srcBuffer.length; i++) {
			packets[i] = ReplicationPacket.parse(srcBuffer[i], false);
		}
		return PacketMerger.mergeSegments(packets, false);
	}

	private static class PacketMerger {

		public static void applyBuffer(ReplicationPacket packet, byte[] buffer,
				long address, int capacity, int offset) {
			// Rejects a range that would run past the end of the caller's array.
			if (buffer.length < offset + capacity) {
				Errors.failWith("Buffer.Length");
			}
			PageAddress entryKey = PageAddress.of(address, capacity);
			RangeWriter rw = new RangeWriter(entryKey, buffer, offset);
			CacheEntry ce = new CacheEntry(entryKey, new ValueHolder(rw));
			packet.records.putUnique(entryKey, ce);
		}

		static class RangeWriter implements DecodedRow {
			PageAddress range;
			byte[] buffer;
			int offset;

			public RangeWriter(PageAddress range, byte[] buffer, int offset) {
				this.range = range;
				this.buffer = buffer;
				this.offset = offset;
			}

			public void writeTo(Versioned w) {
				w.writeAt(range.start, this.buffer, this.offset, this.range.length);
			}
		}

		/**
		 * Gathers the bytes written to it into segments kept in address order within a fixed
		 * range. Bytes already held are kept when a later write overlaps them, so whatever is
		 * accepted first wins.
		 */
		static class SegmentCollector implements Versioned, DecodedRow {

			private PageAddress range;

			public SegmentCollector(PageAddress range) {
				this.range = range;
			}

			/**
			 * The given row's ranges are written in at construction, so its bytes take precedence
			 * over anything accepted later.
			 */
			public SegmentCollector(PageAddress range, DecodedRow dr) {
				this(range);
				this.accept(dr);
			}

			public void accept(DecodedRow dr) {
				dr.writeTo(this);
			}

			static class Segment {
				public long start;
				public byte[] bytes;

				public long Max() {
					return this.start + this.bytes.length;
				}
			}

			private ObjectList<Segment> segments = new ObjectList<Segment>(32);

			public void writeTo(Versioned w) {
				for (Segment s : segments) {
					w.writeAt(s.start, s.bytes, 0, s.bytes.length);
				}
			}

			private Segment makeSegment(long address, byte[] bytes, int offset, int count) {
				Segment s = new Segment();
				s.start = address;
				s.bytes = new byte[count];
				ArrayUtil.copy(bytes, offset, s.bytes, 0, count);
				return s;
			}

			/**
			 * Moves the node's start back to address; it is called only when the new bytes end
			 * exactly at node.start, so the segment stays contiguous.
			 */
			private void prependToSegment(Segment node, long address, byte[] buffer, int offset, int count) {
				node.start = address;
				byte[] old = node.bytes;
				node.bytes = new byte[old.length + count];
				ArrayUtil.copy(buffer, offset, node.bytes, 0, count);
				ArrayUtil.copy(old, 0, node.bytes, count, old.length);
			}

			private void appendToSegment(Segment node, byte[] buffer, int offset, int count) {
				byte[] old = node.bytes;
				node.bytes = new byte[old.length + count];
				ArrayUtil.copy(old, 0, node.bytes, 0, old.length);
				ArrayUtil.copy(buffer, offset, node.bytes, old.length, count);
			}

			/**
			 * A negative count or a write outside this collector's range is rejected through
			 * Errors.failEmpty; a zero count does nothing.
			 */
			public void writeAt(long address, byte[] buffer, int offset, int count) {
				if (count == 0) {
					return;
				}
				if (count < 0) {
					Errors.failEmpty();
				}
				if (address < this.range.start) {
					Errors.failEmpty();
				}
				if (address + count > this.range.end()) {
					Errors.failEmpty();
				}
				// Append
				PageAddress key = PageAddress.of(address, count);
				// Fast paths: bytes starting past the last segment open a new segment, bytes
				// touching its end extend it, and bytes ending before the first segment are
				// inserted at the front.
				if (segments.size() == 0 || key.start > segments.get(segments.size() - 1).Max()) {
					segments.add(makeSegment(address, buffer, offset, count));
					return;
				}
				if (segments.get(segments.size() - 1).Max() == key.start) {
					appendToSegment(segments.get(segments.size() - 1), buffer, offset, count);
					return;
				}
				if (key.end() < segments.get(0).start) {
					segments.insert(0, makeSegment(address, buffer, offset, count));
					return;
				}
				// Insert
				for (int i = 0; i < segments.size(); i++) {
					Segment node = segments.get(i);
					if (key.start >= node.Max()) {
						continue;
					}
					// < node.end
					if (key.end() < node.start) {
						// < node.start
						if (segments.get(i - 1).Max() == key.start) {
							appendToSegment(segments.get(i - 1), buffer, offset, count);
						} else {
							segments.insert(i, makeSegment(address, buffer, offset, count));
						}
						break;
					}
					// >= node.start, < node.end
					if (key.end() == node.start) {
						prependToSegment(node, address, buffer, offset, count);
					} else {
						// On overlap only the parts outside node are written, through recursive
						// calls, so node's bytes win. Example: node holds 100..110 and a write
						// covers 95..115; the left 5 bytes end at 100 and are prepended, making
						// node 95..110, then the last 5 bytes, from offset+15, are written at 110.
						long leftDiff = node.start - key.start;
						if (leftDiff > 0) {
							this.writeAt(key.start, buffer, offset, (int) leftDiff);
						}
						long rightDiff = key.end() - node.Max();
						if (rightDiff > 0) {
							this.writeAt(node.Max(), buffer, (int) (offset + count - rightDiff), (int) rightDiff);
						}
					}
					break;
				}
			}
		}

		/**
		 * The last packet is the base, and the others are folded in from the second-to-last down
		 * to the first. A single packet is returned unchanged, keeping its buffer and its values
		 * even when keepValues is false.
		 */
		protected static ReplicationPacket mergeSegments(
				ReplicationPacket[] packets, boolean keepValues) {
			if (packets.length == 1) {
				return packets[0];
			}
			ReplicationPacket rv = packets[packets.length - 1];
			ReplicationPacket out = new ReplicationPacket(rv.socket);
			out.archived = rv.archived;
			// Copied into a new list so that prepending earlier values does not change the last
			// packet's list.
			if (rv.values != null) {
				out.values = new ObjectList<VEntity<Object, PageAddress>>(rv.values);
			}
			out.records = new SafeMap<PageAddress, CacheEntry>(
					rv.records);
			for (int i = packets.length - 2; i >= 0; i--) {
				ReplicationPacket eb = packets[i];
				// The merged packet is archived if any input packet is.
				if (eb.archived) {
					out.archived = true;
				}
				if (keepValues && eb.values != null && eb.values.size() > 0) {
					ObjectList<VEntity<Object, PageAddress>> values = new ObjectList<VEntity<Object, PageAddress>>(
							eb.values);
					// Earlier packets' entities go in front, so the list ends up in input-array
					// order.
					if (out.values != null) {
						values.addAll(out.values);
					}
					out.values = values;
				}
				for (Map.Entry<PageAddress, CacheEntry> ebme : eb.records) {
					CacheEntry outCE = out.records.get(ebme.getKey());
					if (outCE == null) {
						// A page found only in an earlier packet is taken over as it is.
						out.records.putUnique(ebme.getKey(), ebme.getValue());
					} else {
						DecodedRow bb = outCE.decode(null);
						// On the first conflict the base entry's row becomes a SegmentCollector,
						// and setDecoded stores it so later packets add to the same collector. The
						// collector was filled from the base first, so base bytes win and earlier
						// packets only fill gaps.
						if (!(bb instanceof SegmentCollector)) {
							SegmentCollector sc = new SegmentCollector(
									ebme.getKey(), bb);
							outCE.setDecoded(sc);
							bb = sc;
						}
						DecodedRow older = ebme.getValue().decode(null);
						((SegmentCollector) bb).accept(older);
					}
				}
			}
			// Clearing the raw buffer makes write() encode the merged content instead of copying
			// the last packet's bytes.
			out.buffer = null;
			if (!keepValues) {
				out.values = null;
			}
			return out;
		}
	}

	/**
	 * Same merge, but the entities of all packets are kept, earliest first.
	 */
	public static ReplicationPacket mergeAll(ReplicationPacket[] packets) {
		return PacketMerger.mergeSegments(packets, true);
	}
}
