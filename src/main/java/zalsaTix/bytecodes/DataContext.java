/*
 * Buffers each session's writes and publishes them to a page store with snapshot isolation.
 * openSession builds a Transaction that retains the current CacheLayer; putValue, newEntry and
 * markDeleted fill its writeSet, which readEntry consults first. commitWithAction checks the
 * session's keys against the before-images its layer has gathered, runs the caller's action, and
 * expands the writeSet in rounds through the free-space map's verify before handing the packet to
 * the page store. The deferred step from flushCommit then merges and applies every pending commit
 * set through the swap store, pushes a new layer and closes the packets, and any error there is
 * latched in failure.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.E.DataBaseShutdownException;
import zalsaTix.LocalServer.E.OverLimitedException;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-database value store: sessions read through a reference-counted chain of cache layers,
 * commits are prepared one at a time under commitLock, and the resulting commit sets are applied
 * in order afterwards.
 */
public final class DataContext implements Releasable {
    /**
     * Caller-supplied step that commitWithAction runs under commitLock after the conflict checks
     * and onMaster; any result other than OK aborts the session and is returned as is, and an
     * OverLimitedException from it becomes IndexConstraint.
     */
    public static abstract class CommitAction {
        public abstract CommitResult execute();
    }

    /**
     * Once set, every later commit or abort rethrows it, so one failed apply stops all further
     * writes.
     */
    public volatile Throwable failure = null;
    /**
     * Built in the constructor from the config's CacheLength and the persistent flag; dispose
     * replaces it with whatever Disposer.dispose returns.
     */
    private PageStore pageStore;
    /**
     * Supplies config, the persistent flag, the free-space map and the history store; its own
     * getPageStore, used for addressOf, addCounter and flush, is reached separately from pageStore
     * here.
     */
    private DatabaseInstance database;
    /**
     * Orders the deferred apply steps that flushCommit hands out through inOrder.
     */
    private TurnLock turnLock = new TurnLock();

    /**
     * Held by dispose and by every deferred apply step, so an apply and a disposal never overlap.
     */
    private Object disposeLock = new Object();
    /**
     * Serializes conflict checks, preparation and the hand-over of packets to the page store
     * across sessions; the apply step itself runs outside it.
     */
    private Object commitLock = new Object();
    /**
     * Newest layer; replaced only under layerLock by pushLayer, and read under that lock by new
     * sessions and by flushCommit.
     */
    private volatile CacheLayer currentLayer;
    private Object layerLock = new Object();
    /**
     * The session currently preparing under commitLock; each path sets and clears it in
     * try/finally, so it never outlives the lock.
     */
    private Transaction activeTransaction;
    /**
     * Raised once per Transaction constructed and lowered once by its first dispose.
     */
    public AtomicInteger sessionCount = new AtomicInteger(0);

    /**
     * Snapshot layer. Sessions keep the layer that was current when they opened. Later commits
     * record in it, and in its older parents, the before-images of pages they overwrite. Those
     * entries both serve old readers and mark conflicts.
     */
    final class CacheLayer {
        /**
         * Next older layer; ReleaseHandler relinks it past layers that die, and release clears it.
         */
        CacheLayer parent;
        /**
         * Pages freed by commits or aborts that wait here until this layer and all older ones are
         * released before they reach the free-space map.
         */
        ObjectList<PageAddress> pendingKeys;

        private volatile SafeMap<PageAddress,CacheEntry> entries = null;

        /**
         * One reference belongs to the owner while the layer is current, plus one for each open
         * session that took it as its snapshot.
         */
        private AtomicInteger refCount = new AtomicInteger(0);

        /**
         * Gives findEntry the page store and the handler the free-space map; cleared on release.
         */
        DataContext owner;

        /**
         * Set by the next newer layer's constructor, or moved down by that layer's handler; it
         * stays null on the newest layer.
         */
        public Action onRelease;

        /**
         * Returns the new count; every caller shown here retains while holding layerLock.
         */
        public final int retain() {
            return refCount.incrementAndGet();
        }

