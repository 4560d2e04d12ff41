package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

/// <summary>
/// B-tree insert and removal
/// </summary>
public final class TreeWriter<T> {
    // Maximum entries per page
    private final short maxPageSize = 600;
    private final PageAddress address;
    private final long rootId;
    private final Table<T> store;
    AbstractComparer<T> comparer;
    private boolean dirty;

    public TreeWriter(Table<T> store, PageAddress baseAddress, AbstractComparer<T> comparer) {
        this.address = baseAddress;
        this.rootId = baseAddress.start;
        this.store = store;
        this.comparer = comparer;
        this.dirty = false;
    }

    /**
     * Pages flagged loaded are swapped for the copy from getPageForWrite, keyed by pageId(). Other
     * pages are edited in place. Callers must keep using the returned page.
     */
    private DataPage<T> writablePage(DataPage<T> sourcePage) {

        return sourcePage.loaded ? this.store.getPageForWrite(sourcePage.pageId()) : sourcePage;
    }

    /**
     * Copies entries sourceStart..sourceEnd inclusive, with their children, into destPage from
     * slot destOffset+1 in the same order. E.g. source 1..3 with offset 2 lands at slots 3, 4, 5.
     */
    private PagePair<T> moveEntries(
            DataPage<T> sourcePage, short sourceStart, short sourceEnd,
            DataPage<T> destPage, short destOffset,
            boolean removeAfterCopy) {

        int endIdx = sourceEnd;
        var toPage = writablePage(destPage);

        for (int i = sourceStart; i <= endIdx; i++) {
            var key = sourcePage.index.valueAt(i);
            var child = sourcePage.index.childAt(i);
            toPage.index.insert(i - sourceStart + 1 + destOffset, key, child);
        }

        if (removeAfterCopy) {
            sourcePage = writablePage(sourcePage);
            // Removes from the end so the indexes still to be removed stay valid.
            for (int i = endIdx; i >= sourceStart; i--) {
                sourcePage.index.removeAt(i);
            }
        }

        var pair = new PagePair<T>();
        pair.left = sourcePage;
        pair.right = toPage;
        return pair;
    }

    /**
     * Places key with its child after the last entry, so key must sort after every entry.
     */
    private InsertResult<T> appendEntry(DataPage<T> targetPage, T key, long childAddress) {
        var insertResultPage = writablePage(targetPage);
        var insertResult = new InsertResult<T>();
        insertResult.result = CommitResult.ToEBool(insertResultPage.index.insert(insertResultPage.index.size() + 1, key, childAddress));
        insertResult.page = insertResultPage;
        return insertResult;
    }

    // Takes the last entry out of the page at the given address and returns it.
    // Each level refills from the level below along the last entries' children;
    // an emptied bottom page is released.
    @SuppressWarnings("unchecked")
    private ChainResult<T> collectChain(long firstBucketId) {
        if (firstBucketId == 0) {
            // Bad address means the tree structure is invalid
            Errors.failEmpty();
        }
        var paths = PairStack.ofQuads();
        {
            var nextId = firstBucketId;
            do {
                var bucket = this.store.loadPage(nextId);
                var lastIdx = bucket.index.size();
                var key = bucket.index.valueAt(lastIdx);
                nextId = bucket.index.childAt(lastIdx);
                bucket = this.writablePage(bucket);
                bucket.index.removeAt(lastIdx);
                paths.pushQuad(bucket, Short.valueOf(lastIdx), key, Long.valueOf(nextId));
            } while (nextId != 0);
        }
        // Going up, each level's vacated last slot gets the key taken from the level below and
        // keeps its child id. The id becomes 0 if that child was released. pageReleased is true
        // only when the first page itself was emptied and released.
        T tail = null;
        boolean removed = false;
        do {

            var node = (PairStack.Quad) paths.pop();
            var bucket = (DataPage<T>) node.first;
            var lastIdx = (Short) node.second;
            long nextId = (Long) node.fourth;
            if (nextId == 0) {
                if (bucket.index.size() == 0) {
                    this.store.releasePage(bucket.pageId());
                    removed = true;
                }
            } else {
                if (removed) {
                    removed = false;
                    nextId = 0;
                }
                bucket.index.insert(lastIdx.shortValue(), tail, nextId);
            }
            tail = (T) node.third;
        } while (!paths.isEmpty());
        var result = new ChainResult<T>();
        result.value = tail;
        result.pageReleased = removed;
        return result;
    }

