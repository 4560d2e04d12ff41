package zalsaTix.bytecodes;

/** A source that can hand out a fresh cursor over its rows. */
public interface Cursorable<T> {
    /** Opens a new cursor enumerating the source. */
    Cursor2<T> iterate();
}