        /**
         * When the count reaches zero, onRelease runs before the fields are cleared, so the
         * handler can still read this layer's parent and pendingKeys. A count below zero means an
         * unmatched release and fails.
         */
        public final void release() {
            int result = refCount.decrementAndGet();
            if (result < 0) {
                Errors.failEmpty();
            }
            if (result == 0) {
                if (onRelease != null) {
                    onRelease.Exe();
                }
                // Clearing the references lets a dead layer and its before-images be collected
                // even while newer layers remain reachable.
                owner = null;
                parent = null;
                onRelease = null;
                entries = null;
                pendingKeys = null;
            }
        }

        public CacheLayer(CacheLayer parent, DataContext owner) {
            this.parent = parent;
            this.owner = owner;
            if (parent != null) {
                // The newer layer hooks its parent's release, so when the older layer dies this
                // layer relinks past it and inherits its pending keys.
                parent.onRelease = new ReleaseHandler();
            }
        }

        /**
         * Inner to the newer layer, so parent and owner below are that layer's fields, while
         * handle is the older layer being released.
         */
        private final class ReleaseHandler extends Action {
            @Override
            public void Exe() {
                // Skips the released layer. If an older layer remains, keys move to it and the
                // handler moves with them. If none remains, the keys are applied to the index
                // store.
                CacheLayer handle = parent;
                // For a chain C to B to A with C newest, when B dies C's parent becomes A, A's
                // onRelease becomes C's handler and B's keys join A's list; when A, the oldest,
                // dies instead, B's handler finds no older layer and A's keys go to the free-space
                // map.
                parent = handle.parent;

                if (parent != null) {
                    parent.onRelease = this;
                    parent.addKeys(handle.pendingKeys);
                } else if (handle.pendingKeys != null) {
                    owner.database.getFreeSpaceMap().pushAll(handle.pendingKeys);
                }
            }
        }

        /**
         * Null or empty input is ignored. The list is created lazily under this layer's lock.
         */
        public final void addKeys(ObjectList<PageAddress> values) {
            // Locks on the layer itself, because a commit under commitLock and a release handler
            // under layerLock can both add keys to the same layer at once.
            synchronized (this) {
                if (values != null && values.size() > 0) {
                    if (pendingKeys == null) {
                        pendingKeys = new ObjectList<PageAddress>();
                    }
                    pendingKeys.addAll(values);
                }
            }
        }

        /**
         * Copy-on-write: the new map is built aside and published by a single volatile write, so
         * findEntry never sees a half-filled map. A key already present keeps its first, oldest
         * before-image. Only keys new to this layer are passed on to the parent. Capacity example:
         * 3 existing plus 5 incoming gives 16.
         */
        public final void addEntries(SafeMap<PageAddress,CacheEntry> values) {
            // Empty input returns before any copy, so a commit without before-images leaves this
            // map and the whole chain untouched.
            if (values == null || values.size() <= 0) { return; }

            int size = values.size();
            SafeMap<PageAddress,CacheEntry> newValues;
            if (entries != null) {
                newValues = new SafeMap<PageAddress,CacheEntry>((size + entries.size()) * 2);
                for (Map.Entry<PageAddress,CacheEntry> entry : entries) {
                    newValues.putUnique(entry.getKey(), entry.getValue());
                }
            } else {
                newValues = new SafeMap<PageAddress,CacheEntry>(size * 2);
            }

            // Holds only keys new to this layer; a key already here was passed up the chain when
            // it was first recorded, so it is not sent again.
            SafeMap<PageAddress,CacheEntry> pValues = new SafeMap<PageAddress,CacheEntry>(size);

            for (Map.Entry<PageAddress,CacheEntry> entry : values) {
                if (!newValues.containsKey(entry.getKey())) {
                    newValues.putUnique(entry.getKey(), entry.getValue());
                    pValues.putUnique(entry.getKey(), entry.getValue());
                }
            }

            entries = newValues;
            if (parent != null) {
                // The recursion reaches every older layer, so each live snapshot gets the
                // before-image; its depth equals the length of the chain.
                parent.addEntries(pValues);
            }
        }

