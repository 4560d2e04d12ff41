/*
 * Serializes objects of one class as a self-describing record. The record holds a null flag, then
 * a header with the column count and each column's name and data type, then each column's value.
 * For non-map classes, the constructor builds the header and column list once from the accessor's
 * keys and reuses the header bytes on every write. For map types, write builds a fresh header from
 * each map's entries. read parses the header from the stream, creates an empty instance and sets
 * each named member.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.Local;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ObjectCodec<D> implements Codec<D> {
	final Class<D> type;
	final MemberAccessor accessor;
	final boolean isHashMap;
	final boolean isLocal;
	private final byte[] defaultBytes;
	private final ColumnDef[] defaultColumns;

	public ObjectCodec(Class<D> cls) {
		type = cls;
		accessor = MemberAccessor.forClass(cls);

		// HashMap and Local are created directly in newInstance; other classes go through
		// reflection.
		isHashMap = cls == HashMap.class;
		isLocal = cls == Local.class;

		if (MemberAccessor.isMapType(type)) {
			defaultColumns = null;
			defaultBytes = null;
		} else {
			// The header is written into an 8192-byte scratch buffer, and only the part up to
			// tell() is kept as defaultBytes.
			FixedStream buffer = BufferFactory.newCleared(8192);
			defaultColumns = buildColumns(buffer);
			defaultBytes = new byte[buffer.tell()];
			ArrayUtil.copy(buffer.toArray(), 0, defaultBytes, 0, defaultBytes.length);
		}
	}

	@Override
	public boolean matches(Object obj) {
		if (obj == null) {
			return true;
		}
		return obj.getClass() == type;
	}

	private ColumnDef[] buildColumns(DataWriter buffer) {
		// Keys are taken without an instance, so the columns depend on the class alone.
		Collection<String> keys = accessor.keys(null);
		ColumnDef[] fields = new ColumnDef[keys.size()];

		buffer.writeInt(keys.size());
		int index = 0;
		for (String key : keys) {
			Class<?> fType = accessor.getType(null, key);
			DataType primTyp = DataType.forClass(fType);
			if (primTyp == DataType.objectType) {
				Message.UnsupportedType.raise(fType.getName());
				fields = null;
			}

			buffer.writeString(key);
			buffer.writeType(primTyp);

			MemberAccessor.ValueGetter access = accessor.getter(null, key);
			if (access == null) {
				Errors.failEmpty();
			}

			// Member columns carry a getter and FNoneObject.Value as default. isLong marks
			// longType columns for the outNullIndex lookup in write.
			fields[index++] = new ColumnDef(key, //
					primTyp.getSerializer(), //
					primTyp == DataType.longType,//
					access, FNoneObject.Value);
		}
		return fields;
	}

	private static ColumnDef[] buildMapColumns(DataWriter buffer, Map<String, Object> map) {

		ColumnDef[] fields = new ColumnDef[map.size()];

		buffer.writeInt(map.size());
		int index = 0;
		for (Map.Entry<String, Object> pair : map.entrySet()) {
			Object obj = pair.getValue();
			Class<?> fType;
			// A null map value is typed as EmptyMarker. A boxed Long is treated as primitive long,
			// so it gets longType and its isLong flag is set.
			if (obj == null) {
				fType = EmptyMarker.class;
			} else {
				fType = obj.getClass();
				if (fType == Long.class) {
					fType = Long.TYPE;
				}
			}

			DataType primTyp = DataType.forClass(fType);
			if (primTyp == DataType.objectType) {
				Message.UnsupportedType.raise(pair.getKey() + "|" + fType.getName());
			}

			buffer.writeString(pair.getKey());
			buffer.writeType(primTyp);

			fields[index++] = new ColumnDef(pair.getKey(), //
					primTyp.getSerializer(), //
					primTyp == DataType.longType,//
					null, obj);
		}
		return fields;
	}

	private static ColumnDef[] readColumnsDef(DataBuffer buffer) {
		int columnCount = buffer.readInt();
		ColumnDef[] columns = new ColumnDef[columnCount];
		for (int i = 0; i < columns.length; i++) {
			String name = buffer.readString();
			DataType type = buffer.readType();
			// Columns parsed from a header have no getter, default or isLong flag; read needs only
			// the name and codec.
			columns[i] = new ColumnDef(name, type.getSerializer(), false, null, null);
		}
		return columns;
	}

	@Override
	public void write(DataWriter buffer, D obj) {
		write(buffer, obj, (NamedBytes) null);
	}

	@Override
	public void write(DataWriter buffer, D obj, //
			NamedBytes outNullIndex) {

		// When putBoolean yields true the record ends after the flag; read checks the same flag
		// with readFlag before anything else.
		if (buffer.putBoolean(obj == null)) {
			return;
		}

		ColumnDef[] columns;
		if (defaultBytes != null) {
			buffer.writeBytes(defaultBytes);
			columns = defaultColumns;
		} else {
			columns = buildMapColumns(buffer, (Map<String, Object>) obj);
		}

		for (int i = 0; i < columns.length; i++) {
			ColumnDef cdef = columns[i];
			// Map columns have no getter and write the value captured when their header was built;
			// member columns read the live value.
			Object value = cdef.getter == null ? cdef.defaultValue : cdef.getter.getValue(obj);
			// The first long column whose name equals outNullIndex.name gets its value's start
			// position recorded. Setting outNullIndex to null stops later matches, so a repeated
			// name is recorded only once.
			if (cdef.isLong && outNullIndex != null) {
				if (cdef.name.equals(outNullIndex.name)) {
					outNullIndex.index = buffer.position();
					outNullIndex = null;
				}
			}
			cdef.codec.write(buffer, value);
		}
	}

	static final class ColumnDef {
		public final String name;
		public final ValueCodec<Object> codec;
		public final boolean isLong;
		public final MemberAccessor.ValueGetter getter;
		public final Object defaultValue;

		public ColumnDef(final String _name, final ValueCodec<Object> t, final boolean _isLong, //
				final MemberAccessor.ValueGetter _getter, Object _defaultValue) {
			name = _name;
			codec = t;
			isLong = _isLong;
			getter = _getter;
			defaultValue = _defaultValue;
		}
	}

	@Override
	public D read(DataBuffer buffer) {
		if (buffer.readFlag()) {
			// null
			return null;
		}
		D obj = newInstance();

		ColumnDef[] columns = readColumnsDef(buffer);
		for (int i = 0; i < columns.length; i++) {
			ColumnDef fdef = columns[i];
			// Values are read in header order, so each column codec must consume exactly what
			// write produced for it.
			Object value = fdef.codec.read(buffer);
			accessor.set(obj, fdef.name, value);
		}
		return obj;
	}

	private D newInstance() {
		Object obj;

		if (isHashMap) {
			obj = new HashMap<String, Object>(32);
		} else if (isLocal) {
			obj = new Local();
		} else {
			try {
				// Class.newInstance needs an accessible no-argument constructor; anything thrown
				// goes to Errors.rethrow.
				obj = type.newInstance();
			} catch (Throwable e) {
				obj = Errors.rethrow(e);
			}
		}
		return (D) obj;
	}

}
