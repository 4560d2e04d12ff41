/*
 * Forwards next and hasNext to a cursor obtained from source.iterate; reset replaces it with a
 * fresh cursor from the source.
 */
package zalsaTix.bytecodes;

public class DelegatingCursor<T> implements Cursor2<T> {

    Cursorable<T> source;
    Cursor2<T> cursor;

    public DelegatingCursor(Cursorable<T> source) {
        this.source = source;
        cursor = source.iterate();
    }

    @Override
    public T next() {
        return cursor.next();
    }

    @Override
    public boolean hasNext() {
        return cursor.hasNext();
    }

    @Override
    public void reset() {
        cursor = source.iterate();
    }
}