        /**
         * A before-image held by the layer wins over the page store's current entry. This is what
         * gives an old session its snapshot view.
         */
        public final CacheEntry findEntry(PageAddress key) {
            CacheEntry e = owner.pageStore.getEntry(key);
            if (entries != null) {
                CacheEntry e2 = entries.get(key);
                if (e2 != null) {
                    return e2;
                }
            }
            return e;
        }

        /**
         * True when some commit recorded a before-image for key in this layer or in a newer one,
         * which commitWithAction treats as a conflict.
         */
        public final boolean containsKey(PageAddress key) {
            return entries == null ? false : entries.containsKey(key);
        }

    }

    /**
     * The new layer is built, and hooks its parent, before the owner's reference on the old one is
     * dropped. So if that drops it to zero, the handler is already in place. Sessions still
     * holding the old layer keep it alive.
     */
    private void pushLayer() {
        synchronized (layerLock) {
            CacheLayer old = currentLayer;
            currentLayer = new CacheLayer(currentLayer, this);
            currentLayer.retain();
            old.release();
        }
    }

    /**
     * The first layer has no parent, so nothing hooks its release.
     */
    public DataContext(SwapStore swapStore, DatabaseInstance database) {
        this.database = database;
        this.pageStore = new PageStore(swapStore, database.getConfig().CacheLength, database.persistent);
        synchronized (layerLock) {
            currentLayer = new CacheLayer(null, this);
            // This one reference belongs to the owner and is given up by pushLayer or dispose.
            currentLayer.retain();
        }
    }

    @Override
    public void dispose() {
        synchronized (disposeLock) {
            if (failure == null) {
                // Failure is set first, so commits racing with shutdown throw instead of using the
                // store being disposed.
                failure = new DataBaseShutdownException("CD");
            }
            pageStore = Disposer.dispose(pageStore);
            synchronized (layerLock) {
                // Released while database is still set, because a release handler reached from
                // here may still need database's free-space map.
                currentLayer.release();
            }
            turnLock = null;
            currentLayer = null;
            database = null;
            commitLock = null;
            disposeLock = null;
            layerLock = null;
        }
    }

    public final PageStore getPageStore() {
        return pageStore;
    }

    /**
     * Each session holds a reference on the current layer until it is disposed; finalize disposes
     * sessions left open and logs BoxNotClosed.
     */
    public final Transaction openSession(Socket socket) {
        return new Transaction(this, socket);
    }

    /**
     * Session bound to one snapshot layer. Writes are buffered in writeSet until commit or abort.
     */
    public static final class Transaction implements Releasable {

        /**
         * Non-null until dispose; dispose and finalize test it to tell whether the session is
         * already disposed.
         */
        private DataContext owner;
        /**
         * Snapshot layer taken at construction and released at most once, by dispose.
         */
        private CacheLayer layer;
        /**
         * Set by abort, commit and commitWithAction before they do any work, so dispose does not
         * abort the session a second time.
         */
        boolean finished;
        public ValueStore store;

        /**
         * Filled in commitWithAction from the page store's counter only when useSequence is set;
         * otherwise it keeps its previous value.
         */
        public long sequenceId;

        /**
         * Scratch buffer passed to CacheEntry.decode and shared by every decode in this session.
         */
        private FixedStream swapBuffer = null;

        /**
         * Read only by commitWithAction; commit and abort never draw a sequence id.
         */
        public boolean useSequence = false;

        /**
         * Keys that must not have changed since the snapshot. They are checked only in
         * commitWithAction.
         */
        private ObjectList<PageAddress> conflictKeys = null;

        /**
         * Duplicates are kept, and each key is checked in turn, so the first one found in the
         * layer aborts the commit.
         */
        public final void addConflictKey(PageAddress key) {
            if (conflictKeys == null) {
                conflictKeys = new ObjectList<PageAddress>();
            }
            conflictKeys.add(key);
        }

