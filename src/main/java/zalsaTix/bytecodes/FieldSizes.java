/*
 * Byte widths used as fixed type sizes, plus size estimates for variable-length kinds.
 * sizeForLength counts two bytes per character plus a four-byte length, so 32 characters give 32 *
 * 2 + 4 = 68.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;

public class FieldSizes {
	public static final int booleanSize = 1;
	public static final int byteSize = 1;
	public static final int charSize = 1;
	public static final int shortSize = 2;
	public static final int shortSizeAlt = 2;
	public static final int intSize = 4;
	public static final int longSize = 8;
	public static final int floatSize = 4;
	public static final int doubleSize = 8;
	public static final int singleByteSize = 1;
	public static final int uuidSize = 16;

	private static final int defaultStringSize = 32;

	public static int sizeForLength(int length) {
		// Lengths below 1 reach Errors.failEmpty.
		if (length < 1) {
			return Errors.failEmpty();
		}
		return length * shortSize + intSize;
	}

	public static int sizeOfType(Class<?> type) {
		if (type == BigDecimal.class || type == BigInteger.class) {
			return 2 * 16;// 16 * 2
		}
		if (type == String.class) {

			return sizeForLength(defaultStringSize);

		}
		// Classes other than BigDecimal, BigInteger and String reach Errors.failEmpty.
		return Errors.failEmpty();
	}

}
