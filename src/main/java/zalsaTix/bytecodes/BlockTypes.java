/*
 * Holds IndexedBlock, a byte array tagged with an int offset, whose natural order compares by that
 * offset alone.
 */
package zalsaTix.bytecodes;

public final class BlockTypes {

    public static final class IndexedBlock implements Comparable {
        public int index;

        public byte[] data;

        @Override
        public int compareTo(Object o) {
            // The cast means comparing with anything other than an IndexedBlock throws
            // ClassCastException.
            IndexedBlock b = (IndexedBlock) o;
            return compareIndex(b);
        }

        public int compareIndex(IndexedBlock o) {
            return Integer.valueOf(this.index).compareTo(o.index);
        }

        public IndexedBlock() {
        }

        public IndexedBlock(int index, byte[] data) {
            this.index = index;
            this.data = data;
        }
    }
}
