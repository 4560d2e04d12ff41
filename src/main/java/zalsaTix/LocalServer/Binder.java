package zalsaTix.LocalServer;

/**
 * Binder is used to encapsulate CRUD operations
 * 
 */
public final class Binder {
	/**
	 * returns the reference of the Box
	 */
	public final LocalBox Box;
	/**
	 * returns the Key of the selected row
	 */
	public final Object Key;
	/**
	 * returns the name of the table
	 */
	public final String TableName;
	
	/**
	 * k is FNoneObject.Value when the binder was made without a key.
	 */
	protected Binder(LocalBox box, String table, Object k) {
		Box = box;
		Key = k;
		TableName = table;
	}
	
	/**
	 * Runs a select on every call and returns null when no row matches.
	 */
	public String toString() {
		Local local = select();
		return local == null ? null : local.toString();
	}
	
	/**
	 * Queries the row with the used key
	 * 
	 * @return the query result
	 * @throws RuntimeException
	 */
	public final Local select() throws java.lang.RuntimeException {
		return select(false);
	}
	
	/**
	 * Queries the row with the used key
	 * 
	 * @param writeLock
	 *            whether the query is locked to write
	 * @return the query result
	 * @throws RuntimeException
	 */
	public final Local select(boolean writeLock)
			throws java.lang.RuntimeException {
		return select(Local.class, writeLock);
	}
	
	/**
	 * Queries the row with the used key
	 * 
	 * @param type
	 *            the type of the row
	 * @return the query result
	 * @throws RuntimeException
	 */
	public final <V> V select(Class<V> type) throws java.lang.RuntimeException {
		return select(type, false);
	}
	
	/**
	 * Queries the row with the used key
	 * 
	 * @param type
	 *            the type of the row
	 * @param writeLock
	 *            whether the query is locked to write
	 * @return the query result
	 * @throws RuntimeException
	 */
	public final <V> V select(Class<V> type, boolean writeLock)
			throws java.lang.RuntimeException {
		// Key is passed as given; a compound key arrives as an Object[].
		return Box.SelectByKey(type, TableName, writeLock, Key);
	}
	
	/**
	 * Save the row to the data file, return success if there is no row(table and key)
	 * 
	 * @param value
	 *            the row
	 * @param <V>
	 *            the type of the row
	 * @return success if there is no row(table and key)
	 * @throws RuntimeException
	 */
	public final <V> DirectRef insert(V value)
			throws java.lang.RuntimeException {
		// Fixed length 0.
		return insert(value, 0);
	}
	
	/**
	 * Save the row to the data file, return success if there is no row(table and key)
	 * 
	 * @param value
	 *            the row
	 * @param fixedLength
	 *            the fixed length of the row
	 * @param <V>
	 *            the type of the row
	 * @return success if there is no row(table and key)
	 * @throws RuntimeException
	 */
	public final <V> DirectRef insert(V value, int fixedLength)
			throws java.lang.RuntimeException {
		return Box.Insert(TableName, value, fixedLength);
	}
	
	/**
	 * Updates the row, return success if there is a row(table and key)
	 * 
	 * @param value
	 *            the value of the new row, which will replace the oldone
	 * @param <V>
	 *            the type of the row
	 * @return whether the update was successful
	 * @throws RuntimeException
	 */
	public final <V> DirectRef update(V value)
			throws java.lang.RuntimeException {
		// Without a key, the row itself is passed in the key position. Otherwise Key and the new
		// row are passed separately.
		return (Key == FNoneObject.Value) ? Box.Update(TableName, value,
				value) : Box.Update(TableName, Key, value);
	}
	
	/**
	 * Updates the row with the same key or inserts it
	 * 
	 * @param value
	 *            the value of the new row, which will replace the oldone when there is
	 *            the same one
	 * @param <V>
	 *            the type of the row
	 * @return whether the update or insert was successful
	 * @throws RuntimeException
	 */
	public final <V> DirectRef replace(V value)
			throws java.lang.RuntimeException {
		// Inserts only if the update returned no reference; a successful update's reference is
		// returned unchanged.
		DirectRef ret = update(value);
		return !ret.has() ? insert(value) : ret;
	}
	
	/**
	 * Deletes the row
	 * 
	 * @return whether the delete was successful
	 * @throws RuntimeException
	 */
	public final DirectRef delete() throws java.lang.RuntimeException {
		return Box.Delete(TableName, Key);
	}
}
