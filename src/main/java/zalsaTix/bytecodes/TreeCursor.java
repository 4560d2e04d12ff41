/*
 * Reads a B-tree stored in a Table, whose pages hold 1-based slots, each with a value and a child
 * page id (0 for none). descend walks from the root, page by page, to an exact slot or an
 * insertion slot, and both locate and openRange start there. openRange turns optional low and high
 * KeyBounds into a RangeCursor that keeps a stack of CursorPosition frames. The cursor clamps the
 * pages on its first descent to the starting bound and stops at the anchor found for the other
 * bound. collectPages walks every page level by level.
 */
package zalsaTix.bytecodes;

/// <summary>
/// B-tree reading and navigation
/// </summary>
public final class TreeCursor<T> {
    Table<T> store;
    /**
     * Only rootAddress.start is read, as the id of the root page.
     */
    PageAddress rootAddress;

    public TreeCursor(Table<T> store, PageAddress rootAddress) {
        this.store = store;
        this.rootAddress = rootAddress;
    }

    public Table<T> getStore() {
        return store;
    }

    /**
     * Returns the root first, then every page reachable through children 1..size, one level after
     * another. An empty root is returned alone, and an empty child page is passed to
     * Errors.failEmpty.
     */
    public ObjectList<DataPage<T>> collectPages() {
        ObjectList<DataPage<T>> list = new ObjectList<DataPage<T>>(1024);
        ObjectList<DataPage<T>> queue = new ObjectList<DataPage<T>>();
        var root = this.store.loadPage(this.rootAddress.start);
        {
            list.add(root);

            if (root.index.size() == 0) {
                return list;
            }

            queue.add(root);
        }
        while (queue.size() > 0) {
            // Copies the level before clearing the queue, so children found while iterating go to
            // the next level rather than this one.
            ObjectList<DataPage<T>> source = new ObjectList<DataPage<T>>(queue);
            queue.clear();
            for (var pg : source) {
                var size = pg.index.size();
                // Slots run from 1 to size inclusive, and a child id of 0 means that slot has no
                // subtree.
                for (int i = 1; i <= size; i++) {
                    var childAddress = pg.index.childAt(i);
                    if (childAddress != 0) {
                        var childPage = this.store.loadPage(childAddress);
                        queue.add(childPage);
                        list.add(childPage);
                        if (childPage.index.size() == 0) {
                            Errors.failEmpty();
                        }
                    }
                }
            }
        }
        return list;
    }

    public Enumerable2<T> openCursor(boolean reverse) {
        return this.openRange(null, null, reverse);
    }

    /**
     * With reverse set, low is the bound that clamps the first descent and high is located as the
     * anchor where output stops; RangeCursor then walks slots upward. Otherwise high clamps, low
     * anchors and slots are walked downward. A missing anchor bound leaves SearchPosition.EMPTY,
     * whose page is null.
     */
    @SuppressWarnings("unchecked")
    public Enumerable2<T> openRange(KeyBound<T> low, KeyBound<T> high, boolean reverse) {
        var rootPage = this.store.loadPage(this.rootAddress.start);

        if (rootPage.index.size() == 0) {
            return Enumerable.empty();
        }

        // Edge case: low > high → always empty
        if (low != null && high != null) {
            if (low.comparer.compare(low.key, high.key) > 0) {
                return Enumerable.empty();
            }
        }

        if (reverse) {
            SearchPosition<T> anchor = (SearchPosition<T>) SearchPosition.EMPTY;
            if (high != null) {
                anchor = descend(this.store, rootPage, high.comparer, high.key);
            }
            return RangeCursor.createCursor(this.store, rootPage, anchor, low, reverse);
        } else {
            SearchPosition<T> anchor = (SearchPosition<T>) SearchPosition.EMPTY;
            if (low != null) {
                anchor = descend(this.store, rootPage, low.comparer, low.key);
            }
            return RangeCursor.createCursor(this.store, rootPage, anchor, high, reverse);
        }
    }

    /**
     * An empty root gives EMPTY, so isFound is false and getValue must not be called on the
     * result.
     */
    @SuppressWarnings("unchecked")
    public SearchPosition<T> locate(AbstractComparer<T> comparer, T key) {
        var root = this.store.loadPage(this.rootAddress.start);

        if (root.index.size() == 0) {
            return (SearchPosition<T>) SearchPosition.EMPTY;
        }
        return descend(this.store, root, comparer, key);
    }

    /**
     * Follows children until the key is found or no child covers its insertion slot. Example: with
     * entries 10, 20, 30, key 25 gets insertion slot 3 and the walk enters child 3. Insertion slot
     * 4 lies past the last entry and has no child to follow, so the walk returns the parent
     * position saved on the way down, or this page's miss when at the root.
     */
    private static <T> SearchPosition<T> descend(Table<T> tree, DataPage<T> page, AbstractComparer<T> comparer,
            T key) {
        boolean hasParent = false;
        // One object is reused for every step down, so it holds the last parent page and the
        // negative search result taken there.
        var savedNode = new SearchPosition<T>(null, 0);
        while (true) {
            int found = page.index.search(key, comparer);
            if (found >= 0) {
                return new SearchPosition<T>(page, found);
            }

            int insertAt = ~found;
            if (insertAt > page.index.size()) {
                return hasParent ? savedNode : new SearchPosition<T>(page, found);
            }
            var child = page.index.childAt((short) insertAt);
            if (child == 0L) {
                return new SearchPosition<T>(page, found);
            }
            savedNode.page = page;
            savedNode.index = found;
            hasParent = true;
            page = tree.loadPage(child);
        }
    }