        public final FixedStream getSwapBuffer() {
            if (swapBuffer == null) {
                // Allocated lazily, sized by SwapMemoryBuffer.
                swapBuffer = BufferFactory.newCleared(owner.database.getConfig().SwapMemoryBuffer);
            }
            return swapBuffer;
        }

        /**
         * The session's pending changes by page address; prepareWrite empties it into the packet,
         * and index application refills it during the rounds.
         */
        SafeMap<PageAddress,CacheEntry> writeSet = new SafeMap<PageAddress,CacheEntry>();

        /**
         * Passed to every packet this session builds; its DestAddress decides which commit sets
         * the apply step may merge, and finalize logs its ID.
         */
        public Socket socket;

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // Runs only for a session never disposed, because dispose nulls owner.
            if (owner != null) {
                Throwable f = owner == null ? null : owner.failure;
                dispose();
                // " CD " is logged when the owner had already failed at collection time.
                Message.BoxNotClosed.print(socket.ID + " " + (f == null ? "" : " CD "));
            }
        }

        private Transaction(DataContext owner, Socket socket) {
            this.owner = owner;
            this.socket = socket;

            // Reading and retaining under layerLock stops pushLayer from releasing this layer
            // between the two steps.
            synchronized (owner.layerLock) {
                layer = owner.currentLayer;
                layer.retain();
            }

            finished = false;
            // Counted after the layer is retained; dispose undoes both.
            owner.sessionCount.incrementAndGet();
            this.store = new ValueStore(this);
        }

        @Override
        public void dispose() {
            // An unfinished session is aborted first. The layer is released only while the owner
            // has no failure.
            if (layer != null && owner.failure == null) {
                if (!finished) {
                    abort();
                }
                if (layer != null) {
                    synchronized (owner.layerLock) {
                        layer.release();
                        layer = null;
                    }
                }
            }
            // Only the first dispose decrements sessionCount, because owner is nulled right after.
            if (owner != null) {
                owner.sessionCount.decrementAndGet();
            }
            owner = null;
            layer = null;
            writeSet = null;
            swapBuffer = null;
            store = null;
        }

        /**
         * Returns null once the session is disposed.
         */
        public final DataContext getOwner() {
            return owner;
        }

        /**
         * New packet bound to this session's socket; callers of commitWithAction pass one in,
         * while abort builds its own.
         */
        public final ReplicationPacket newCommitSet() {
            return new ReplicationPacket(socket);
        }

        /**
         * Marks the session finished even when it returns early for a non-persistent store.
         * prepareWrite(false) skips copying rows into the packet, so only loading-state keys are
         * collected.
         */
        public final void abort() {
            finished = true;
            if (owner.database.persistent == false) {
                return;
            }
            Supplier<ReplicationPacket> waitAction = null;
            // With no writes there is nothing to prepare, so commitLock is not taken and
            // finishDeferred receives null.
            if (writeSet.size() > 0) {
                synchronized (owner.commitLock) {
                    if (owner.failure != null) {
                        throw Errors.toRuntime(owner.failure);
                    }
                    // While set, readEntry for this session reads the page store's current state
                    // instead of the snapshot.
                    owner.activeTransaction = this;
                    try {
                        waitAction = prepareWrite(false, newCommitSet());
                    } catch (Throwable e) {
                        // Any error while preparing is latched into owner.failure and stops later
                        // commits.
                        owner.failure = e;
                        throw Errors.toRuntime(e);
                    } finally {
                        owner.activeTransaction = null;
                    }
                }
            }
            // Runs after commitLock is released.
            finishDeferred(waitAction);
            writeSet = null;

        }

