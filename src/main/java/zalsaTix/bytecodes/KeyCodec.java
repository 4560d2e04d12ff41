/*
 * Lays out index rows as the handle's address segment followed by the key columns, and orders
 * those rows. Row size is the key columns' byte size plus PageAddress.SIZE_BYTES. keyOrder, which
 * also backs compare, sorts by key and breaks ties by application id only for non-primary indexes.
 * valueOrder uses the marker-aware reverse comparison and always breaks ties by application id.
 */
package zalsaTix.bytecodes;

public final class KeyCodec implements Schema, ValueComparer<RecordHandle> {
	public final CompositeCodec columns;
	final int rowSize;
	final boolean unique;

	public Object read(DataBuffer instream) {
		return readHandle(instream);
	}

	public void write(DataWriter outstream, Object obj) {
		write(outstream, (RecordHandle) obj);
	}

	public KeyCodec(TableDef.IndexDef indexDef) {
		columns = new CompositeCodec(indexDef.fields);
		if (columns.size() <= 0) {
			Errors.failEmpty();
		}

		rowSize = columns.size() + PageAddress.SIZE_BYTES;
		// A primary index counts as unique, so keyOrder does not tell equal keys apart by id.
		this.unique = indexDef.primary;
	}

	/**
	 * The record segment comes before the key; readHandle reads it back as a segment in the same
	 * order.
	 */
	public void write(DataWriter outstream, RecordHandle k) {
		outstream.writeSegment(k.getAddress());
		columns.write(outstream, k.getKey());
	}

	public RecordHandle readHandle(DataBuffer cr) {
		PageAddress skip = cr.readSegment();
		Object key = columns.read(cr);
		return new RecordHandle(skip, key);
	}

	public int size() {
		return rowSize;
	}

	public final AbstractComparer<RecordHandle> keyOrder = new AbstractComparer<RecordHandle>() {
		public int compare(RecordHandle h1, RecordHandle h2) {
			int c = columns.compare(h1.getKey(), h2.getKey());
			// Example: two handles with key 7 and ids 3 and 5 put id 3 first in a non-primary
			// index, but compare as 0 in a primary one.
			if (c == 0 && !unique) {
				c = AbstractComparer.compareLong(
						(identity(h1.getAppId())),
						(identity(h2.getAppId())));
			}
			return c;
		}
	};

	public final AbstractComparer<RecordHandle> valueOrder = new AbstractComparer<RecordHandle>() {
		public int compare(RecordHandle h1, RecordHandle h2) {
			int c = columns.compareReverse(h1.getKey(), h2.getKey());
			if (c == 0) {
				c = AbstractComparer.compareLong(h1.getAppId(), h2.getAppId());
			}
			return c;
		}
	};

	private static long identity(long value) {
		return value;
	}

	public int compare(RecordHandle h1, RecordHandle h2) {
		return keyOrder.compare(h1, h2);
	}
}
