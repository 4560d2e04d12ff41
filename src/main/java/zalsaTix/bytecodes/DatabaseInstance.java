/*
 * Owns one database: a DataContext over a swap store, together with the page tracker, the
 * free-space map and the commit tracker, all built in the constructor. A new store gets a header
 * from createDatabase, written in an archived commit. An existing store is read through a
 * temporary transaction that restores the free page count and the last history key. openSession
 * binds sockets to this database and wraps each DataContext transaction in a Transaction2 until
 * dispose releases the instance.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.UUID;

public final class DatabaseInstance implements Releasable {

	final long id;
	private IBoxRecycler recycler;
	private String name;
	private DatabaseConfig config;
	public boolean persistent;

	PageTracker pageStore;
	FreeSpaceMap freeSpaceMap;
	CommitTracker historyStore;
	private DataContext dataStore;

	/**
	 * Set from freeSpaceMap.scan when an existing store is loaded; it stays 0 for a freshly
	 * created database.
	 */
	public long freePageCount = 0;

	public DatabaseInstance(long id, String name, DatabaseConfig config,
			IBoxRecycler recycler) {
		// An id of 0 reaches Errors.failEmpty. A negative id gives a non-persistent instance.
		if (id == 0) {
			Errors.<Void> failEmpty();
		}
		this.id = id;
		this.persistent = (id > 0);
		this.recycler = recycler;
		this.name = name;
		this.config = config;
		SwapStore swapStore = SwapStore.create(config, name, recycler);
		boolean empty = swapStore.isEmpty();
		pageStore = new PageTracker();
		freeSpaceMap = new FreeSpaceMap();
		historyStore = new CommitTracker();
		dataStore = new DataContext(swapStore, this);
		// An empty swap store gets a fresh database; otherwise the header is loaded, and the free
		// pages and last history key are restored from it.
		if (empty) {
			createDatabase();
		} else {
			DataContext.Transaction transaction = dataStore.openSession(Socket.Create(
					UUID.randomUUID(), this.id, 0));
			try {
				PageTracker.Header header = pageStore.load(transaction);
				freePageCount = this.freeSpaceMap.scan(transaction, header.stateKey);
				historyStore.updateLastKey(transaction, header.indexKey);
			} finally {
				// The loading transaction is disposed even when reading the header fails.
				transaction.dispose();
			}
		}
	}

	private void createDatabase() {
		// Resets the in-memory state before the new transaction reads the last keys into the fresh
		// header.
		this.freeSpaceMap.resetStacks();
		this.historyStore.clearSnapshot();

		DataContext.Transaction transaction = dataStore.openSession(Socket.Create(
				UUID.randomUUID(), this.id, 0));
		{
			PageTracker.Header header = pageStore.create(transaction,
					config.GetDataBaseCreater());
			header.stateKey = freeSpaceMap.loadLastKey(transaction);
			header.indexKey = historyStore.readLastKey(transaction);
			header.dataKey = new PageAddress(Long.MAX_VALUE, 600);
		}
		ReplicationPacket commitSet = transaction.newCommitSet();
		commitSet.archived = true;
		CommitResult result = transaction.commitWithAction(commitSet, null,
				null);
		try {
			// Only persistent instances assert the commit result. For a negative id, a failed
			// commit is not raised here.
			if (persistent) {
				result.Assert();
			}
		} finally {
			transaction.dispose();
		}
	}

	/**
	 * Declared volatile so that openSession running on another thread sees a close.
	 */
	private volatile boolean closed = false;

	private void release() {
		if (!closed) {
			closed = true;
			this.dataStore = Disposer.dispose(this.dataStore);
			this.recycler = Disposer.dispose(this.recycler);
			this.config = Disposer.dispose(this.config);

			// After release, the getters for these three stores return null.
			this.pageStore = null;
			this.historyStore = null;
			this.freeSpaceMap = null;
		}
	}

	/**
	 * Disposing releases the whole instance; openSession fails from then on.
	 */
	@Override
	public void dispose() {
		release();
	}

	public IBStreamReader createReader() {
		return new IBStreamReader(
				config.CreateStream(name, StreamAccess.Read));
	}

	public long getId() {
		return this.id;
	}

	public final String getName() {
		return name;
	}

	public final DataContext getDataStore() {
		return dataStore;
	}

	public final CommitTracker getHistoryStore() {
		return historyStore;
	}

	public final PageTracker getPageStore() {
		return pageStore;
	}

	public final FreeSpaceMap getFreeSpaceMap() {
		return freeSpaceMap;
	}

	public final DatabaseConfig getConfig() {
		return config;
	}

	public final IBoxRecycler getRecycler() {
		return recycler;
	}

	public final Transaction2 openSession(Socket socket) {
		if (closed) {
			return Message.DatabaseClosed.raise();
		}
		// a socket without source address is bound to this database
		if (socket.SourceAddress == 0) {
			// The rebuilt socket keeps its ID and destination and takes this database's id as its
			// source.
			socket = Socket.Create(socket.ID, this.id, socket.DestAddress);
		}
		DataContext.Transaction transaction = dataStore.openSession(socket);
		return new Transaction2(this, transaction);
	}

}