        /**
         * Runs only for a non-persistent store; a persistent one returns Duplicate untouched. The
         * given packet goes straight to flushCommit, without index application.
         */
        public final CommitResult commit(final ReplicationPacket packet) {
            if (owner.database.persistent) {
                return CommitResult.Duplicate;
            }

            // Set before locking, so a session whose commit throws is not aborted again by
            // dispose.
            finished = true;

            Supplier<ReplicationPacket> waitAction = null;

            synchronized (owner.commitLock) {
                if (owner.failure != null) {
                    throw Errors.toRuntime(owner.failure);
                }
                owner.activeTransaction = this;
                try {
                    waitAction = flushCommit(packet);
                } catch (Throwable e) {
                    owner.failure = e;
                    throw Errors.toRuntime(e);
                } finally {
                    owner.activeTransaction = null;
                }
            }// lock

            finishDeferred(waitAction);

            writeSet = null;

            return CommitResult.OK;
        }

        /**
         * Inside commitLock the order is: failure check, conflict keys, write-set conflicts,
         * sequence id, onMaster, action, decode, then prepareWrite. Each refusal aborts the
         * session and returns its result. Any other throwable is latched into owner.failure and
         * rethrown.
         */
        public final CommitResult commitWithAction(final ReplicationPacket packet, final CommitAction action, final Action onMaster) {
            if (owner.database.persistent == false) {
                return CommitResult.Duplicate;
            }

            finished = true;

            Supplier<ReplicationPacket> waitAction = null;

            // Java monitors are reentrant, so the abort() calls below can take commitLock again on
            // this thread.
            synchronized (owner.commitLock) {
                if (owner.failure != null) {
                    throw Errors.toRuntime(owner.failure);
                }
                try {
                    // A key present in this session's layer was overwritten by a commit made after
                    // the session opened, so the commit is refused with Conflict.
                    if (conflictKeys != null) {
                        for (PageAddress key : conflictKeys) {
                            if (layer.containsKey(key)) {
                                abort();
                                return CommitResult.Conflict;
                            }
                        }
                    }
                    if (writeSet.size() > 0) {
                        for (Map.Entry<PageAddress,CacheEntry> item : writeSet) {
                            // Loading-state entries are not checked for conflicts.
                            if (item.getValue().state instanceof EntryState.LoadingState) {
                                continue;
                            }
                            if (layer.containsKey(item.getKey())) {
                                abort();
                                return CommitResult.Conflict;
                            }
                        }
                    }

                    if (useSequence) {
                        // The counter advances under commitLock, so ids follow commit order.
                        sequenceId = getOwner().database.getPageStore()
                                .addCounter(GlobalDatabaseConfig.C.UpdateIncrementPos, 1);
                    }

                    // From here until the finally, readEntry for this session reads the page
                    // store's current entries, so any reads made during onMaster and the action
                    // see committed data rather than the snapshot.
                    owner.activeTransaction = this;
                    if (onMaster != null) {
                        try {
                            onMaster.Exe();
                        } catch (Throwable e) {
                            // The failure's message, or its class name when the message is null,
                            // is passed back in the packet. The session is aborted with Duplicate
                            // and owner.failure stays unset.
                            packet.errorMessage = e.getMessage();
                            if (packet.errorMessage == null) {
                                packet.errorMessage = e.getClass().getName();
                            }
                            abort();
                            return CommitResult.Duplicate;
                        }
                    }
                    if (action != null) {
                        try {
                            CommitResult commitResult = action.execute();
                            if (commitResult != CommitResult.OK) {
                                abort();
                                return commitResult;
                            }
                            // Rows are decoded only after the action has returned OK.
                            for (Map.Entry<PageAddress,CacheEntry> item : writeSet) {
                                item.getValue().decode(getSwapBuffer());
                            }
                        } catch (OverLimitedException dex) {
                            if (BoxSystem.performance.PrintEnable) {
                                Message.printMessage(dex.getClass().getSimpleName() + ":" + dex.getMessage());
                            }
                            packet.errorMessage = dex.getMessage();
                            abort();
                            return CommitResult.IndexConstraint;
                        }
                    }
                    // The caller's packet receives the session's rows and also the entries index
                    // application adds during preparation.
                    waitAction = prepareWrite(true, packet);
                } catch (Throwable e) {
                    owner.failure = e;
                    throw Errors.toRuntime(e);
                } finally {
                    owner.activeTransaction = null;
                }
            }// lock

            finishDeferred(waitAction);

            writeSet = null;

            return CommitResult.OK;
        }

