/*
 * Maps each serializable kind of value to a one-byte type code, a Java class, a fixed byte size or
 * -1 for dynamic length, and a codec that reads and writes it. Each DataType built in the static
 * block registers itself in the types table by code and in classToType by Java class.
 * DataType.write chooses a type from the value's runtime class, with null mapped to
 * emptyMarkerType, and writes the code before the payload. DataType.read reads that code back and
 * hands the rest of the stream to the same codec. Nullable types put a one-byte null flag in front
 * of their base codec's output.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.IFunction;
import zalsaTix.LocalServer.MemoryStream;
import zalsaTix.LocalServer.UString;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public final class DataType {
    /**
     * Indexed by the one-byte code. The codes in use run from 0 to 36, and a code of 64 or more,
     * or a negative byte, fails with ArrayIndexOutOfBoundsException in the constructor. Both
     * registries are declared above the static block, so static initialization in textual order
     * creates them before any constructor call registers into them.
     */
    public static final DataType[] types = new DataType[64];
    /**
     * Keyed by Java class, so boolean.class and Boolean.class are separate entries. forValue
     * passes a value's runtime class, which for a primitive is always the boxed class, so an
     * Integer written through DataType.write resolves to boxedIntType (code 15), not to intType
     * (code 5).
     */
    private static final SafeMap<Class<?>, DataType> classToType = new SafeMap<Class<?>, DataType>(512);

    public final byte code;
    public final Class<?> javaType;
    public final Codec<?> serializer;
    /**
     * For nullable wrapped types the size includes the flag byte; for example, dateType is 8 + 1 =
     * 9.
     */
    public final int size; // -1 dynamic, >= 0 fixed

    /**
     * Any class without a registered type falls back to objectType, so this returns objectType
     * where the map lookup gives null.
     */
    public static DataType forClass(Class<?> clazz) {
        DataType type = classToType.get(clazz);
        return type == null ? objectType : type;
    }

    /**
     * Decides from code order alone, not from size: every code below byteArrayType's 26 answers
     * true, so intType (5) counts as fixed and objectType (28) does not.
     */
    public boolean isFixedLength() {
        return code < byteArrayType.code;
    }

    /**
     * The cast is unchecked, so nothing ties the value to the codec's real type at compile time. A
     * value of the wrong class fails at run time with ClassCastException inside the codec's typed
     * write.
     */
    public Codec<Object> getSerializer() {
        return (Codec<Object>) serializer;
    }

    public int getSize() {
        return size;
    }

    public static final DataType nullType;
    public static final DataType booleanType;
    public static final DataType byteType;
    public static final DataType charType;
    public static final DataType shortType;
    public static final DataType intType;
    public static final DataType longType;
    public static final DataType floatType;
    public static final DataType doubleType;

    public static final DataType boxedBooleanType;
    public static final DataType boxedByteType;
    public static final DataType boxedCharType;
    public static final DataType boxedShortType;
    public static final DataType boxedIntType;
    public static final DataType boxedLongType;
    public static final DataType boxedFloatType;
    public static final DataType boxedDoubleType;

    public static final DataType bigDecimalType;

    public static final DataType bigIntegerType;

    public static final DataType uuidType;
    public static final DataType dateType;

    public static final DataType stringType;
    public static final DataType byteArrayType;
    public static final DataType hashMapType;
    public static final DataType objectType;
    public static final DataType noneObjectType;

    public static final DataType functionType;
    public static final DataType objectArrayType;
    public static final DataType classType;
    public static final DataType pageAddressType;
    public static final DataType emptyMarkerType;

    public static final DataType uStringType;
    public static final DataType memoryStreamType;

    /**
     * A code that is already taken reaches Errors.failEmpty before any field is set, so each code
     * is meant to be held by a single DataType.
     */
    private DataType(byte code, Class<?> javaType, int size, Codec<?> serializer) {
        EmptyMarker.init();
        if (types[code] != null) {
            Errors.<Void> failEmpty();
        }
        this.code = code;
        this.javaType = javaType;
        this.size = size;
        this.serializer = serializer;
        types[code] = this;
        // nullType has no Java class, so it can be reached by its code only, never through
        // forClass.
        if (javaType != null) {
            classToType.putUnique(javaType, this);
        }
    }

    static {
        // Code 0 has size 0 and no codec. No value is routed here by forValue, because forValue
        // maps null to emptyMarkerType.
        nullType = create(0, null, 0, null);
        // The primitive types use their codecs unwrapped and carry no null flag, so booleanType
        // occupies exactly 1 byte.
        booleanType = create(1, boolean.class, FieldSizes.booleanSize, new ComparableSerializer<Boolean>() {
            @Override
            public Object read(DataBuffer stream) {
                return readBoolean(stream);
            }

            public Boolean readBoolean(DataBuffer stream) {
                return stream.readBoolean();
            }

            public void write(DataWriter stream, Boolean value) {
                stream.writeBoolean(value);
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof Boolean;
            }
        });

        byteType = create(2, byte.class, FieldSizes.byteSize, new ComparableSerializer<Byte>() {
            @Override
            public Object read(DataBuffer stream) {
                return readByte(stream);
            }

            public Byte readByte(DataBuffer stream) {
                return stream.readByte();
            }

            public void write(DataWriter stream, Byte value) {
                stream.writeByte(value);
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof Byte;
            }
        });

        // Sized by shortSize, which is 2 bytes, the width of a Java char.
        charType = create(3, char.class, FieldSizes.shortSize, new ComparableSerializer<Character>() {
            @Override
            public Object read(DataBuffer stream) {
                return readChar(stream);
            }

            public Character readChar(DataBuffer stream) {
                return stream.readChar();
            }

            public void write(DataWriter stream, Character value) {
                stream.writeChar(value);
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof Character;
            }
        });

        shortType = create(4, short.class, FieldSizes.shortSize, new ComparableSerializer<Short>() {
            @Override
            public Object read(DataBuffer stream) {
                return readShort(stream);
            }

            public Short readShort(DataBuffer stream) {
                return stream.readShort();
            }

            public void write(DataWriter stream, Short value) {
                stream.writeShort(value);
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof Short;
            }
        });

        intType = create(5, int.class, FieldSizes.intSize, new ComparableSerializer<Integer>() {
            @Override
            public Object read(DataBuffer stream) {
                return readInt(stream);
            }

            public Integer readInt(DataBuffer stream) {
                return stream.readInt();
            }

            public void write(DataWriter stream, Integer value) {
                stream.writeInt(value);
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof Integer;
            }
        });

        longType = create(6, long.class, FieldSizes.longSize, new ComparableSerializer<Long>() {
            @Override
            public Object read(DataBuffer stream) {
                return readLong(stream);
            }

            public Long readLong(DataBuffer stream) {
                return stream.readLong();
            }

            public void write(DataWriter stream, Long value) {
                stream.writeLong(value);
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof Long;
            }
        });

        floatType = create(7, float.class, FieldSizes.floatSize, new ComparableSerializer<Float>() {
            @Override
            public Object read(DataBuffer stream) {
                return readFloat(stream);
            }

            public Float readFloat(DataBuffer stream) {
                return stream.readFloat();
            }

            public void write(DataWriter stream, Float value) {
                stream.writeFloat(value);
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof Float;
            }
        });

        doubleType = create(8, double.class, FieldSizes.doubleSize, new ComparableSerializer<Double>() {
            @Override
            public Object read(DataBuffer stream) {
                return readDouble(stream);
            }

            public Double readDouble(DataBuffer stream) {
                return stream.readDouble();
            }

            public void write(DataWriter stream, Double value) {
                stream.writeDouble(value);
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof Double;
            }
        });

        // Codes 11 to 18 mirror primitive codes 1 to 8 in the same order. createComparable reads
        // types[sourceCode], so these lines must come after the primitive registrations above.
        // Each boxed type is one flag byte larger; for example, boxedLongType is 8 + 1 = 9 bytes.
        boxedBooleanType = createComparable(11, 1, Boolean.class);
        boxedByteType = createComparable(12, 2, Byte.class);
        boxedCharType = createComparable(13, 3, Character.class);
        boxedShortType = createComparable(14, 4, Short.class);
        boxedIntType = createComparable(15, 5, Integer.class);
        boxedLongType = createComparable(16, 6, Long.class);
        boxedFloatType = createComparable(17, 7, Float.class);
        boxedDoubleType = createComparable(18, 8, Double.class);

        // wrap() adds the null flag, so a null BigDecimal costs one byte and a present one costs a
        // flag byte followed by the stream's encoding. The size stays -1 because the length of
        // that encoding is not fixed.
        bigDecimalType = new DataType((byte) 21, BigDecimal.class, -1,
                new ComparableSerializer<BigDecimal>() {
                    @Override
                    public Object read(DataBuffer stream) {
                        return readBigDecimal(stream);
                    }

                    public BigDecimal readBigDecimal(DataBuffer stream) {
                        return stream.readBigDecimal();
                    }

                    public void write(DataWriter stream, BigDecimal value) {
                        stream.writeBigDecimal(value);
                    }

                    @Override
                    public boolean matches(Object value) {
                        return value instanceof BigDecimal;
                    }

                }.wrap());

        // Uses the same nullable wrapping as bigDecimalType, with a dynamic size.
        bigIntegerType = new DataType((byte) 22, BigInteger.class, -1,
                new ComparableSerializer<BigInteger>() {
                    @Override
                    public Object read(DataBuffer stream) {
                        return readBigInteger(stream);
                    }

                    public BigInteger readBigInteger(DataBuffer stream) {
                        return stream.readBigInteger();
                    }

                    public void write(DataWriter stream, BigInteger value) {
                        stream.writeBigInteger(value);
                    }

                    @Override
                    public boolean matches(Object value) {
                        return value instanceof BigInteger;
                    }

                }.wrap());

        // Fixed at 16 + 1 = 17 bytes: the UUID payload plus the null flag that wrap() adds.
        uuidType = new DataType((byte) 23, UUID.class, FieldSizes.uuidSize + 1, new ComparableSerializer<UUID>() {
            @Override
            public Object read(DataBuffer stream) {
                return readUUID(stream);
            }

            public UUID readUUID(DataBuffer stream) {
                return stream.readUUID();
            }

            public void write(DataWriter stream, UUID value) {
                stream.writeUUID(value);
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof UUID;
            }

        }.wrap());
        // Fixed at 8 + 1 = 9 bytes: a long-sized payload plus the null flag. The size is given by
        // hand here, whereas createComparable derives it from the inner type.
        dateType = new DataType((byte) 24, Date.class, FieldSizes.longSize + 1,
                new ComparableSerializer<Date>() {
                    @Override
                    public Object read(DataBuffer stream) {
                        return readDate(stream);
                    }

                    public Date readDate(DataBuffer stream) {
                        return stream.readDate();
                    }

                    public void write(DataWriter stream, Date value) {
                        stream.writeDate(value);
                    }

                    @Override
                    public boolean matches(Object value) {
                        return value instanceof Date;
                    }

                }.wrap());

        // This codec is not wrapped, so no flag byte comes before the string. matches accepts
        // null, which leaves the null case to the stream's writeString and readString.
        stringType = new DataType((byte) 25, String.class, -1, new ComparableSerializer<String>() {
            @Override
            public Object read(DataBuffer stream) {
                return readString(stream);
            }

            public String readString(DataBuffer stream) {
                return stream.readString();
            }

            public void write(DataWriter stream, String value) {
                stream.writeString(value);
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof String || value == null;
            }
        });

        // Length-prefixed: an int of -1 marks null, 0 marks an empty array, and a positive n is
        // followed by n raw bytes. For example, {7, 9} is written as the int 2 followed by two
        // bytes.
        byteArrayType = new DataType((byte) 26, byte[].class, -1, new BaseSerializer<byte[]>() {
            // Returned by every zero-length read; a zero-length array has no elements that could
            // be changed.
            private final byte[] empty = new byte[0];

            @Override
            public Object read(DataBuffer stream) {
                return readBytes(stream);
            }

            public byte[] readBytes(DataBuffer stream) {
                int length = stream.readInt();
                // Any negative length reads back as null, not only -1.
                return length > 0 ? stream.readBytes(length) : (length == 0 ? empty : null);
            }

            public void write(DataWriter stream, byte[] value) {
                int len = value == null ? -1 : value.length;
                stream.writeInt(len);
                if (len > 0) {
                    stream.writeBytes(value, 0, len);
                }
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof byte[] || value == null;
            }
        });

        // HashMap values go through an ObjectCodec built for the HashMap class.
        hashMapType = new DataType((byte) 27, HashMap.class, -1, new ObjectCodec<>(HashMap.class));

        // Fallback for classes with no registered type. write picks a codec for each runtime class
        // from CodecFactory, while read always decodes through hashMapType's codec.
        objectType = new DataType((byte) 28, Object.class, -1, new BaseSerializer<Object>() {
            // value.getClass() needs a non-null value. DataType.write never sends null here,
            // because forValue maps null to emptyMarkerType.
            public void write(DataWriter stream, Object value) {
                ((ValueCodec) CodecFactory.codecFor(value.getClass())).write(stream, value);
            }

            public Object read(DataBuffer stream) {
                return (hashMapType.getSerializer()).read(stream);
            }

            @Override
            public boolean matches(Object value) {
                // Accepts every value, including null.
                return true;
            }
        });

        // Occupies one byte. The flag is true for null and false for the singleton, so a read
        // returns either null or FNoneObject.Value.
        noneObjectType = new DataType((byte) 29, FNoneObject.class, FieldSizes.singleByteSize,
                new BaseSerializer<FNoneObject>() {
                    @Override
                    public Object read(DataBuffer stream) {
                        return readNoneObject(stream);
                    }

                    public void write(DataWriter stream, FNoneObject value) {
                        // The flag means "is null", so a present value writes false.
                        stream.putBoolean(value == null);
                    }

                    @Override
                    public boolean matches(Object value) {
                        return value instanceof FNoneObject || value == null;
                    }

                    public FNoneObject readNoneObject(DataBuffer stream) {
                        return stream.readFlag() ? null : FNoneObject.Value;
                    }
                });

        // Registered so that IFunction has a code, but matches rejects every value, and both write
        // and read end in Errors.failEmpty.
        functionType = new DataType((byte) 30, IFunction.class, -1, new BaseSerializer<IFunction>() {
            @Override
            public Object read(DataBuffer stream) {
                return readFunction(stream);
            }

            public void write(DataWriter stream, IFunction value) {
                Errors.<Void> failEmpty();
            }

            @Override
            public boolean matches(Object value) {
                return false;
            }

            public IFunction readFunction(DataBuffer stream) {
                return Errors.failEmpty();
            }
        });

        // Writes an int length (-1 for null) and then each element through DataType.write, so each
        // element carries its own type code and can be any registered kind, including a nested
        // array. For example, {1, null} becomes 2, then code 15 with a false flag and an int, then
        // code 34 with a true flag.
        objectArrayType = new DataType((byte) 31, Object[].class, -1, new BaseSerializer<Object[]>() {
            @Override
            public Object read(DataBuffer stream) {
                return readObjectArray(stream);
            }

            public Object[] readObjectArray(DataBuffer stream) {
                final int len = stream.readInt();
                // Any negative length gives null and skips the loop; a length of 0 gives an empty
                // array.
                final Object[] value = len < 0 ? null : new Object[len];
                for (int i = 0; i < len; i++) {
                    value[i] = DataType.read(stream);
                }
                return value;
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof Object[] || value == null;
            }

            public void write(DataWriter stream, Object[] value) {
                final int len = (value == null ? -1 : value.length);
                stream.writeInt(len);
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        DataType.write(stream, value[i]);
                    }
                }
            }
        });

        // Stores only the class name, as a string. A null class is written as a null string and
        // read back as null.
        classType = new DataType((byte) 32, Class.class, -1, new BaseSerializer<Class<?>>() {
            @Override
            public Object read(DataBuffer stream) {
                return readClass(stream);
            }

            @Override
            public boolean matches(Object value) {
                return (value instanceof Class) || value == null;
            }

            public void write(DataWriter stream, Class<?> value) {
                stream.writeString(value == null ? null : value.getName());
            }

            public Class<?> readClass(DataBuffer stream) {
                String name = stream.readString();
                if (name == null) {
                    return null;
                }
                else {
                    try {
                        // Class.forName needs the class to be loadable at read time and
                        // initializes it if it has not been initialized yet. A
                        // ClassNotFoundException is passed to Errors.rethrow.
                        return Class.forName(name);
                    }
                    catch (ClassNotFoundException e) {
                        return Errors.rethrow(e);
                    }
                }
            }
        });

        // Fixed at 4 + 8 = 12 bytes, the sum of an int and a long size. The layout itself is left
        // to the stream's readSegment and writeSegment.
        pageAddressType = new DataType((byte) 33, PageAddress.class, FieldSizes.intSize + FieldSizes.longSize,
                new BaseSerializer<PageAddress>() {
                    @Override
                    public Object read(DataBuffer stream) {
                        return readAddress(stream);
                    }

                    public PageAddress readAddress(DataBuffer stream) {
                        return stream.readSegment();
                    }

                    public void write(DataWriter stream, PageAddress value) {
                        stream.writeSegment(value);
                    }

                    @Override
                    public boolean matches(Object value) {
                        return value instanceof PageAddress || value == null;
                    }
                });

        // forValue assigns this type to null, so DataType.write(stream, null) emits code 34
        // followed by a true flag, and DataType.read turns that back into null. A written
        // EmptyMarker writes false and reads back as EmptyMarker.INSTANCE.
        emptyMarkerType = new DataType((byte) 34, EmptyMarker.class, FieldSizes.singleByteSize,
                new BaseSerializer<EmptyMarker>() {
                    @Override
                    public Object read(DataBuffer stream) {
                        return readMarker(stream);
                    }

					public EmptyMarker readMarker(DataBuffer stream) {
                        return stream.readFlag() ? null : EmptyMarker.INSTANCE;
                    }

                    public void write(DataWriter stream, EmptyMarker value) {
                        stream.putBoolean(value == null);
                    }

                    @Override
                    public boolean matches(Object value) {
                        return value instanceof EmptyMarker || value == null;
                    }
                });

        // The length prefix counts UTF-8 bytes, not characters: "é" is written as the int 2
        // followed by two bytes. A length of -1 marks null, and 0 returns a single shared empty
        // UString.
        uStringType = new DataType((byte) 35, UString.class, -1, new BaseSerializer<UString>() {
            final UString empty = new UString("");

            @Override
            public Object read(DataBuffer stream) {
                return readUString(stream);
            }

            public UString readUString(DataBuffer stream) {
                int length = stream.readInt();
                if (length == -1) {
                    return null;
                }
                if (length == 0) {
                    return empty;
                }
                byte[] strBuf = stream.readBytes(length);
                try {
                    return new UString(new String(strBuf, "UTF-8"));
                }
                catch (UnsupportedEncodingException e) {
                    return Errors.rethrow(e);
                }
            }

            public void write(DataWriter stream, UString value) {
                int len = -1;
                byte[] strBuf = null;
                if (value != null) {
                    try {
                        strBuf = value.toString().getBytes("UTF-8");
                    }
                    catch (UnsupportedEncodingException e) {
                        Errors.<Void> rethrow(e);
                    }
                    len = strBuf.length;
                }
                stream.writeInt(len);
                if (len > 0) {
                    stream.writeBytes(strBuf);
                }
            }

            @Override
            public boolean matches(Object value) {
                return value instanceof UString || value == null;
            }
        });

        memoryStreamType = new DataType((byte) 36, MemoryStream.class, -1,
                new BaseSerializer<MemoryStream>() {
                    final MemoryStream empty = new MemoryStream();

                    @Override
                    public Object read(DataBuffer stream) {
                        return readStream(stream);
                    }

                    // Builds the result from stream.toArray() at the current position with the
                    // given length. The finally block then seeks past those bytes, so the next
                    // read starts after the payload even if the constructor throws.
                    public MemoryStream readStream(DataBuffer stream) {
                        int length = stream.readInt();
                        if (length == -1) {
                            return null;
                        }
                        if (length == 0) {
                            return empty;
                        }
                        try {
                            return new MemoryStream(stream.toArray(), stream.tell(), length);
                        }
                        finally {
                            stream.seek(stream.tell() + length);
                        }
                    }

                    public void write(DataWriter stream, MemoryStream value) {
                        final int len = value == null ? -1 : value.length;
                        stream.writeInt(len);
                        if (len > 0) {
                            // Writes only the window of the backing buffer from value.index to
                            // value.index + value.length.
                            stream.writeBytes(MemoryStream.helper.getBuffer(value), value.index, value.length);
                        }
                    }

                    @Override
                    public boolean matches(Object value) {
                        return value instanceof MemoryStream || value == null;
                    }
                });
    }

    /**
     * Narrows the int code to a byte, so the code has to fit both a byte and the 64-slot types
     * array.
     */
    private static <T extends Comparable<T>> DataType create(int code, Class<?> clazz, int size,
            Codec<T> serializer) {
        return new DataType((byte) code, clazz, size, serializer);
    }

    // nullable boxed variant of a fixed-size primitive type, one flag byte larger
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> DataType createComparable(int code, int sourceCode, Class<T> clazz) {
        DataType innerType = types[sourceCode];
        // Rejects a source without a fixed size to extend: nullType has size 0 and dynamic types
        // have -1.
        if (innerType.size < 1) {
            Errors.failEmpty();
        }
        return create(code, clazz, innerType.size + 1,
                new ComparableWrapper<T>((Codec<T>) innerType.serializer));
    }

    private static DataType forValue(Object value) {
        return value == null ? emptyMarkerType : forClass(value.getClass());
    }

    /**
     * The type code goes before the payload because read has nothing else to choose the codec by.
     * For example, the Long 5L is written as code 16, then a false null flag, then the 8-byte
     * long.
     */
    public static void write(DataWriter stream, Object value) {
        DataType type = forValue(value);
        stream.writeType(type);
        type.getSerializer().write(stream, value);
    }

    /**
     * Returns whatever the codec yields, so null can come back from the flag of any nullable type,
     * not only from emptyMarkerType.
     */
    public static Object read(DataBuffer stream) {
        DataType type = stream.readType();
        return type.getSerializer().read(stream);
    }

    /**
     * Common base for every codec in this file; it declares no members of its own.
     */
    private static abstract class BaseSerializer<T> implements Codec<T> {
    }

    private static abstract class ComparableSerializer<T extends Comparable<T>> extends BaseSerializer<T> {
        /**
         * Returns a wrapper that puts the one-byte null flag in front of this codec's output.
         */
        public ComparableWrapper<T> wrap() {
            return new ComparableWrapper<T>(this);
        }
    }

    /**
     * The inner codec only receives non-null values on write, and on read it is called only after
     * a false flag.
     */
    private final static class ComparableWrapper<T extends Comparable<T>> extends BaseSerializer<T> {
        private final Codec<T> serializer;

        public ComparableWrapper(Codec<T> serializer) {
            this.serializer = serializer;
        }

        @Override
        public Object read(DataBuffer stream) {
            return readValue(stream);
        }

        @Override
        public boolean matches(Object value) {
            // Accepts null in addition to whatever the inner codec accepts.
            return serializer.matches(value) || (value == null);
        }

        @Override
        public void write(DataWriter stream, T value) {
            // The result of putBoolean decides the branch: the payload follows only when it
            // returns false, which is the non-null case. readValue reads the same flag first.
            if (!stream.putBoolean(value == null)) {
                serializer.write(stream, value);
            }
        }

        @SuppressWarnings("unchecked")
        public T readValue(DataBuffer stream) {
            return stream.readFlag() ? null : (T) serializer.read(stream);
        }
    }
}
