package zalsaTix.LocalServer;

import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.Action;
import zalsaTix.bytecodes.Cursor2;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.CursorIterable;
import zalsaTix.bytecodes.ExpressionFactory;
import zalsaTix.bytecodes.QueryParser;
import zalsaTix.bytecodes.Transaction2;

import java.io.Closeable;

/**
 * Box encapsulates all data operations of The zalsaTix's session. Box instances should be
 * closed after use.
 *
 */
public abstract class Box implements Closeable {

	protected Transaction2 boxImpl;
	protected LocalDatabaseServer server;

	/**
	 * Captured from the session's socket at construction and never changed.
	 */
	final long localAddress, destAddress;

	public final long localAddress() {
		return localAddress;
	}

	public final long destAddress() {
		return destAddress;
	}

	protected Box(LocalDatabaseServer server, Transaction2 boxSessionImpl) {
		Socket socket = boxSessionImpl.transaction.socket;
		this.localAddress = socket.SourceAddress;
		this.destAddress = socket.DestAddress;

		this.boxImpl = boxSessionImpl;
		this.server = server;
	}

	private LocalBox asLocalBox() {
		return (LocalBox) this;
	}

	/**
	 *
	 * Creates a new Binder object
	 *
	 * @param table
	 *            the name of table
	 * @return the new Binder object
	 */
	public final Binder d(String table) {
		return bind(table);
	}

	/**
	 *
	 * Creates a new Binder instance
	 *
	 * @param table
	 *            the name of table
	 * @return the new Binder instance
	 */
	public final Binder bind(String table) {
		return new Binder(asLocalBox(), table, FNoneObject.Value);
	}

	/**
	 *
	 * Creates a new Binder instance
	 *
	 * @param table
	 *            the name of table
	 * @param key
	 *            the query key
	 * @return the new Binder instance
	 */
	public final Binder d(String table, Object key) {
		return bind(table, key);
	}

	/**
	 *
	 * Creates a new Binder instance
	 *
	 * @param table
	 *            the name of table
	 * @param key
	 *            the query key
	 * @return the new Binder instance
	 */
	public final Binder bind(String table, Object key) {
		return new Binder(asLocalBox(), table, key);
	}

	/**
	 *
	 * Creates a new Binder instance
	 *
	 * @param table
	 *            the name of table
	 * @param keys
	 *            the query key
	 * @return the new Binder instance
	 */
	public final Binder d(String table, Object... keys) {
		return bind(table, keys);
	}

	/**
	 *
	 * Creates a new Binder instance
	 *
	 * @param table
	 *            the name of table
	 * @param keys
	 *            the query key
	 * @return the new Binder instance
	 */
	public final Binder bind(String table, Object... keys) {
		// Null or empty keys bind no key. One key binds that element itself. More than one binds
		// the whole array as a compound key.
		if (keys == null || keys.length == 0) {
			return new Binder(asLocalBox(), table, FNoneObject.Value);
		} else if (keys.length == 1) {
			return new Binder(asLocalBox(), table, keys[0]);
		} else {
			return new Binder(asLocalBox(), table, keys);
		}
	}

	@Override
	public void close() {

		// boxImpl takes whatever Disposer.dispose returns, and server is dropped.
		this.boxImpl = Disposer.dispose(this.boxImpl);
		this.server = null;
	}

	/**
	 * Commits the transaction.
	 *
	 *
	 * @return the feedback of commit`s result.
	 */
	public final CommitResult commit() {
		return commit(null);
	}

	/**
	 * Set only while a commit event's onCommit runs.
	 */
	boolean commitEventRunning = false;

	/**
	 * Commits the transaction.
	 *
	 * @param commitEvent
	 *            the commitEvent is invoked when the current transaction is committed.
	 * @return the feedback of commit`s result.
	 */
	public final CommitResult commit(final CommitEvent commitEvent) {
		// A commit called from inside onCommit returns OK at once without committing anything.
		if (commitEventRunning) {
			return CommitResult.OK;
		}
		// With no event, a null action is passed and nothing runs after the commit.
		return boxImpl.commit(commitEvent == null ? null
				: new Action() {

					@Override
					public void Exe() {
						commitEventRunning = true;
						try {
							commitEvent.onCommit();
						} finally {
							// Reset in finally, so an exception from onCommit does not leave later
							// commits short-circuited.
							commitEventRunning = false;
						}
					}
				});

	}