        /**
         * Index application can add more entries to writeSet. Each round processes the entries not
         * yet dirty until a round adds none. For example, 2 rows may add 3 index entries in round
         * one, and round two runs on those 3 only. Rounds after the first always treat rows as
         * present.
         */
        private Supplier<ReplicationPacket> prepareWrite(boolean rowsPresent, ReplicationPacket packet) {

            if (rowsPresent) {
                if (writeSet.size() > 0) {
                    for (Map.Entry<PageAddress,CacheEntry> item : writeSet) {
                        // The session's own rows go into the packet now, because writeSet is
                        // cleared below and afterwards holds only entries added during the rounds.
                        packet.records.putUnique(item.getKey(), item.getValue());
                    }
                }
            }

            ObjectList<PageAddress> needLoadKeys = new ObjectList<PageAddress>();
            // The copy lets verify add to the emptied writeSet while this round iterates
            // targetSet.
            SafeMap<PageAddress,CacheEntry> targetSet = new SafeMap<PageAddress,CacheEntry>(writeSet);
            writeSet.clear();

            while (targetSet.size() > 0) {

                for (Map.Entry<PageAddress,CacheEntry> item : targetSet) {
                    // The dirty flag marks the entry as handled, so the refill step below never
                    // queues it again.
                    item.getValue().dirty = true;

                    if (rowsPresent) {
                        // Keys recorded here reach the free-space map only when the layer chain
                        // above them is released: deleted pages on commit, loading-state pages on
                        // abort.
                        if (item.getValue() instanceof CacheEntry.DeleteEntry) {
                            needLoadKeys.add(item.getKey());
                        }
                    } else {
                        if (item.getValue().state instanceof EntryState.LoadingState) {
                            needLoadKeys.add(item.getKey());
                        }
                    }
                }// for

                // Entries that verify leaves in writeSet become the next round's targetSet, unless
                // they are already marked dirty.
                owner.database.getFreeSpaceMap().verify(this, rowsPresent, targetSet);

                if (writeSet.size() > 0) {
                    for (Map.Entry<PageAddress,CacheEntry> item : targetSet) {
                        // A key changed again by index application keeps MODIFIED rather than NEW.
                        if (item.getValue().state == EntryState.MODIFIED) {
                            CacheEntry e2 = writeSet.get(item.getKey());
                            if (e2 != null) {
                                if (e2.state == EntryState.NEW) {
                                    e2.state = EntryState.MODIFIED;
                                }
                            }
                        }
                    }
                }

                targetSet.clear();

                if (writeSet.size() > 0) {
                    for (Map.Entry<PageAddress,CacheEntry> item : writeSet) {
                        if (!item.getValue().dirty) {
                            targetSet.putUnique(item.getKey(), item.getValue());
                        }
                    }// for
                }// if

                rowsPresent = true;

            }// while

            // The keys go to the session's own snapshot layer, so they reach the free-space map
            // only once that layer and every older one have been released.
            layer.addKeys(needLoadKeys);

            owner.database.getPageStore().flush(this);

            // Only entries added by index application are left here; the session's own rows were
            // copied before writeSet was cleared.
            if (writeSet.size() > 0) {
                for (Map.Entry<PageAddress,CacheEntry> item : writeSet) {
                    packet.records.putUnique(item.getKey(), item.getValue());
                }
            }

            if (owner.database.persistent == false) {
                if (packet.records.size() > 0) {
                    Errors.failWith("!EMST");
                }
            }

            return flushCommit(packet);
        }

