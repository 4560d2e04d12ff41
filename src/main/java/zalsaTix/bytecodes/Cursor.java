package zalsaTix.bytecodes;

/**
 * Moves over DataPage results by sequence number and by counts.
 */
public abstract class Cursor<T> {
    public abstract DataPage<T> head();
    
    public abstract void seek(long sn);
    
    public abstract DataPage<T> forward(long count);
    
    public abstract DataPage<T> backward(long count);
}
