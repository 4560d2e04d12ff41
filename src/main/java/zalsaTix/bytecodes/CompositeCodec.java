/*
 * Serializes a fixed-length key made of one or more columns, and orders such keys. The constructor
 * requires every column to be fixed-length with a positive size, and sums those sizes into the
 * key's byte size. A single column is read, written and compared as the bare value through its
 * type's serializer. Several columns travel as an Object[] through TupleCodec, in column order.
 * For several columns, compare checks every element strictly, while compareReverse treats
 * EqualsAwareComparer.EQUALS_MARKER on either side as equal to anything.
 */
package zalsaTix.bytecodes;

public final class CompositeCodec implements Codec<Object> {
    TableDef.FieldDef[] columns;
    int totalSize;
    Codec<Object> codec;
    ValueComparer<Object> forwardComparer;
    ValueComparer<Object> backwardComparer;

    public CompositeCodec(TableDef.FieldDef[] cols) {

        // Each column must have a fixed-length type; any other type goes to Errors.failEmpty.
        for (int i = 0; i < cols.length; i++) {
            TableDef.FieldDef column = cols[i];
            if (!column.type.isFixedLength()) {
                Errors.failEmpty();
            }
        }

        columns = cols;
        totalSize = 0;
        // Example: columns of sizes 8 and 4 give totalSize 12, while a column of size 0 or less
        // goes to Errors.failEmpty instead of being added.
        for (TableDef.FieldDef column : columns) {
            int columnSize = column.size;
            if (columnSize > 0) {
                totalSize += (columnSize);
            } else {
                Errors.failEmpty();
            }
        }
        if (totalSize < 1) {
            Errors.failEmpty();
        }
        if (columns.length < 1) {
            Errors.failEmpty();
        }
        // With one column, values are bare column values rather than one-element arrays, so both
        // orderings use the plain value comparer and the marker gets no special handling.
        if (columns.length == 1) {
            codec = columns[0].type.getSerializer();
            forwardComparer = DefaultComparer.INSTANCE;
            backwardComparer = forwardComparer;
        } else {
            // With several columns, a value is an Object[] whose element i is handled by the codec
            // of column i.
            Codec<Object>[] codecs = new Codec[columns.length];
            for (int i = 0; i < codecs.length; i++) {
                codecs[i] = columns[i].type.getSerializer();
            }
            codec = new TupleCodec(codecs);
            // Forward order compares every element; backward order lets a marker element match any
            // value, so a key with some marked columns can compare equal to many full keys.
            forwardComparer = new ArrayComparer(columns.length);
            backwardComparer = new EqualsAwareComparer(columns.length);

        }
    }

    @Override
    public void write(DataWriter outstream, Object obj) {
        codec.write(outstream, obj);
    }

    @Override
    public Object read(DataBuffer instream) {
        return codec.read(instream);
    }

    @Override
    public boolean matches(Object obj) {
        return codec.matches(obj);
    }

    /**
     * Byte length of one key, as summed in the constructor.
     */
    public int size() {
        return totalSize;
    }

    public int compare(Object value1, Object value2) {
        return forwardComparer.compare(value1, value2);
    }

    public int compareReverse(Object value1, Object value2) {
        return backwardComparer.compare(value1, value2);
    }

    /**
     * Runs each column codec in turn over the parts of an Object[] tuple. Parts are written one
     * after another, so read must use the same codec order as write to land on each part's start.
     */
    static final class TupleCodec implements Codec<Object> {
        final Codec<Object>[] codecs;

        public TupleCodec(Codec<Object>[] codecs) {
            this.codecs = codecs;
        }

        public void write(DataWriter outstream, Object obj) {
            Object[] parts = (Object[]) obj;
            for (int i = 0; i < codecs.length; i++) {
                codecs[i].write(outstream, parts[i]);
            }
        }

        public Object read(DataBuffer instream) {
            Object[] parts = new Object[codecs.length];
            for (int i = 0; i < codecs.length; i++) {
                parts[i] = codecs[i].read(instream);
            }
            return parts;
        }

        /**
         * A tuple matches only if every part matches its column codec; the first mismatch ends the
         * scan.
         */
        public boolean matches(Object obj) {
            Object[] parts = (Object[]) obj;
            for (int i = 0; i < codecs.length; i++) {
                if (codecs[i].matches(parts[i]) == false) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Lexicographic order over the first size elements, where the first non-zero column result
     * decides. For example, (1,5) against (1,7) gets past column 0 with 0 and returns the result
     * of comparing 5 with 7; all columns equal gives 0.
     */
    static final class ArrayComparer implements ValueComparer<Object> {
        final int size;

        public ArrayComparer(int size) {
            this.size = size;
        }

        public int compare(Object o1, Object o2) {
            Object[] p1 = (Object[]) o1;
            Object[] p2 = (Object[]) o2;
            int c = 0;
            for (int i = 0; i < size; i++) {
                Object v1 = p1[i];
                Object v2 = p2[i];
                c = DefaultComparer.INSTANCE.compare(v1, v2);
                if (c != 0) {
                    break;
                }
            }
            return c;
        }
    }

    static final class DefaultComparer implements ValueComparer<Object> {

        public static final DefaultComparer INSTANCE = new DefaultComparer();

        public int compare(Object value1, Object value2) {
            return Values.compareValues(value1, value2);
        }
    }

    /**
     * Same scan as ArrayComparer, except that a column where either side is EQUALS_MARKER counts
     * as equal and the scan moves on, so (1, EQUALS_MARKER) against (1, 9) gives 0.
     */
    public static final class EqualsAwareComparer implements ValueComparer<Object> {
        /**
         * Matched by reference, so only this one instance acts as the marker; its label serves as
         * toString.
         */
        public static final Object EQUALS_MARKER = new EqualsMarker("Equals");

        static class EqualsMarker {
            private final String label;

            public EqualsMarker(String label) {
                this.label = label;
            }

            public String toString() {
                return label;
            }
        }

        /**
         * True when every element is the marker instance; an empty array also gives true.
         */
        public static boolean isAllMarker(Object[] values) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] != EQUALS_MARKER) {
                    return false;
                }
            }
            return true;
        }

        public static int compareSkipMarker(Object value1, Object value2) {
            if (value2 == EQUALS_MARKER || value1 == EQUALS_MARKER) {
                return 0;
            }
            return DefaultComparer.INSTANCE.compare(value1, value2);
        }

        final int size;

        public EqualsAwareComparer(int size) {
            this.size = size;
        }

        public int compare(Object o1, Object o2) {
            Object[] p1 = (Object[]) o1;
            Object[] p2 = (Object[]) o2;
            int c = 0;
            for (int i = 0; i < size; i++) {
                Object v1 = p1[i];
                Object v2 = p2[i];
                c = compareSkipMarker(v1, v2);
                if (c != 0) {
                    break;
                }
            }
            return c;
        }
    }
}
