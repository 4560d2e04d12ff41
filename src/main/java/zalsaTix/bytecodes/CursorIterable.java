/*
 * Adapts an Enumerable2 to Java's Iterable for for-each loops, asking the source for a cursor on
 * each iterator call.
 */
package zalsaTix.bytecodes;

import java.util.Iterator;

public final class CursorIterable<T> implements Iterable<T>
{
	final Enumerable2<T> source;

	public CursorIterable(Enumerable2<T> source)
	{
		this.source = source;
	}

	public static <T> Iterable<T> of(Enumerable2<T> source)
	{
		// A source that is already Iterable is returned as it is instead of being wrapped.
		if (source instanceof Iterable)
		{
			return (Iterable<T>) source;
		}
		return new CursorIterable<T>(source);
	}

	@Override
	public Iterator<T> iterator()
	{
		return new CursorIterator<T>(source.cursor());
	}

	static final class CursorIterator<T> implements Iterator<T>
	{
		final Cursor2<T> cursor;

		public CursorIterator(Cursor2<T> cursor)
		{
			this.cursor = cursor;
		}

		@Override
		public boolean hasNext()
		{
			return cursor.hasNext();
		}

		@Override
		public T next()
		{
			return cursor.next();
		}

		/**
		 * Removal goes to Errors.failEmpty.
		 */
		@Override
		public void remove()
		{
			Errors.failEmpty();
		}
	};
}