    // Takes the first entry out of the bottom page reached through the first
    // children and returns it; an emptied bottom page is released and unlinked.
    @SuppressWarnings("unchecked")
    private ChainResult<T> drainChain(long firstBucketId) {
        if (firstBucketId == 0) {
            // Bad address means the tree structure is invalid
            Errors.failEmpty();
        }
        var paths = PairStack.ofPairs();
        T tail = null;
        {
            var nextId = firstBucketId;
            do {
                var bucket = this.store.loadPage(nextId);
                nextId = bucket.index.childAt(1);
                if (nextId == 0) {
                    tail = bucket.index.valueAt(1);
                    bucket = this.writablePage(bucket);
                    bucket.index.removeAt(1);
                }
                paths.pushPair(bucket, Long.valueOf(nextId));
            } while (nextId != 0);
        }
        boolean removed = false;
        // Only the bottom page can empty. Its parent then clears child 1 and the loop stops.
        // pageReleased stays true only when the first page was that bottom page, and the caller
        // must unlink it.
        do {
            var node = (PairStack.Pair) paths.pop();
            var bucket = (DataPage<T>) node.first;
            long nextId = (Long) node.second;
            if (nextId != 0) {
                if (removed) {
                    this.writablePage(bucket).index.setChild(1, 0);
                }
                removed = false;
                break;
            }
            if (bucket.index.size() == 0) {
                this.store.releasePage(bucket.pageId());
                removed = true;
            }
        } while (!paths.isEmpty());
        var result = new ChainResult<T>();
        result.value = tail;
        result.pageReleased = removed;
        return result;
    }

    // Merges the children on both sides of the entry at entryIdx, together with
    // that entry, into the right child when they fit in one page.
    private DataPage<T> mergeWithNext(DataPage<T> parent, short entryIdx) {
        if (entryIdx < parent.index.size()) {
            var leftChild = parent.index.childAt(entryIdx);
            var rightChild = parent.index.childAt(entryIdx + 1);
            if (leftChild != 0 && rightChild != 0) {
                var left = this.store.loadPage(leftChild);
                var right = this.store.loadPage(rightChild);
                // E.g. 250 + 348 + 1 = 599 fits, but 250 + 349 + 1 = 600 does not.
                if (left.index.size() + right.index.size() + 1 < maxPageSize) {
                    parent = this.writablePage(parent);
                    right = this.writablePage(right);

                    var separator = parent.index.valueAt(entryIdx);
                    // removeAt also drops the link to left, so slot entryIdx now leads to right.
                    parent.index.removeAt(entryIdx);
                    right.index.insert(1, separator, 0);
                    {
                        // Every key in left is below the separator, so left's entries go in front
                        // at slots 1..n.
                        var pair = this.moveEntries(left, (short) 1, left.index.size(), right, (short) 0,
                                false);
                        left = pair.left;
                        right = pair.right;
                    }
                    this.store.releasePage(left.pageId());
                }
            }
        }
        return parent;
    }

    // Entry position at which a full page is split
    private short splitIndex() {
        return 400;
    }

    /**
     * Splits a full page at entry 400. Entries 1..399 move to a new page that sorts left of the
     * returned separator. The old page keeps the rest and gets key appended. E.g. from 600
     * entries: the new page gets 399, and the old one keeps 200 plus the appended key, 201. The
     * caller links the separator to address.
     */
    private SplitResult<T> splitPage(
            DataPage<T> parent, T key, long childAddress) {

        int midIdx = this.splitIndex();
        long midChild = parent.index.childAt(midIdx);
        T separator;
        long newPageId;
        DataPage<T> remaining;
        if (midChild == 0) {
            separator = parent.index.valueAt(midIdx);
            var oldPage = this.writablePage(parent);
            oldPage.index.removeAt(midIdx);
            var newPage = this.store.allocatePage();
            newPageId = newPage.pageId();
            midIdx--;
            {
                var pair = this.moveEntries(oldPage, (short) 1, (short) midIdx, newPage, (short) 0, true);
                remaining = pair.left;
            }
        } else {
            // Entry 400 has a child, so the separator is the first key of that subtree instead.
            // Entry 400 stays as the first entry of the old page.
            var chainResult = this.drainChain(midChild);
            separator = chainResult.value;
            {
                var oldPage = this.writablePage(parent);
                // The child was emptied and released.
                if (chainResult.pageReleased) {
                    oldPage.index.setChild(midIdx, 0);
                }
                var newPage = this.store.allocatePage();
                newPageId = newPage.pageId();
                midIdx--;
                var pair = this.moveEntries(oldPage, (short) 1, (short) midIdx, newPage, (short) 0, true);
                remaining = pair.left;
            }
        }

        var insertResultPage = this.appendEntry(remaining, key, childAddress).page;
        var splitResult = new SplitResult<T>();
        splitResult.page = insertResultPage;
        splitResult.value = separator;
        splitResult.address = newPageId;
        return splitResult;

    }