        /**
         * Returns null when the packet has no records. Otherwise it returns the deferred apply
         * step, which finishDeferred runs outside commitLock.
         */
        private Supplier<ReplicationPacket> flushCommit(final ReplicationPacket packet) {
            // copy and restoreCopy are always opposites: a persistent store decodes each record
            // into the swap buffer, and any other store overwrites the record bytes from the
            // current page.
            boolean copy = owner.database.persistent;
            boolean restoreCopy = !copy;

            // Cleared for both callers; from here on only packet.records is used.
            writeSet.clear();

            ObjectList<Map.Entry<PageAddress,CacheEntry>> sortedEntries = new ObjectList<Map.Entry<PageAddress,CacheEntry>>(64);

            if (packet.records.size() > 0) {
                for (Map.Entry<PageAddress,CacheEntry> item : packet.records) {
                    if (copy) {
                        item.getValue().decode(getSwapBuffer());
                    }
                    sortedEntries.add(item);
                }
            }

            // sort

            sortedEntries.sort(new AbstractComparer<Map.Entry<PageAddress,CacheEntry>>() {
                @Override
                public int compare(Map.Entry<PageAddress,CacheEntry> item1, Map.Entry<PageAddress,CacheEntry> item2) {
                    return PageAddress.COMPARATOR.compare(item1.getKey(), item2.getKey());
                }
            });

            if (restoreCopy) {
                // Non-persistent path: current page bytes are copied into the entry, up to the
                // shorter of the two lengths, and the entry is rebound to its fresh decode.
                for (Map.Entry<PageAddress,CacheEntry> item : sortedEntries) {
                    CacheEntry tmpEntry = owner.pageStore.getEntry(item.getKey());
                    // For example, a 64-byte current page and a 32-byte entry copy 32 bytes.
                    int length = Math.min(tmpEntry.getBytes().length, item.getValue().getBytes().length);
                    ArrayUtil.copy(tmpEntry.getBytes(), 0, item.getValue().getBytes(), 0, length);
                    item.getValue().decode(null).writeTo(item.getValue());
                }
            }

            if (packet.records.size() > 0) {
                // Holding layerLock keeps pushLayer from replacing the layer while before-images
                // are recorded in it.
                synchronized (owner.layerLock) {
                    owner.pageStore.commitEntries(packet, sortedEntries, owner.currentLayer);
                }
                // Archived packets also refresh the history store before any apply step runs.
                if (packet.archived) {
                    owner.database.getHistoryStore().refresh(this);
                }
            }

            // inOrder receives the apply step, and its result is returned to the caller;
            // finishDeferred runs it after commitLock is released, so applying never holds
            // commitLock.
            return packet.records.size() > 0 ? owner.turnLock.inOrder(new Supplier<ReplicationPacket>() {

                @Override
                public ReplicationPacket get() {

                    synchronized (owner.disposeLock) {

                        // An earlier caller's batch may have applied and closed this packet
                        // already.
                        if (packet.closed) {
                            return packet;
                        }

                        if (owner.failure != null) {
                            throw Errors.toRuntime(owner.failure);
                        }
                        try {
                            // The batch comes from the page store, so it also holds packets that
                            // other sessions queued before this step ran.
                            ReplicationPacket[] packets = owner.pageStore.getCommitSets();
                            ObjectList<ReplicationPacket> commitSets = new ObjectList<ReplicationPacket>();

                            // Applies every pending commit set in order. Runs of non-archived
                            // packets with the same DestAddress are merged into one apply, and an
                            // archived packet first flushes the run, then is applied alone. For
                            // example, A(d1), B(d1), C(archived), D(d2) gives merge(A,B), C, D.
                            for (ReplicationPacket packet : packets) {
                                if (packet.archived) {
                                    if (commitSets.size() > 0) {
                                        ReplicationPacket p2 = ReplicationPacket.mergeAll(commitSets.toArray(ReplicationPacket.class));
                                        owner.pageStore.getSwapStore().apply(p2);
                                    }
                                    commitSets.clear();
                                    owner.pageStore.getSwapStore().apply(packet);
                                } else if (commitSets.size() > 0
                                        && packet.socket.DestAddress != commitSets.get(commitSets.size() - 1).socket.DestAddress) {
                                    ReplicationPacket p2 = ReplicationPacket.mergeAll(commitSets.toArray(ReplicationPacket.class));
                                    owner.pageStore.getSwapStore().apply(p2);
                                    commitSets.clear();
                                    commitSets.add(packet);
                                } else {
                                    commitSets.add(packet);
                                }
                            }

                            if (commitSets.size() > 0) {
                                ReplicationPacket p2 = ReplicationPacket.mergeAll(commitSets.toArray(ReplicationPacket.class));
                                owner.pageStore.getSwapStore().apply(p2);
                            }

                            // After the apply, the sets leave the page store and a new layer
                            // starts, so sessions opened from now on see these writes without
                            // before-images.
                            owner.pageStore.applyCommitSets(packets);
                            owner.pushLayer();

                            // Closing lets the other commits' deferred steps return at once.
                            for (ReplicationPacket p : packets) {
                                p.closed = true;
                            }
                        } catch (Throwable e2) {
                            // An apply error also latches failure, so every later commit, abort
                            // and apply step throws it.
                            owner.failure = e2;
                            throw Errors.toRuntime(e2);
                        }
                        // Returns this caller's own packet whether its own batch or an earlier one
                        // applied it.
                        return packet;
                    }// lock
                }

            }) : null;
        }