    /**
     * index keeps the raw search result: a positive slot for a hit, or the bitwise complement of
     * the insertion slot for a miss.
     */
    public static final class SearchPosition<T> {
        public static final SearchPosition<?> EMPTY = new SearchPosition<Object>(null, 0);
        public DataPage<T> page;
        public int index;

        public SearchPosition(DataPage<T> page, int index) {
            this.page = page;
            this.index = index;
        }

        public T getValue() {
            return this.page.index.valueAt(this.index);
        }

        public boolean isFound() {
            // A miss or EMPTY gives false, so getValue is only valid after this returns true.
            return this.page != null && this.index > 0;
        }

        public int getIndex() {
            // Decodes a miss; for example ~(-4) gives insertion slot 3.
            return this.index > 0 ? this.index : ~this.index;
        }

    }

    /**
     * Both bounds are inclusive: an entry comparing equal to either bound is returned by the
     * cursor.
     */
    public static final class KeyBound<T> {
        public AbstractComparer<T> comparer;
        public T key;
    }

    public static final class RangeCursor<T>
            extends BaseCursor<RangeCursor.RangeState<T>, RangeCursor.CursorPosition<T>, T> {
        /**
         * done starts false and turns true once the cursor has passed the starting bound. While it
         * is false, clampPosition narrows each page entered.
         */
        static final class RangeState<T> {
            public Table<T> store;
            public boolean reverse;
            public boolean done;
            /**
             * anchor is the search result for the stopping bound, and output ends on its page at
             * its slot.
             */
            public SearchPosition<T> anchor;
            public KeyBound<T> bound;
        }

        /**
         * lowIndex..highIndex is the inclusive range of slots still to visit on page. atEnd
         * records that the child at the current edge has already been walked.
         */
        static final class CursorPosition<T> {
            public DataPage<T> page;
            public short lowIndex;
            public short highIndex;
            public boolean atEnd;
        }

        /**
         * The root frame is clamped before anything is pushed. If clamping leaves lowIndex above
         * highIndex, the range is empty and no cursor is built.
         */
        public static <T> Enumerable2<T> createCursor(Table<T> store, DataPage<T> startPage, SearchPosition<T> anchor,
                KeyBound<T> bound,
                boolean reverse) {

            var state = new RangeState<T>();
            state.store = store;
            state.reverse = reverse;
            state.done = false;
            state.bound = bound;
            state.anchor = anchor;

            var range = new RangeCursor<T>();
            range.source = state;
            // Prime the position stack with the root page
            {
                var initPos = new CursorPosition<T>();
                initPos.page = startPage;
                initPos.lowIndex = 1;
                initPos.highIndex = startPage.index.size();
                initPos.atEnd = false;
                range.clampPosition(initPos);
                if (initPos.lowIndex > initPos.highIndex) {
                    return Enumerable.empty();
                }
                range.buffer.push(initPos);
                return new Enumerable<T>(range);
            }
        }

        @Override
        public boolean hasNext() {
            // Each call sets current and leaves the stack ready for the next call. reverse selects
            // advanceForward, which walks slots upward; otherwise advanceBackward walks them
            // downward.
            if (this.buffer.isEmpty()) {
                return false;
            }
            var state = source;
            if (state.reverse) {
                return this.advanceForward();
            } else {
                return this.advanceBackward();
            }
        }

        /**
         * Trims one frame to the starting bound while done is false. Upward: lowIndex becomes the
         * hit slot or the insertion slot, and done is left for advanceForward to set. Downward: a
         * hit caps highIndex and ends clamping. An insertion slot caps highIndex, so the entry
         * there is skipped but its child is entered and clamped next. An insertion slot past
         * highIndex ends clamping and leaves the frame unchanged. With no bound, clamping ends at
         * once.
         */
        private void clampPosition(CursorPosition<T> pos) {
            var state = source;
            if (!state.done) {
                var page = pos.page;
                if (state.reverse) {
                    if (state.bound != null) {
                        int slot = page.index.search(state.bound.key, state.bound.comparer);
                        if (slot > 0) {
                            pos.lowIndex = (short) slot;
                        } else {
                            pos.lowIndex = (short) ~slot;
                        }
                    } else {
                        state.done = true;
                    }
                } else {
                    if (state.bound != null) {
                        int slot = page.index.search(state.bound.key, state.bound.comparer);
                        if (slot > 0) {
                            pos.highIndex = (short) slot;
                            state.done = true;
                        } else {
                            short insertAt = (short) ~slot;
                            if (insertAt > pos.highIndex) {
                                state.done = true;
                            } else {
                                pos.highIndex = insertAt;
                            }
                        }
                    } else {
                        state.done = true;
                    }
                }
            }
        }

        /**
         * Descends through the child at lowIndex until it reaches a slot without one, then returns
         * that slot's entry. Each parent is pushed back with atEnd set, so its entry comes out
         * after its subtree. A child whose clamped range is empty is dropped and the parent is
         * popped again.
         */
        private boolean advanceForward() {
            var state = source;
            // pop top and if it's child, need push again which is bottom, it's OK
            var pos = this.buffer.pop();

            while (!pos.atEnd) {
                var childAddress = pos.page.index.childAt(pos.lowIndex);
                if (childAddress == 0) {
                    break;
                }
                pos.atEnd = true;
                this.buffer.push(pos);
                var childPage = state.store.loadPage(childAddress);
                pos = new CursorPosition<T>();
                pos.page = childPage;
                pos.lowIndex = 1;
                pos.highIndex = childPage.index.size();
                pos.atEnd = false;
                {
                    this.clampPosition(pos);
                }
                if (pos.lowIndex > pos.highIndex) {
                    // no children to push
                    pos = buffer.pop();
                }
            }
            // On the anchor page, a miss with insertion slot p ends output once lowIndex reaches
            // p. For example, anchor index -4 means p = 3, so slots 1 and 2 are returned and slot
            // 3 is not.
            boolean onAnchorPage = pos.page.matches(state.anchor.page);
            if (onAnchorPage) {
                int anchorIdx = state.anchor.index;
                if (anchorIdx <= 0) {
                    if (~anchorIdx <= pos.lowIndex) {
                        return false;
                    }
                } else {
                    if (anchorIdx < pos.lowIndex) {
                        return false;
                    }
                    // An exact hit is the last entry: what follows it lies above the bound.
                    if (anchorIdx == pos.lowIndex) {
                        this.buffer.clear();
                        pos.highIndex = pos.lowIndex;
                    }
                }
            }
            // From the first returned entry on, later pages are no longer clamped.
            state.done = true;
            this.current = pos.page.index.valueAt(pos.lowIndex);
            pos.lowIndex += 1;
            // atEnd is cleared so the next call first descends into the child of the new lowIndex.
            pos.atEnd = false;
            if (pos.lowIndex <= pos.highIndex) {
                this.buffer.push(pos);
            }
            return true;
        }

        /**
         * Handles one frame per pass. Once clamping is over, it takes the entry at highIndex as
         * current. It then pushes the frame back with highIndex lowered, with that slot's child on
         * top, so the subtree is walked before the next lower entry. A pass that only descends
         * during clamping loops on to the next frame.
         */
        private boolean advanceBackward() {
            var state = source;

            var pos = this.buffer.pop();

            while (true) {
                {
                    boolean reject = false;
                    boolean onAnchorPage = pos.page.matches(state.anchor.page);
                    // Slots below the anchor are out of range. If the anchor, an exact hit or an
                    // insertion slot, equals highIndex, that entry is the last one returned, so the
                    // stack is cleared.
                    if (onAnchorPage) {
                        int anchorIdx = state.anchor.index;
                        if (anchorIdx <= 0) {
                            if (~anchorIdx > pos.highIndex) {
                                return false;
                            }
                            if (~anchorIdx == pos.highIndex) {
                                reject = true;
                            }
                        } else {
                            if (anchorIdx > pos.highIndex) {
                                return false;
                            }
                            if (anchorIdx == pos.highIndex) {
                                reject = true;
                            }
                        }
                    }
                    // Coming back to a frame means its child has been walked, so the bound lies
                    // behind the cursor and clamping ends.
                    if (pos.atEnd) {// back up
                        state.done = true;
                    }
                    boolean hasCurrent = false;
                    if (state.done) {
                        hasCurrent = true;
                        this.current = pos.page.index.valueAt(pos.highIndex);
                    }
                    if (reject) {
                        this.buffer.clear();
                    } else {
                        // The child is read before highIndex drops, because it holds the entries
                        // just below the one at highIndex.
                        var childAddress = pos.page.index.childAt(pos.highIndex);
                        pos.highIndex -= 1;
                        pos.atEnd = true;

                        // Push parent first, then child,
                        // so the child pops before the parent in LIFO
                        if (pos.highIndex >= pos.lowIndex) {
                            this.buffer.push(pos);
                        }

                        if (childAddress != 0) {
                            var childPage = state.store.loadPage(childAddress);
                            var childPos = new CursorPosition<T>();
                            childPos.page = childPage;
                            childPos.lowIndex = 1;
                            childPos.highIndex = childPage.index.size();
                            childPos.atEnd = false;
                            {
                                this.clampPosition(childPos);
                            }
                            if (childPos.highIndex >= childPos.lowIndex) {
                                this.buffer.push(childPos);
                            }
                        }
                    }
                    if (hasCurrent) {
                        return true;
                    }
                    // Reached only after a descent that took no entry, so the next pop gets the
                    // child just pushed, or the parent if the child was empty.
                    if (this.buffer.isEmpty()) {
                        return false;
                    }
                    pos = this.buffer.pop();
                }
            }

        }
    }

}
