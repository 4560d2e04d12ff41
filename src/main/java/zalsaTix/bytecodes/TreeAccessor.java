/*
 * Pairs a TreeWriter for insert and remove with a TreeCursor for reads. Both are built on one
 * table and root address, and each method forwards its call to one of them.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

public class TreeAccessor<T> {

    final TreeWriter<T> writer;
    final TreeCursor<T> reader;

    public TreeAccessor(Cursor<T> store, PageAddress baseAddress, AbstractComparer<T> comparer) {
        // The Cursor passed in must actually be a Table, or this cast throws ClassCastException.
        var table = (Table<T>) store;
        this.writer = new TreeWriter<T>(table, baseAddress, comparer);
        this.reader = new TreeCursor<T>(table, baseAddress);
    }
    public CommitResult insert(T key) {
        return this.writer.insert(key);
    }
    public Optional<T> remove(T key) {
        return this.writer.remove(key);
    }
    public Enumerable2<T> openCursor(boolean reverse) {
        return reader.openCursor(reverse);
    }

    public Optional<T> locate(AbstractComparer<T> comparer, T key) {
        var sp = this.reader.locate(comparer, key);
        // Only a positive slot on a loaded page counts as a hit, so a miss or an empty tree yields
        // an empty Optional.
        if (sp.isFound()) {
            return Optional.of(sp.getValue());
        }
        return Optional.empty();
    }

    public TreeCursor<T> getReader() {
        return this.reader;
    }

}