        /**
         * Null means nothing was queued, as when the packet had no records.
         */
        private static void finishDeferred(Supplier<ReplicationPacket> action) {
            if (action != null) {
                action.get();
            }
        }

        public final CacheEntry newEntry(int size, ValueLoader value) {
            // The aligned size, not the requested one, is used both for the free-space lookup and
            // for the page-store address.
            size = PageTracker.alignTo32(size);
            EntryState state = EntryState.NEW;

            // An address from the free-space map keeps state NEW.
            PageAddress written = owner.database.getFreeSpaceMap().pop(size);

            // With no address from the free-space map, a page-store address is taken, retrying
            // until the swap store finds it suitable, and the state is ALLOCATED.
            if (written.isEmpty()) {
                state = EntryState.ALLOCATED;

                do {
                    written = owner.database.getPageStore().addressOf(size);
                } while (!owner.pageStore.getSwapStore().suitable(written));
            }

            CacheEntry e = new CacheEntry(written, value);

            e.state = state;

            writeSet.putUnique(written, e);
            return e;
        }

        /**
         * A second delete of the same key fails. Otherwise the earlier state is kept, so a NEW
         * entry deleted stays NEW.
         */
        public final void markDeleted(PageAddress key) {
            // A key not written earlier in this session stays UNCHANGED, which marks the delete of
            // a page that existed before the session.
            EntryState state = EntryState.UNCHANGED;
            CacheEntry e = writeSet.get(key);
            if (e != null) {
                if (e instanceof CacheEntry.DeleteEntry) {
                    Errors.failEmpty();
                }
                state = e.state;
            }
            e = new CacheEntry.DeleteEntry(key);
            e.state = state;
            // put is used here because the key may already hold the session's earlier write.
            writeSet.put(key, e);
        }

        public final void putValue(PageAddress key, ValueLoader value) {
            CacheEntry e = writeSet.get(key);
            // An existing entry keeps its state; only a first write is INSERTED.
            if (e != null) {
                // The same entry object is updated, so anyone holding it from newEntry sees the
                // new value.
                e.setValue(value);
            } else {
                e = new CacheEntry(key, value);
                e.state = EntryState.INSERTED;
                writeSet.putUnique(key, e);
            }
        }

        /**
         * Reads come from the session's own writes first. Inside its own commit the session sees
         * the page store's current state; otherwise it sees its snapshot layer.
         */
        public final CacheEntry readEntry(PageAddress key) {
            CacheEntry e;
            if (writeSet.size() > 0) {
                e = writeSet.get(key);
                if (e != null) {
                    return e;
                }
            }

            // Other sessions never match here, so a commit in progress does not change what they
            // read.
            if (owner.activeTransaction == this) {
                e = owner.pageStore.getEntry(key);
            } else {
                e = layer.findEntry(key);
            }
            return e;
        }

    }// tran
}
