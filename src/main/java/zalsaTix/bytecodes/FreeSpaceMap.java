/*
 * Tracks free file space in two forms: in-memory stacks of PageAddress grouped by exact length,
 * and a stored tree of free addresses rooted at lastKey. scan reloads the stacks from the tree,
 * pop hands out an address of one length, and verify applies a batch of cache entries to the tree.
 * stacks starts null, so resetStacks or scan must run before pop or pushAll. Stack access is
 * synchronized on the stacks map.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

import java.util.Map;
import java.util.Stack;

public final class FreeSpaceMap {
    // free<k(PageAddress.length), k.stack>
    private SafeMap<FreeKey, Stack<PageAddress>> stacks;
    /**
     * Root of the free-page tree; set by loadLastKey or scan.
     */
    private PageAddress lastKey = PageAddress.EMPTY;
    
    /**
     * Only an address of exactly this length is returned; EMPTY means none of that length is free.
     */
    public PageAddress pop(int length) {
        synchronized (stacks) {
            Stack<PageAddress> stack = stacks.get(new FreeKey(length));
            if (stack == null || stack.isEmpty()) {
                return PageAddress.EMPTY;
            }
            return stack.pop();
        }
    }
    
    /**
     * Returns how many addresses were pushed. A null list or an empty ObjectList returns 0 without
     * taking the lock. Each address goes onto the stack for its length, which is created on first
     * use.
     */
    public long pushAll(Enumerable2<PageAddress> list) {
        long count = 0;
        if (list == null
                || (list instanceof ObjectList && ((ObjectList<?>) list).size() == 0)) {
            return count;
        }
        synchronized (stacks) {
            for (PageAddress address : CursorIterable.of(list)) {
                count++;
                Stack<PageAddress> stack = stacks.get(new FreeKey(
                        address.length));
                if (stack == null) {
                    stack = new Stack<PageAddress>();
                    stacks.putUnique(new FreeKey(address.length), stack);
                }
                stack.push(address);
            }
        }
        return count;
    }
    
    // Updates the free-page tree for committed (isRead) or other cache entries
    public void verify(DataContext.Transaction transaction, boolean isRead,
            SafeMap<PageAddress, CacheEntry> keyValues) {
        if (keyValues == null || keyValues.size() <= 0) {
            return;
        }
        TreeAccessor<PageAddress> freeMap = TableQuery.newHandle(
                TableQuery.ofCache(transaction).openReadOnly(),
                this.lastKey, PageAddress.COMPARATOR);
        // With isRead, a NEW entry's address must be in the tree; it is removed and the entry
        // marked MODIFIED, while a DeleteEntry's address is added to the tree. Otherwise only
        // ALLOCATED entries are added. FP1 marks a missing address; FP2 and FP3 mark a failed
        // insert.
        for (Map.Entry<PageAddress, CacheEntry> keyValue : keyValues) {
            if (isRead) {
                if (keyValue.getValue().state == EntryState.NEW) {
                    if (!freeMap.remove(keyValue.getKey()).present) {
                        Errors.failWith("FP1");
                    }
                    keyValue.getValue().state = EntryState.MODIFIED;
                }
                if (keyValue.getValue() instanceof CacheEntry.DeleteEntry) {
                    CommitResult result = freeMap.insert(keyValue
                            .getKey());
                    if (result != CommitResult.OK) {
                        Errors.failWith("FP2 " + result);
                    }
                }
            } else {
                if (keyValue.getValue().state == EntryState.ALLOCATED) {
                    if (freeMap.insert(keyValue.getKey()) != CommitResult.OK) {
                        Errors.failWith("FP3");
                    }
                }
            }
        }
    }
    
    /**
     * Takes the address of a page allocated from the cache table as the tree root and returns it.
     */
    public PageAddress loadLastKey(DataContext.Transaction transaction) {
        this.lastKey = PageAddress.fromLocatable(TableQuery
                .ofCache(transaction).openReadOnly().allocatePage());
        return this.lastKey;
    }
    
    public void resetStacks() {
        // Replaces every stack with an empty map of initial capacity 67.
        this.stacks = new SafeMap<FreeSpaceMap.FreeKey, Stack<PageAddress>>(67);
    }
    
    /**
     * Clears the stacks, adopts lastKey as the root and pushes every address the tree's cursor
     * yields, returning the count.
     */
    public long scan(DataContext.Transaction transaction, PageAddress lastKey) {
        this.resetStacks();
        this.lastKey = lastKey;
        TreeAccessor<PageAddress> freeMap = TableQuery.newHandle(
                TableQuery.ofCache(transaction).openIterator(),
                this.lastKey, null);
        return pushAll(freeMap.openCursor(false));
    }
    
    // Map key for the free addresses of one length
    private static final class FreeKey {
        final int length;
        
        public FreeKey(int length) {
            this.length = length;
        }
        
        public boolean equals(Object obj) {
            return this.length == ((FreeKey) obj).length;
        }
        
        @Override
        public int hashCode() {
            return this.length / 37;
        }
    };
}
