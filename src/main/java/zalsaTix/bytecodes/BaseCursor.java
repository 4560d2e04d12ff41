/*
 * Abstract cursor holding a source, a current item and a pair stack; next returns current, and
 * reset fails.
 */
package zalsaTix.bytecodes;

public abstract class BaseCursor<C, S, T> implements Cursor2<T> {
	protected C source;
	protected T current;

	protected PairStack<S> buffer = new PairStack<>();

	@Override
	public T next() {
		return current;
	}

	@Override
	public abstract boolean hasNext();

	@Override
	public void reset() {
		Errors.failEmpty();
	}

}