    static class InsertResult<T> {
        public CommitResult result;
        public DataPage<T> page;
    }

    static class PagePair<T> {
        public DataPage<T> left;
        public DataPage<T> right;
    }

    static class SplitResult<T> {
        public DataPage<T> page;
        public T value;
        public long address;
    }

    static class ChainResult<T> {
        public T value;
        public boolean pageReleased;
    }

    /**
     * Adds key, linked to page childAddress, at slot 1 of parent. If childAddress's first entry has
     * a child, that child is cut loose and hung under parent's slot 1, and the walk repeats inside
     * it. A full page on the way is split and its separator carried on.
     */
    private void insertChained(
            DataPage<T> parent, T key, long childAddress) {
        DataPage<T> targetParent = this.writablePage(parent);

        while (true) {
            var chainHead = this.store.loadPage(childAddress);
            var leftChild = chainHead.index.childAt(1);
            if (leftChild == 0) {
                // Chain bottom: key belongs at position 1
                targetParent.index.insert(1, key, childAddress);
                return;
            }
            // Detach the first child from the chain head
            this.writablePage(chainHead).index.setChild(1, 0);

            // Refill position 1 of the parent from its first child's subtree
            long chainBucket = targetParent.index.childAt(1);
            if (chainBucket != 0) {
                var extracted = this.drainChain(chainBucket);
                T separator = extracted.value;
                if (extracted.pageReleased) {
                    targetParent.index.setChild(1, 0);
                }
                targetParent.index.insert(1, separator, leftChild);
            } else {
                targetParent.index.setChild(1, leftChild);
            }
            targetParent = this.writablePage(this.store.loadPage(leftChild));

            if (targetParent.index.size() < this.maxPageSize) {
                break;
            }
            var splitOut = this.splitPage(targetParent, key, childAddress);
            key = splitOut.value;
            childAddress = splitOut.address;
        }
        this.appendEntry(targetParent, key, childAddress);
    }

    /**
     * Returns Duplicate when key is already stored.
     */
    public CommitResult insert(T key) {
        return this.insertAt(this.rootId, key, 0);
    }

    // Removes the key and returns the removed entry, or an empty result when it is missing
    public Optional<T> remove(T key) {
        return this.removeFrom(this.rootId, key);
    }

    /**
     * On a hit, the entry is removed and the gap is filled from its left child. The whole child is
     * merged in when it fits; otherwise collectChain pulls up its largest key. The root is never
     * released; an empty non-root page fails via Errors.failEmpty.
     */
    @SuppressWarnings("unchecked")
    private Optional<T> removeFrom(long baseId, T key) {
        var paths = PairStack.ofPairs();
        Optional<T> ret;
        var currentId = baseId;
        while (true) {
            var current = this.store.loadPage(currentId);
            if (current.index.size() == 0) {
                if (currentId == this.rootId) {
                    return Optional.empty();
                }
                Errors.failEmpty();
            }

            int slot = current.index.search(key, this.comparer);
            if (slot > 0) {// editable page, alloc new id if it is readonly page
                current = this.writablePage(current);
            }

            paths.pushPair(current, Integer.valueOf(slot));
            if (slot > 0) {
                // found
                long childNode = current.index.childAt(slot);
                ret = Optional.of(current.index.valueAt(slot));
                current.index.removeAt(slot);
                if (childNode != 0) { // refill the removed slot from its child
                    short parentEntries = current.index.size();
                    var childPage = this.store.loadPage(childNode);
                    // E.g. 300 left here plus 299 in the child gives 599 < 600. The child's
                    // entries then take slots slot..slot+298 and the child page is released.
                    if (parentEntries + childPage.index.size() < maxPageSize) {
                        var pair = this.moveEntries(childPage, (short) 1,
                                childPage.index.size(), current, (short) (slot - 1), false);
                        childPage = pair.left;
                        this.store.releasePage(childPage.pageId());
                    } else {
                        var extracted = this.collectChain(childNode);
                        long newChild = extracted.pageReleased ? 0 : childNode;
                        current.index.insert(slot, extracted.value, newChild);
                    }
                }
                // release emptied pages on the way up and unlink the last one from its parent
                var cascadeDeleteBottom = false;
                do {
                    var stackNode = (PairStack.Pair) paths.pop();
                    var page = (DataPage<T>) stackNode.first;
                    var pathSlot = (Integer) stackNode.second;
                    // A negative slot marks the parent of the hit page. It drops its link if that
                    // page was released, and the walk ends there.
                    if (pathSlot.intValue() <= 0) {
                        int childIndex = ~pathSlot.intValue();
                        if (cascadeDeleteBottom) {
                            this.writablePage(page).index.setChild(childIndex, 0);
                        }
                        return ret;
                    }
                    if (page.pageId() == this.rootId) {
                        return ret;
                    }
                    if (page.index.size() == 0) {
                        this.store.releasePage(page.pageId());
                        cascadeDeleteBottom = true;
                    }
                } while (!paths.isEmpty());
                return ret;
            }
            // Slot 0 is not a valid search result.
            if (slot >= 0) {
                Errors.failEmpty();
                continue;
            }
            slot = ~slot;

            if (slot > current.index.size()) {
                // miss
                return Optional.empty();
            }
            currentId = current.index.childAt(slot);
            if (currentId == 0) {// miss
                break;
            }
        }
        return Optional.empty();
    }

