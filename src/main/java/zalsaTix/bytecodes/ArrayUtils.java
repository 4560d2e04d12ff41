/*
 * Static helpers with no shared state: put one node in front of an expression-node array, drop the
 * leading entries of a replication-packet array, join two arrays of any element type, and read an
 * input stream to its end into a byte array.
 */
package zalsaTix.bytecodes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;

/**
 * Collection of array manipulation utility methods.
 * Provides copying, prepending, concatenation, and stream reading operations.
 */
public final class ArrayUtils {
	/**
	 * Builds a new array one element longer and leaves the input as it is; an empty input gives a
	 * one-element array holding first.
	 */
	public static ExpressionFactory.Node[] prepend(ExpressionFactory.Node[] array,
			ExpressionFactory.ConstantNode<String> first) {
		ExpressionFactory.Node[] newArray = new ExpressionFactory.Node[array.length + 1];
		newArray[0] = first;
		System.arraycopy(array, 0, newArray, 1, array.length);
		return newArray;
	}

	/**
	 * Removes the first idx entries into a new array. An idx equal to the length gives an empty
	 * array; an idx larger than the length makes the array size negative, which throws.
	 */
	public static ReplicationPacket[] dropFirst(ReplicationPacket[] array, int idx) {
		ReplicationPacket[] newArray = new ReplicationPacket[array.length - idx];
		System.arraycopy(array, idx, newArray, 0, newArray.length);
		return newArray;
	}

	/**
	 * Returns second itself when first is null or empty, and first itself when second is null, so
	 * the result may be one of the inputs rather than a new array. Example: lengths 2 and 3 give a
	 * new array of length 5 with first's entries, then second's.
	 */
	public static <T> T[] concat(T[] first, T... second) {
		if (first == null || first.length == 0) {
			first = second;
		} else if (second != null) {
			// The component type is taken from first at runtime, because a generic T[] cannot be
			// created directly.
			@SuppressWarnings("unchecked")
			T[] result = (T[]) Array.newInstance(
					first.getClass().getComponentType(), first.length + second.length);
			System.arraycopy(first, 0, result, 0, first.length);
			System.arraycopy(second, 0, result, first.length, second.length);
			first = result;
		}
		return first;
	}

	/**
	 * A null stream gives null. Reads 4096-byte chunks until read returns -1 and collects them;
	 * any Throwable goes to Errors.rethrow. The stream is not closed here.
	 */
	public static byte[] readAll(InputStream input) {
		if (input == null) {
			return null;
		}
		try {

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (true) {
				int n = input.read(buf, 0, buf.length);
				if (n == -1) {
					break;
				}
				output.write(buf, 0, n);
			}
			output.flush();

			return output.toByteArray();
		} catch (Throwable e) {
			return Errors.rethrow(e);
		}
	}
}
