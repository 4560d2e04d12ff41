package zalsaTix.bytecodes;

/**
 * Allocates, loads and releases the pages of a tree.
 */
public abstract class Cursor<T> {
    public abstract DataPage<T> allocatePage();
    
    public abstract void releasePage(long pageId);
    
    public abstract DataPage<T> loadPage(long pageId);
    
    public abstract DataPage<T> getPageForWrite(long pageId);
}
