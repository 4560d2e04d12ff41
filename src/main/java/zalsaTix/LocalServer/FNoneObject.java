/*
 * Singleton marker value whose only instance is Value, printed as FNone.
 */
package zalsaTix.LocalServer;

public final class FNoneObject {

	public static final FNoneObject Value = new FNoneObject();

	private FNoneObject() {
	};

	@Override
	public String toString() {
		return "FNone";
	}
}
