/*
 * A private constructor leaves one shared instance, so empty values can be compared by identity.
 */
package zalsaTix.bytecodes;

/**
 * The value of a column that holds nothing.
 */
public final class EmptyMarker {
    public static final EmptyMarker INSTANCE = new EmptyMarker();

    private EmptyMarker() {
    }

    // Loads the class, so INSTANCE exists before DataType registers it.
    public static void init() {
    }
}
