/*
 * Describes a table's schema for storage: a name and an ordered list of indexes, each an ordered
 * list of typed, sized fields taken from a Java class's members. create starts a table with its
 * primary index, and addIndex and addIncIndex add more indexes under rules about the
 * auto-increment column. prepare then caches the primary index, the increment field and the
 * distinct field names. Definitions are compared with matches, because equals on TableDef,
 * FieldDef and IndexDef always throws. TableCodec writes and reads the definition field by field.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

public final class TableDef implements Equatable<TableDef> {

	public static final ValueCodec<TableDef> SERIALIZER = new TableCodec();

	public String name;
	/**
	 * Set by prepare to the last field of the increment index; null before prepare runs or when
	 * there is no increment index.
	 */
	public String incFieldName;
	/**
	 * Set by prepare to the distinct field names across all indexes.
	 */
	public String[] keyNames;
	/**
	 * Both this and indexArray are filled by prepare and are null before it runs.
	 */
	private IndexDef primaryIndex;
	private IndexDef[] indexArray;
	/**
	 * Order matters here, because matches compares indexes position by position.
	 */
	public ObjectList<IndexDef> indexList = new ObjectList<IndexDef>();

	/**
	 * Builds a table whose only index is a primary unique key over keysRawName, where each name
	 * may be written as name(length).
	 */
	public static <T> TableDef create(Class<T> classOfT, String name,
			String... keysRawName) {
		
		// The short-circuit keeps charAt(0) inside isKeyOnlyTable from running on a null or empty
		// name; a key-only name such as "/orders" is checked without its leading '/'.
		if (name == null || name.length() < 1 || !TableSchemaMap.isKeyOnlyTable(name)) {
			TableSchemaMap.checkName(name);
		} 
		else {
			TableSchemaMap.checkName(name.substring(1));
		}

		// The length limit counts the '/' prefix of key-only tables.
		if (name.length() > GlobalDatabaseConfig.C.MaxTableNameLength) {
			Message.TableNameTooLong.raise();
		}

		FieldDef[] arr = buildFields(classOfT, keysRawName).toArray(
				FieldDef.class);
		TableDef def = new TableDef();
		def.name = name;
		def.indexList.add(IndexDef.create(name, true, arr, true));
		return def;
	}

	/**
	 * Adds a further index; it is rejected on key-only tables and when any listed field is the
	 * last field of an existing increment index.
	 */
	public <T> void addIndex(Class<T> classOfT, boolean uniqueKey, String... fieldNames) {

		if (TableSchemaMap.isKeyOnlyTable(this.name)) {
			Message.KeyOnlyTable.raise(this.name);
		}
		for (IndexDef iDef : this.indexList) {
			if (iDef.isIncField()) {
				for (String kn : fieldNames) {
					if (iDef.fields[iDef.fields.length - 1].name.equals(kn)) {
						Message.IncrementContract.raise("Index2 " + kn);
					}
				}
			}
		}
		this.addIndexImpl(classOfT, uniqueKey, false, fieldNames);
	}

	/**
	 * Adds the increment index, whose last field becomes the auto-increment column and must be a
	 * primitive long member.
	 */
	public <T> void addIncIndex(Class<T> classOfT, String... fieldNames) {

		if (TableSchemaMap.isKeyOnlyTable(this.name)) {
			Message.KeyOnlyTable.raise(this.name);
		}
		for (IndexDef iDef : this.indexList) {
			// 前面有Key，最后一个键不能是AutoInc
			if (iDef.isPrimary() || iDef.isNonUnique()) {
				// For example, with a primary key on id, addIncIndex(c, "day", "id") is rejected
				// because id is already a key field.
				for (FieldDef fd : iDef.fields) {
					if (fd.name.equals(fieldNames[fieldNames.length - 1])) {
						Message.IncrementContract.raise("Index "
								+ fieldNames[fieldNames.length - 1]);
					}
				}
			}
			// 后面有AutoInc，自己前面只有Key，或者键是自己
			if (iDef.isIncField()) {
				// Only one increment column is allowed per table: any earlier increment index must
				// end in the same field.
				if (!iDef.fields[iDef.fields.length - 1].name
						.equals(fieldNames[fieldNames.length - 1])) {
					Message.IncrementContract.raise(
							"TwoIncFields(last is incField) " + fieldNames[fieldNames.length - 1] + "," + iDef.fields[iDef.fields.length - 1].name);
				}
			}
		}
		// Only long.class passes the check below, so a boxed Long member is rejected as well.
		Class<?> memberType = MemberAccessor.forClass(classOfT).getType(null,
				fieldNames[fieldNames.length - 1]);
		if (!long.class.equals(memberType)) {
			Message.IncrementContract.raise(fieldNames[fieldNames.length - 1]
							+ " Not (long) Type " + memberType);

		}
		// Stored as unique and non-primary, which is exactly what isIncField tests.
		this.addIndexImpl(classOfT, false, true, fieldNames);
	}

	private <T> void addIndexImpl(Class<T> classOfT, boolean primary,
			boolean unique, String... fieldNames) {
		FieldDef[] arr = buildFields(classOfT, fieldNames).toArray(FieldDef.class);

		IndexDef iDef = IndexDef.create(name, primary, arr, unique);
		// fullName holds the table name and the field list, so the same fields in the same order
		// cannot be indexed twice.
		if (this.findIndex(iDef.fullName) != null) {
			Message.TableIndexExisted.raise(iDef.fullName);
		}
		this.indexList.add(iDef);
	}

	/**
	 * Returns null until prepare has run.
	 */
	public IndexDef[] getIndexArray() {
		return indexArray;
	}

	/**
	 * Does its work once a primary index is found, and later calls just return it; when no index
	 * is primary, the work repeats on each call and null is returned.
	 */
	public IndexDef prepare() {
		if (this.primaryIndex == null) {
			this.name = this.name.intern();
			this.indexArray = this.indexList.toArray(IndexDef.class);
			for (TableDef.IndexDef idef : this.indexList) {
				if (idef.isPrimary()) {
					// More than one distinct primary index throws through Errors.failEmpty.
					if (this.primaryIndex != null
							&& this.primaryIndex != idef) {
						Errors.failEmpty();
					}
					this.primaryIndex = idef;
				}
				// If several increment indexes exist, the last one in list order sets
				// incFieldName.
				if (idef.isIncField()) {
					this.incFieldName = idef.fields[idef.fields.length - 1].name;
				}
			}
			if (this.incFieldName != null) {
				this.incFieldName = this.incFieldName.intern();
			}

			// The map serves as a set, so a field used by several indexes appears only once in
			// keyNames.
			SafeMap<String, EmptyMarker> map = new SafeMap<String, EmptyMarker>();

			for (TableDef.IndexDef idef : this.indexArray) {
				idef.fullName = idef.fullName.intern();
				for (TableDef.FieldDef fd : idef.fields) {
					fd.name = fd.name.intern();
					map.put(fd.name, EmptyMarker.INSTANCE);
				}
			}

			this.keyNames = map.keys().toArray(new String[map.size()]);

		}
		return this.primaryIndex;
	}

	/**
	 * Linear, case-sensitive search; returns null when no index matches.
	 */
	public IndexDef findIndex(String fullName) {
		for (IndexDef index : this.indexList) {
			if (index.fullName.equals(fullName)) {
				return index;
			}
		}
		return null;
	}

	@Override
	public boolean matches(TableDef other) {
		// The same indexes in a different order do not match.
		if (this.name.equals(other.name)
				&& this.indexList.size() == other.indexList.size()) {
			for (int i = 0; i < this.indexList.size(); i++) {
				if (!this.indexList.get(i).matches(other.indexList.get(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}



	/**
	 * One indexed column: its name, data type and stored size.
	 */
	public static final class FieldDef implements Equatable<FieldDef> {
		public String name;
		public DataType type;
		public int size;

		private FieldDef() {
		}

		/**
		 * Names are validated here, so fields read back by the codec are validated too.
		 */
		public static FieldDef create(String name, DataType type, int size) {
			TableSchemaMap.checkName(name);
			FieldDef fd = new FieldDef();
			fd.name = name;
			fd.type = type;
			fd.size = size;
			return fd;
		}

		@Override
		public boolean matches(final FieldDef other) {
			if (this.type == other.type && this.size == other.size) {
				return this.name.equals(other.name);
			}
			return false;
		}

		// Do Not use == or equals
		@Override
		public boolean equals(Object other) {
			// Any call, including one made by a hash-based collection, throws a RuntimeException
			// with the message "DB:"; use matches instead.
			return Errors.failEmpty();
		}
	
	}

	public static final class IndexDef implements Equatable<IndexDef> {
		public String fullName;// With Key
		public String rawName;// without Key
		public boolean primary;
		public FieldDef[] fields;
		public boolean unique;
		/**
		 * Starts as PageAddress.EMPTY and is saved and restored by TableCodec.
		 */
		public PageAddress storage;

		/**
		 * The flags give three kinds of index: unique and primary is the primary key, unique only
		 * is the increment index, and not unique is a plain index whatever primary says.
		 */
		public final boolean isPrimary() {
			return this.unique && this.primary;
		}

		public final boolean isIncField() {
			return this.unique && !this.primary;
		}

		public final boolean isNonUnique() {
			return !this.unique;
		}

		private IndexDef() {
		}

		public static IndexDef create(String rawName, boolean primary,
				FieldDef[] fields, boolean unique) {
			// An index needs at least one field, and ColumnSizeInvalid is raised otherwise.
			if (fields.length < 1) {
				Message.ColumnSizeInvalid.raise();
			}
			IndexDef iDef = new IndexDef();
			iDef.rawName = rawName;
			iDef.primary = primary;
			iDef.fields = fields;
			iDef.fullName = TableSchemaMap.keyFromFields(rawName, fields);
			iDef.unique = unique;
			iDef.storage = PageAddress.EMPTY;
			return iDef;
		}

		@Override
		public boolean matches(final IndexDef other) {
			// rawName is covered through fullName, and storage is not compared.
			if (this.fullName.equals(other.fullName)
					&& this.primary == other.primary
					&& this.unique == other.unique
					&& this.fields.length == other.fields.length) {
				for (int i = 0; i < this.fields.length; i++) {
					if (!this.fields[i].matches(other.fields[i])) {
						return false;
					}
				}
				return true;
			}
			return false;
		}

		// Do Not use == or equals
		@Override
		public boolean equals(Object other) {
			return Errors.failEmpty();
		}
		
	}

	/**
	 * Layout is the table name, then the index count, then for each index its rawName, unique,
	 * primary, storage and field count, then for each field its name, type and size; reads must
	 * consume the data in the same order.
	 */
	private static final class TableCodec implements ValueCodec {
        private void writeField(DataWriter writer, FieldDef key) {
            writer.writeString(key.name);
            writer.writeType(key.type);
            writer.writeInt(key.size);
        }

        private FieldDef readField(DataBuffer reader) {
            return FieldDef.create(reader.readString(),
                    reader.readType(), reader.readInt());
        }

        private void writeIndex(DataWriter writer, IndexDef i) {
            writer.writeString(i.rawName);
            writer.writeBoolean(i.unique);
            writer.writeBoolean(i.primary);
            writer.writeSegment(i.storage);
            writer.writeInt(i.fields.length);
            for (int ji = 0; ji < i.fields.length; ji++) {
                writeField(writer, i.fields[ji]);
            }
        }

        private IndexDef readIndex(DataBuffer reader) {
            IndexDef i = new IndexDef();
            i.rawName = reader.readString();

            i.unique = reader.readBoolean();
            i.primary = reader.readBoolean();
            i.storage = reader.readSegment();
            i.fields = new FieldDef[reader.readInt()];
            for (int ji = 0; ji < i.fields.length; ji++) {
                i.fields[ji] = this.readField(reader);
            }
            // fullName is not stored; it is rebuilt from rawName and the fields read.
            i.fullName = TableSchemaMap.keyFromFields(i.rawName, i.fields);
            return i;
        }

        /**
         * core is not used by this layout.
         */
        public void writeTable(DataWriter stream, TableDef obj, final NamedBytes core){
            stream.writeString(obj.name);
            stream.writeInt(obj.indexList.size());
            for (IndexDef idef : obj.indexList) {
                this.writeIndex(stream, idef);
            }
        }
        
      public void writeTableNoContext(DataWriter stream, TableDef obj){
            writeTable(stream, obj ,null);
        }
        
        /**
         * The result is unprepared: the primary index, index array and key names stay unset until
         * prepare is called, and the table name is not rechecked.
         */
        public TableDef readTable(DataBuffer stream){
            TableDef td =new TableDef();

            td.name=stream.readString();

            int idefsLen = stream.readInt();
            for (int i = 0; i < idefsLen; i++) {
                IndexDef idef = this.readIndex(stream);
                td.indexList.add(idef);
            }
            return td;
        }

        @Override
        public Object read(final DataBuffer input) {
            return this.readTable(input);
        }

        @Override
        public void write(final DataWriter output, final Object obj) {
            this.writeTableNoContext(output, (TableDef) obj);
        }

        @Override
        public void write(final DataWriter output, final Object obj,
                final NamedBytes core) {
            this.writeTable(output, (TableDef) obj, core);
        }

    }


	/**
	 * Resolves each name against c's members and turns "name(length)" into a FieldDef; for
	 * example, "title(20)" gives the base name title and a parsed length of 20.
	 */
	private static ObjectList<FieldDef> buildFields(Class<?> c,
			String[] fieldNames) {
		if (fieldNames == null || fieldNames.length < 1) {
			Message.ColumnSizeInvalid.raise();
		}
		ObjectList<FieldDef> list = new ObjectList<FieldDef>();
		MemberAccessor forType = MemberAccessor.forClass(c);
		for (String s : fieldNames) {

			int length = -1;
			String name = baseName(s);
			int paren = s.indexOf('(');
			// paren > 0 leaves a name that starts with '(' unparsed, and non-digit text inside the
			// parentheses makes Integer.valueOf throw NumberFormatException.
			if (paren > 0) {
				length = Integer.valueOf(s.substring(paren + 1)
						.replace(')', ' ').trim());
			}
			Class<?> type = forType.getType(null, name);

			// On a missing member or a type that is not fixed-length, the loop stops and whatever
			// raise returns becomes the result.
			if (type == null) {
				list = Message.FieldNotFound.raise(name);
				break;
			}
			DataType tt = DataType.forClass(type);
			if (!tt.isFixedLength()) {
				list = Message.NotPrimitiveType.raise(name);
				break;
			}
			int dSize = tt.getSize();
			// A positive size from DataType overrides any parsed length.
			if (dSize > 0) {
				length = dSize;
			}
			// String lengths are converted through FieldSizes, and a field still without a
			// positive length gets the type's default size.
			if (type == String.class && length > 0) {
				length = FieldSizes.sizeForLength(length);
			}
			if (length < 1) {
				length = FieldSizes.sizeOfType(type);
			}
			FieldDef newField = FieldDef.create(name, tt, length);
			list.add(newField);
		}

		return list;
	}

	/**
	 * For example, "title (20)" and "title" both give "title".
	 */
	public static String baseName(String s) {
		int paren = s.indexOf('(');
		if (paren < 0) {
			return s.trim();
		}
		return s.substring(0, paren).trim();
	}

	// Do Not use == or equals
	@Override
	public boolean equals(Object other) {
		// Throws just as the nested equals methods do; compare definitions with matches.
		return Errors.failEmpty();
	}
}
