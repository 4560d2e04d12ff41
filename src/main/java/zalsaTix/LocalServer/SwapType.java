/*
 * Closed set of two swap modes compared by identity; toString gives the class name, a dot and the
 * mode name.
 */
package zalsaTix.LocalServer;

public final class SwapType {

    public static final SwapType None = new SwapType("None");
    public static final SwapType Last = new SwapType("Last");

    final String name;

    private SwapType(String _name) {
        name = _name;
    }
    
    @Override
    public String toString() {
        return this.getClass().getName() + '.' + name;
    }
}
