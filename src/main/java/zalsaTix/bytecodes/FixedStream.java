/*
 * DataWriter subtype that only passes both constructors through to the superclass.
 */
package zalsaTix.bytecodes;

public final class FixedStream extends DataWriter {

    public FixedStream(byte[] input) {
        super(input);
    }

    public FixedStream(int capacity) {
        super(capacity);
    }
}