    /**
     * Records each page on the way down with its insertion slot and returns Duplicate on an exact
     * hit. An empty page takes the key directly.
     */
    @SuppressWarnings("unchecked")
    private CommitResult insertAt(
            long baseId, T key, long childAddress) {
        var paths = PairStack.ofPairs();
        var currentId = baseId;

        while (true) {
            var current = this.store.loadPage(currentId);
            var entryCount = current.index.size();

            if (entryCount == 0) {
                return this.appendEntry(current, key, childAddress).result;
            }

            int slot = current.index.search(key, this.comparer);

            if (slot >= 0) {
                break;
            }
            slot = ~slot;
            paths.pushPair(current, Integer.valueOf(slot));
            // A slot of entryCount+1 means key is above every entry and stays in this page.
            if (slot <= entryCount) {
                currentId = current.index.childAt((short) slot);
                if (currentId != 0) {
                    continue;
                }
            }

            // Insert at the bottom page, splitting full pages on the way up
            int tries = 0;
            boolean splitedAlloc = false;
            while (true) {
                tries++;
                var pathNode = (PairStack.Pair) paths.pop();
                var writePage = (DataPage<T>) pathNode.first;
                var pathSlot = (Integer) pathNode.second;
                var entries = writePage.index.size();
                // The key fits at its recorded slot. One level above a split, the two children
                // around that slot are first merged if they fit in one page.
                if (entries < maxPageSize && pathSlot.intValue() <= maxPageSize) {
                    this.writablePage(splitedAlloc && pathSlot.intValue() < entries
                            ? this.mergeWithNext(writePage, pathSlot.shortValue())
                            : writePage).index.insert(pathSlot.intValue(), key, childAddress);
                    return CommitResult.OK;
                }
                long insertChildAddress;
                T insertKey;
                // E.g. 600 entries and slot 10: entry 600 is lifted out, key goes to slot 10, and
                // splitPage appends entry 600 to the upper part. A slot past 600 means key is the
                // largest, so it is appended as it is.
                if (pathSlot.intValue() <= maxPageSize) {
                    // take the entry at maxPageSize out so the new one fits, then split with it
                    insertKey = writePage.index.valueAt(maxPageSize);
                    insertChildAddress = writePage.index.childAt(maxPageSize);
                    writePage = this.writablePage(writePage);
                    writePage.index.removeAt(maxPageSize);
                    writePage.index.insert(pathSlot.intValue(), key, childAddress);
                } else {
                    insertChildAddress = childAddress;
                    insertKey = key;
                }
                var splitOut = this.splitPage(writePage, insertKey, insertChildAddress);
                key = splitOut.value;
                childAddress = splitOut.address;

                if (paths.isEmpty()) {// root
                    var basePage = this.store.loadPage(baseId);
                    if (!this.dirty && childAddress != 0 && tries == 1) {
                        this.insertChained(basePage, key, childAddress);
                    } else {
                        // The separator links the new lower page at slot 1, since its keys sort
                        // before all the others.
                        basePage.index.insert(1, key, childAddress);
                    }
                    return CommitResult.OK;
                }
                // continue bubbling the separator up
                splitedAlloc = true;
            }
        }
        return CommitResult.Duplicate;
    }
}
