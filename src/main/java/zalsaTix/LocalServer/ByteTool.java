/*
 * Converts between objects and bytes through a FixedStream: single values are read or written with
 * a codec chosen by class from CodecFactory, while object arrays go through DataType into a byte
 * array sized to the data written.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.ArrayUtil;
import zalsaTix.bytecodes.BufferFactory;
import zalsaTix.bytecodes.CodecFactory;
import zalsaTix.bytecodes.DataType;
import zalsaTix.bytecodes.FixedStream;

import java.util.Map;

/**
 * Tool to help byte operations of the zalsaTix
 * 
 */
public final class ByteTool {

  public static Object BGetValue(Map<String, Object> map, String key) {
    Object ret = map.get(key);
    // Tells a key mapped to null apart from an absent key: only an absent key yields
    // FNoneObject.Value, and a null mapping returns null.
    if (ret == null && map.containsKey(key) == false) {
      return FNoneObject.Value;
    } else {
      return ret;
    }
  }

  public static <T> T ObjectConvert(Class<T> type, byte[] data, int offset) {
    FixedStream stream = new FixedStream(data);
    stream.seek(offset);
    return (T) CodecFactory.codecFor(type).read(stream);

  }

  public static byte[] Resize(byte[] data, int resize) {
    return ArrayUtil.copyOf(data, resize);
  }

  protected static <T> void Serialize(T value, FixedStream io) {
    // Byte arrays are written raw, skipping the codec lookup by runtime class that every other
    // value goes through.
    if (value instanceof byte[]) {
      byte[] b = (byte[]) value;
      io.writeBytes(b);
    } else {
      CodecFactory.codecFor((Class<T>) value.getClass()).write(io, value);
    }
  }

  public static byte[] ArrayConvert(Object[] item) {
    // Writes into a cleared 8192-byte stream, then copies out only the stream.tell() bytes written.
    FixedStream stream = BufferFactory.newCleared(8192);
    DataType.write(stream, item);
    byte[] buffer = new byte[stream.tell()];
    ArrayUtil.copy(stream.toArray(), 0, buffer, 0, buffer.length);
    return buffer;
  }

  public static Object[] ArrayConvert(byte[] buffer) {
    FixedStream stream = new FixedStream(buffer);
    // The result of DataType.read is cast to Object[], so any other decoded type throws
    // ClassCastException.
    Object ret = DataType.read(stream);
    return (Object[]) ret;
  }
}
