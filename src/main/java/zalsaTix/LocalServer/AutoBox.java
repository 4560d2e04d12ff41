package zalsaTix.LocalServer;

import zalsaTix.bytecodes.DatabaseInstance;
import zalsaTix.bytecodes.ObjectList;
import zalsaTix.bytecodes.Transaction2;

/**
 * AutoBox provides simple CRUD operations and automatically executes the
 * operations.
 * 
 */
public class AutoBox {

	private final Database database;

	/**
	 * Passed to every Box this AutoBox opens.
	 */
	private final long destAddress;

	/**
	 * Creates an AutoBox object.
	 */
	public AutoBox(Database database, long destSessionAddress) {
		this.database = database;
		this.destAddress = destSessionAddress;
	}

	/**
	 * Creates a new Box object.
	 * 
	 * @return a new Box object
	 */
	public final Box cube() {
		// Each call opens a new Box. Every method here closes it in a finally block.
		return database.cube(destAddress);
	}

	public final Database getDatabase() {
		return database;
	}

	/**
	 * Inserts one or more rows of data to the database.
	 * 
	 * @param <V>
	 *            the Row type.
	 * @param table
	 *            the table name.
	 * @param values
	 *            an array of rows.
	 * @return true,if data successfully is inserted.; Otherwise,false.
	 * @throws RuntimeException
	 */
	public final <V> boolean insert(String table, V... values)
			throws java.lang.RuntimeException {
		// On the first row whose insert yields no reference, this returns false and the Box is
		// closed without commit. An empty values array commits an empty transaction and returns
		// the commit outcome.
		boolean ret = false;
		Box cube = cube();
		try {

			Binder b = cube.d(table);
			for (V v : values) {
				// Fixed length 0, the same as Binder.insert(value).
				if (!b.insert(v, 0).has()) {
					return ret;
				}
			}
			// Assert(null) returns false on a non-OK result instead of throwing; only a non-null
			// message makes it throw.
			return cube.commit().Assert(null);

		} finally {
			cube.close();
		}
	}

	/**
	 * Updates a row of data to the database.
	 * 
	 * @param <V>
	 *            the Row type.
	 * @param table
	 *            the table name.
	 * @param key
	 *            the row`s key.
	 * @param value
	 *            the row value.
	 * @return true,if data successfully is updated.; Otherwise,false.
	 * @throws RuntimeException
	 */
	public final <V> boolean update(String table, Object key, V value)
			throws java.lang.RuntimeException {
		Box cube = cube();
		try {

			// A key typed as Object selects d(String, Object), so an array passed here is bound
			// whole as one key.
			if (cube.d(table, key).update(value).has() == false) {
				return false;
			}

			return cube.commit().Assert(null);

		} finally {
			cube.close();
		}

	}

	/**
	 * Updates a row of data to the database
	 * 
	 * @param <V>
	 *            the Row type.
	 * @param table
	 *            the table name.
	 * @param keys
	 *            the row`s keys.
	 * @param value
	 *            the row value
	 * @return true,if data successfully is updated.; Otherwise,false.
	 * @throws RuntimeException
	 */
	public final <V> boolean update(String table, Object[] keys, V value)
			throws java.lang.RuntimeException {
		Box cube = cube();
		try {
			// An Object[] argument selects the varargs d overload. An empty array therefore binds
			// no key, a one-element array binds its single element, and a longer array binds as a
			// compound key.
			if (cube.d(table, keys).update(value).has() == false) {
				return false;
			}
			return cube.commit().Assert(null);

		} finally {
			cube.close();
		}
	}

	/**
	 * Updates one or more rows of data to the database.
	 * 
	 * @param <V>
	 *            the Row type.
	 * @param table
	 *            the table name.
	 * @param values
	 *            an array of rows.
	 * @return true,if data successfully is updated.; Otherwise,false.
	 * @throws RuntimeException
	 */
	public final <V> boolean update(String table, V... values)
			throws java.lang.RuntimeException {
		boolean ret = false;
		Box cube = cube();
		try {
			for (V v : values) {
				// The binder has no key, so Binder.update passes the row itself in the key
				// position.
				Binder b = cube.d(table);
				if (!b.update(v).has()) {
					return ret;
				}
			}
			return cube.commit().Assert(null);

		} finally {
			cube.close();
		}
	}

	/**
	 * Deletes a row of data in the database.
	 * 
	 * @param table
	 *            the table name.
	 * @param key
	 *            the row`s key.
	 * @return true,if data successfully is delete.; Otherwise,false.
	 * @throws RuntimeException
	 */
	public final boolean delete(String table, Object... key)
			throws java.lang.RuntimeException {

		Box cube = cube();
		try {
			// With no keys given, the binder carries FNoneObject.Value instead of a key.
			Binder b = cube.d(table, key);
			if (!b.delete().has()) {
				return false;
			}

			return cube.commit().Assert(null);

		} finally {
			cube.close();
		}
	}

	/**
	 * Inserts or updates one or more rows of data to the database.
	 * 
	 * @param <V>
	 *            the Row type.
	 * @param table
	 *            the table name.
	 * @param values
	 *            an array of rows.
	 * @return true,if data successfully is inserted/updated.; Otherwise,false.
	 * @throws RuntimeException
	 */
	
	public final <V> boolean replace(String table, V... values)
			throws java.lang.RuntimeException {
		boolean ret = false;
		Box cube = cube();
		try {
			for (V v : values) {
				Binder b = cube.d(table);

				// Binder.replace tries update first and inserts only when update returns no
				// reference.
				if (!b.replace(v).has()) {
					return ret;
				}
			}
			return cube.commit().Assert(null);

		} finally {
			cube.close();
		}
	}

