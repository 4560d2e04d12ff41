/*
 * Catalog record pairing a table name with the PageAddress of its stored definition. COMPARATOR
 * orders records by name alone, so lookups and removals need only the name. The nested serializer
 * writes the key and then the name, and rejects an empty key on both write and read.
 */
package zalsaTix.bytecodes;

/**
 * Table catalog entry that maps a table name to the address of its TableDef.
 */
public final class NamedRecord {
    public static final Schema<NamedRecord> SERIALIZER = new NamedRecordSerializer();

    /**
     * The key is ignored, so a probe record with an EMPTY key matches the stored record of the
     * same name.
     */
    public static AbstractComparer<NamedRecord> COMPARATOR = new AbstractComparer<NamedRecord>() {
        @Override
        public int compare(NamedRecord x, NamedRecord y) {
            return x.name.compareTo(y.name);
        }
    };

    public String name;
    public PageAddress key;

    /**
     * Fixed-size serializer for catalog entries.
     * Stores the PageAddress key followed by the table name string.
     */
    static class NamedRecordSerializer implements Schema<NamedRecord> {
        /**
         * Fixed record size: the size FieldSizes gives for length 32, plus the 12-byte address.
         */
        final int SIZE = FieldSizes.sizeForLength(32) + PageAddress.SIZE_BYTES;

        @Override
        public NamedRecord read(DataBuffer buffer) {
            return readRecord(buffer);
        }

        @Override
        public void write(DataWriter writer, NamedRecord value) {
            writeRecord(writer, value);
        }

        public void writeRecord(DataWriter writer, NamedRecord entity) {
            if (entity.key.isEmpty()) {
                Errors.failEmpty();
            }
            writer.writeSegment(entity.key);
            writer.writeString(entity.name);
        }

        public NamedRecord readRecord(DataBuffer buffer) {
            NamedRecord entity = new NamedRecord();
            entity.key = buffer.readSegment();
            entity.name = buffer.readString();
            // An empty key read back makes the record invalid, so the Errors.failEmpty result is
            // returned in place of the entity.
            return entity.key.isEmpty() ? Errors.failEmpty() : entity;
        }

        @Override
        public int size() {
            return SIZE;
        }
    }
}
