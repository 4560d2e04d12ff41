/*
 * Wraps a Cursor2 so it can be handed out as an Enumerable2; empty() returns one shared instance
 * over EmptySource, whose hasNext is false and whose next fails.
 */
package zalsaTix.bytecodes;

public class Enumerable<T> implements Enumerable2<T> {
	private static final Enumerable<?> EMPTY = new Enumerable<Object>(
			new EmptySource<Object>());
	Cursor2<T> source;

	/**
	 * The cast is unchecked because one shared instance serves every T; it never yields an
	 * element.
	 */
	@SuppressWarnings("unchecked")
	public static final <T> Enumerable<T> empty() {

		return (Enumerable<T>) EMPTY;
	}

	public Enumerable(Cursor2<T> source) {
		this.source = source;
	}

	@Override
	public Cursor2<T> cursor() {
		return this.source;
	}

	public static class EmptySource<T> implements Cursor2<T> {

		public void release() {

		}

		@Override
		public T next() {
			// Callers must check hasNext first; next here always ends in Errors.failEmpty.
			return Errors.failEmpty();
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public void reset() {

		}

	}

}