	/**
	 * 
	 * Gets a row of data by the key from the database
	 * 
	 * @param <V>
	 *            the row`s type.
	 * @param type
	 *            the row`class.
	 * @param table
	 *            the table name.
	 * @param key
	 *            the row`s key.
	 * @return the row.
	 * @throws RuntimeException
	 */
	public final <V> V selectKey(Class<V> type, String table, Object... key)
			throws java.lang.RuntimeException {
		Box cube = cube();
		try {
			// Read only, so the Box is closed without commit.
			return cube.d(table, key).select(type);
		} finally {
			cube.close();
		}
	}

	/**
	 * Gets a row of data by the key from the database
	 * 
	 * @param <V>
	 *            the row`s type.
	 * @param type
	 *            the row`class.
	 * @param table
	 *            the table name.
	 * @param key
	 *            the row`s key.
	 * @return the row.
	 * @throws RuntimeException
	 */
	public final <V> V get(Class<V> type, String table, Object... key)
			throws java.lang.RuntimeException {
		return selectKey(type, table, key);
	}

	/**
	 * Gets a row of data by the key from the database
	 * 
	 * @param table
	 *            the table name.
	 * @param key
	 *            the row`s key.
	 * @return the row.
	 * @throws RuntimeException
	 */
	public final Local selectKey(String table, Object... key)
			throws java.lang.RuntimeException {
		return selectKey(Local.class, table, key);
	}

	/**
	 * Gets a row of data by the key from the database
	 * 
	 * @param table
	 *            the table name.
	 * @param key
	 *            the row`s key.
	 * @return the row.
	 */
	public final Local get(final String table, final Object... key) {
		return selectKey(table, key);
	}

	/**
	 * Queries the list of rows from the database
	 * 
	 * @param <V>
	 *            the Row type.
	 * @param type
	 *            the row`class.
	 * @param QL
	 *            the query,like "table(col0,col1) where col0=1 and col1>1
	 *            limit 0,10"
	 * @param arguments
	 *            an array of parameter value in query
	 * @return the list of rows, as Iterator<V>.
	 * @throws RuntimeException
	 */
	public final <V> Iterable<V> select(final Class<V> type, final String QL,
			final Object... arguments) throws java.lang.RuntimeException {

		Box cube = cube();
		try {
			// ObjectList.toList gathers the rows before the finally closes the Box, so the caller
			// iterates after the Box is closed.
			return ObjectList.toList(cube.select(type, QL, arguments));
		} finally {
			cube.close();
		}
	}

	/**
	 * Queries the list of rows from the database
	 * 
	 * @param QL
	 *            the query,like "table(col0,col1) where col0=1 and col1>1
	 *            limit 0,10"
	 * @param arguments
	 *            an array of parameter value in query
	 * @return the list of rows, as Iterator<Local>.
	 * @throws RuntimeException
	 */
	public final Iterable<Local> select(final String QL,
			final Object... arguments) throws java.lang.RuntimeException {

		Box cube = cube();
		try {
			return ObjectList.toList(cube.select(QL, arguments));
		} finally {
			cube.close();
		}
	}

	/**
	 * Queries the count of rows from the database
	 * 
	 * @param QL
	 *            the query,like "table(col0,col1) where col0=1 and col1>1"
	 * @param arguments
	 *            an array of parameter value in query
	 * @return the row`s count.
	 * @throws RuntimeException
	 */
	public final long selectCount(final String QL, final Object... arguments)
			throws java.lang.RuntimeException {
		Box cube = cube();
		try {
			return cube.selectCount(QL, arguments);
		} finally {
			cube.close();
		}
	}

	/**
	 * Gets a sequence number
	 * 
	 * @return a sequence number
	 */
	public final long newId() {
		// Sequence 0, increment 1.
		return newId(0);
	}

	/**
	 * Gets a sequence number
	 * 
	 * @param name
	 *            The name of the sequence number
	 * @return a sequence number
	 * @throws RuntimeException
	 */
	public final long newId(int name) throws java.lang.RuntimeException {
		return newId(name, 1);
	}

	/**
	 * Gets a sequence number
	 * 
	 * @param name
	 *            The name of the sequence number
	 * @param increment
	 *            The number to increase the sequence number by
	 * @return a sequence number
	 * @throws RuntimeException
	 */
	public final long newId(int name, long increment)
			throws java.lang.RuntimeException {
		return newId(name, increment, false);
	}

	/**
	 * Persistent and not packing: reads the sequence directly through Transaction2.getSequence,
	 * with no Box. Packing: takes it in a Box and commits. Non-persistent: uses a Box that is
	 * closed without commit.
	 */
	private long newId(int name, long increment, boolean packing)
			throws java.lang.RuntimeException {
		// Casts assume the Database is a LocalDatabaseServer.LocalDatabase; any other
		// implementation throws ClassCastException.
		LocalDatabaseServer.LocalDatabase db = (LocalDatabaseServer.LocalDatabase) database;
		DatabaseInstance dbi = (DatabaseInstance) db.gdb();
		if (dbi.persistent) {
			if (packing) {
				Box cube = cube();
				try {
					long v = (cube.newId(name, increment));
					// Assert() passes "" and so throws on a non-OK commit. The id is returned only
					// after an OK commit.
					cube.commit().Assert();
					return v;
				} finally {
					cube.close();
				}

			} else {
				// name is narrowed to short, so values outside -32768..32767 wrap; for example,
				// 65536 becomes 0.
				return Transaction2.getSequence(dbi, (short) name,
						increment);
			}
		} else {
			Box cube = cube();
			try {
				return (cube.newId(name, increment));
			} finally {
				cube.close();
			}
		}
	}
}