	/**
	 * Gets a sequence number.
	 *
	 * @return a sequence number
	 */
	public final long newId() {
		return newId(0, 1);
	}

	/**
	 *
	 * Gets a sequence number.
	 *
	 * @param name
	 *            the name of the sequence number
	 * @param increment
	 *            the number to increase the sequence number by
	 * @return a sequence number
	 * @throws RuntimeException
	 */
	public final long newId(int name, long increment) throws java.lang.RuntimeException {
		// name is narrowed to short, so 65536 becomes sequence 0.
		return boxImpl.getSequence((short) name, increment);
	}

	/**
	 *
	 * Queries the count of rows from the database
	 *
	 * @param QL
	 *            the query,like
	 *            <tt>"table(col0,col1) where col0=1 and col1>1 limit 0,10"</tt>
	 * @param arguments
	 *            the query parameter`s array of value in the query
	 * @return the rows` count
	 * @throws RuntimeException
	 */
	public final long selectCount(final String QL, final Object... arguments) throws java.lang.RuntimeException {
		long c = 0;
		// Counts by walking the cursor, so the cost grows with the number of matching rows.
		ExpressionFactory.Node term = QueryParser.compile(QL, boxImpl);
		term = QueryParser.bindParams(Object.class, term, arguments);
		Cursor2<?> it = boxImpl.query(term, 0, false).cursor();
		while (it.hasNext()) {
			c++;
		}
		return c;
	}

	/**
	 *
	 *
	 * Queries the list of rows from the database
	 *
	 * @param QL
	 *            the query,like
	 *            <tt>"table(col0,col1) where col0=1 and col1>1 limit 0,10"</tt>
	 * @param arguments
	 *            the query parameter`s array of value in the query
	 * @return the list of rows, as Iterator<Local>.
	 * @throws RuntimeException
	 */
	public final Iterable<Local> select(final String QL, final Object... arguments) throws java.lang.RuntimeException {
		return select(Local.class, QL, arguments);
	}

	/**
	 *
	 * Queries the list of rows from the database
	 *
	 * @param <V>
	 *            the Row type.
	 * @param type
	 *            the row`class.
	 * @param QL
	 *            the query,like
	 *            <tt>"table(col0,col1) where col0=1 and col1>1 limit 0,10"</tt>
	 * @param arguments
	 *            the query parameter`s array of value in the query
	 * @return the list of rows, as Iterator<V>.
	 * @throws RuntimeException
	 */
	public final <V> Iterable<V> select(final Class<V> type, final String QL, final Object... arguments)
			throws java.lang.RuntimeException {
		boolean grid = false, writeLock = false;

		// the leading '*' and '!' flags are stripped from the query
		if ((QL.charAt(0) == '*') || (QL.length() > 1 && QL.charAt(1) == '*')) {
			grid = true;
		}
		if ((QL.charAt(0) == '!') || (QL.length() > 1 && QL.charAt(1) == '!')) {
			writeLock = true;
		}
		String cQL = QL;
		// Both flags strip two characters, one flag strips one. For example, "*!t" and "!*t" both
		// become "t".
		if (grid && writeLock) {
			cQL = cQL.substring(2);
		} else if (grid || writeLock) {
			cQL = cQL.substring(1);
		}

		ExpressionFactory.Node term = QueryParser.compile(cQL, this.boxImpl);

		long limitMem = 0;
		if (grid) {
			// CacheLength / 8192; for example, a CacheLength of 67108864 gives 8192. Without '*'
			// the limit stays 0.
			limitMem = boxImpl.database.getConfig().CacheLength
					/ GlobalDatabaseConfig.C.CacheLength2Block;
		}

		ExpressionFactory.Node parms = QueryParser.bindParams(type, term, arguments);

		return CursorIterable.of(boxImpl.query(parms, limitMem, writeLock));

	}
}
