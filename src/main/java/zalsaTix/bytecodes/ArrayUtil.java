/*
 * Wrappers over System.arraycopy plus a byte-array resize.
 */
package zalsaTix.bytecodes;

public final class ArrayUtil
{
    public static void copy(byte[] src, int srcPos, byte[] dest, int destPos, int length)
    {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static <T> void copy(T[] src, int srcPos, T[] dest, int destPos, int length)
    {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * Copies all of data to the start of a new array of length bytes, so length must be at least
     * data.length; any extra bytes stay 0.
     */
    public static byte[] copyOf(byte[] data, int length)
    {
        byte[] result = new byte[length];
        copy(data, 0, result, 0, data.length);
        return result;
    }
}
