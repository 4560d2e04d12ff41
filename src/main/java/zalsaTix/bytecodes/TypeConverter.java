/*
 * Converts a value to the given type by delegating to BoxSystem.performance.ChangeType.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;

public final class TypeConverter {
	public static Object convert(Object value, Class<?> type) {
		return BoxSystem.performance.ChangeType(value, type);
	}
}
