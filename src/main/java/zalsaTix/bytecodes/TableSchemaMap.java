/*
 * Keeps table definitions by name on top of SafeMap and refuses a second table whose name differs
 * only in letter case. Its static helpers check names, which may hold only letters, digits and
 * underscores, and build an index's full name from a table name and field names.
 */
package zalsaTix.bytecodes;

public final class TableSchemaMap extends SafeMap<String, TableDef> {

	public TableSchemaMap() {
	}

	public TableSchemaMap(final SafeMap<String, TableDef> src) {
		for (TableDef td : src.values()) {
			this.addTable(td);
		}
	}

	/**
	 * The scan is case-insensitive, so adding "Orders" when "orders" exists raises
	 * TableIndexExisted.
	 */
	public void addTable(final TableDef td) {
		for (String key : this.keys()) {
			if (key.equalsIgnoreCase(td.name)) {

				Message.TableIndexExisted.raise(td.name);
			}
		}
		this.putUnique(td.name, td);
	}

	/**
	 * An empty name makes charAt throw StringIndexOutOfBoundsException.
	 */
	public static boolean isKeyOnlyTable(String tableName) {
		return tableName.charAt(0) == '/';
	}

	public static void checkName(String name) {
		if (name == null || name.trim().length() < 1) {
			Message.NameInvalid.raise(name);
		}
		for (char c : name.toCharArray()) {
			if (!Character.isLetterOrDigit(c) && c != '_') {
				Message.NameInvalid.raise(name);
			}
		}
	}

	public static String keyFromFields(String rawName, TableDef.FieldDef[] fields) {
		final ObjectList<String> l = new ObjectList<String>();
		for (TableDef.FieldDef fd : fields) {
			l.add(fd.name);
		}
		return keyFromNames(rawName, l.toArray(String.class));
	}

	public static final String TABLE_KEY_SEPARATOR = "@";

	/**
	 * For example, ("orders", ["id", "day"]) gives "orders@id#day".
	 */
	public static String keyFromNames(String rawName, String[] names) {
		final StringBuilder builder = new StringBuilder();
		for (String name : names) {
			if (builder.length() > 0) {
				builder.append(FIELD_SEPARATOR);
			}
			builder.append(name);
		}
		return rawName + TABLE_KEY_SEPARATOR + builder.toString();
	}

	public static final char FIELD_SEPARATOR = '#';

}
