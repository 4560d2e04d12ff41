/*
 * Wraps a private ArrayList subclass with list edits, sorting and formatting, walkable both as an
 * Iterable and through Cursor2. Each constructor copies from another list, collection, cursor
 * source, array or iterable into a new store; a null cursor source or null array gives an empty
 * list. formatValue is the list and array printer Formatter.format uses.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class ObjectList<T> implements Enumerable2<T>, Iterable<T>
{
	private final ArrayStore<T> items;

	/**
	 * Returns the backing list itself, so changes through it change this list.
	 */
	public final Collection<T> asCollection()
	{
		return items;
	}

	public ObjectList()
	{
		items = new ArrayStore<T>();
	}

	public ObjectList(int cap)
	{
		items = new ArrayStore<T>(cap);
	}

	public ObjectList(ObjectList<T> c)
	{
		// Copies the other list's items into a new store.
		this(c.items);
	}

	public ObjectList(Collection<T> c)
	{
		items = new ArrayStore<T>(c);
	}

	public ObjectList(Enumerable2<T> cursor)
	{
		this();
		if (cursor == null)
		{
			return;
		}
		for (T val : CursorIterable.of(cursor))
		{
			items.add(val);
		}
	}

	public ObjectList(final T[] arr)
	{
		this();
		if (arr == null)
		{
			return;
		}
		for (T a : arr)
		{
			items.add(a);
		}
	}

	public ObjectList(Iterable<T> coll)
	{
		this();
		this.addAll(coll);
	}

	@Override
	public String toString()
	{
		return items.toString();
	}

	@Override
	public Iterator<T> iterator()
	{
		return items.iterator();
	}

	public final int size()
	{
		return items.size();
	}

	public final void add(T val)
	{
		items.add(val);
	}

	/**
	 * Since val is a T, this resolves to ArrayList.remove(Object) and removes the first equal
	 * element even for Short lists; removeAt removes by position.
	 */
	public final void remove(T val)
	{
		items.remove(val);
	}

	@SuppressWarnings("unchecked")
	public final T[] toArray(final Class<T> clazz)
	{
		T[] arr = (T[]) Array.newInstance(clazz, items.size());
		return items.toArray(arr);
	}

	public final void sort()
	{
		sort(null);
	}

	/**
	 * A null comparer sorts by natural order, which needs Comparable elements.
	 */
	public final void sort(AbstractComparer<T> cmp)
	{
		sortList(items, cmp);
	}

	public final T get(final int index)
	{
		return items.get(index);
	}

	public final void set(final int index, final T v)
	{
		items.set(index, v);
	}

	public final void insert(final int index, final T v)
	{
		items.add(index, v);
	}

	/**
	 * Sorts a copy in an array and writes it back element by element, so the list keeps its
	 * identity and size; Arrays.sort on objects is stable, so equal elements keep their order.
	 */
	private static <E> void sortList(final List<E> list, final AbstractComparer<E> comparer)
	{
		Object[] arr = list.toArray();
		if (comparer == null)
		{
			Arrays.sort(arr);
		}
		else
		{
			Arrays.sort(arr, new Comparator<Object>()
			{
				@Override
				public int compare(Object o1, Object o2)
				{
					return comparer.compare((E) o1, (E) o2);
				}
			});
		}
		for (int i = 0; i < arr.length; i++)
		{
			list.set(i, (E) arr[i]);
		}
	}

	public final void removeAt(final int index)
	{
		items.remove(index);
	}

	public final boolean contains(T v)
	{
		return items.contains(v);
	}

	public final void clear()
	{
		items.clear();
	}

	@SuppressWarnings("unchecked")
	public final void addAll(Iterable<T> coll)
	{
		// Another ObjectList's backing store is appended in one call.
		if (coll instanceof ObjectList)
		{
			items.addAll(((ObjectList<T>) coll).items);
		}
		else
		{
			for (T t : coll)
			{
				items.add(t);
			}
		}
	}

	@Override
	public Cursor2<T> cursor()
	{
		return new ListCursor();
	}

	/**
	 * c starts at -1 and hasNext moves it forward before testing, so hasNext must be called
	 * exactly once before each next; next reads the current element without moving, and a second
	 * hasNext skips an element.
	 */
	class ListCursor implements Cursor2<T>
	{
		int c;

		ListCursor()
		{
			reset();
		}

		@Override
		public boolean hasNext()
		{
			c++;
			return c < items.size();
		}

		@Override
		public T next()
		{
			return items.get(c);
		}

		@Override
		public void reset()
		{
			c = -1;
		}
	}

	private static final class ArrayStore<NT> extends ArrayList<NT>
	{
		private static final long serialVersionUID = -5713864061158641753L;

		public ArrayStore(Collection<NT> arrayList)
		{
			super(arrayList);
		}

		public ArrayStore(int ic)
		{
			super(ic);
		}

		public ArrayStore()
		{
			super();
		}
	}

	/**
	 * Lists become arrays and each array element is formatted recursively, so a list of 1 and a
	 * list of 2, 3 prints as [1,[2,3]]; null prints as [NULL] and byte arrays go to
	 * Formatter.formatBytes.
	 */
	public static String formatValue(final Object obj)
	{
		Object value = obj;
		if (obj instanceof List)
		{
			value = ((List<?>) value).toArray();
		}
		if (value instanceof Object[])
		{
			final Object[] array = (Object[]) value;
			final StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (Object value2 : array)
			{
				if (sb.length() > 1)
				{
					sb.append(",");
				}
				sb.append(formatValue(value2));
			}
			sb.append("]");
			return sb.toString();
		}
		else
		{
			if (value == null)
			{
				value = "[NULL]";
			}
			return (value instanceof byte[]) //
					? Formatter.formatBytes((byte[]) value) //
					: value.toString();
		}
	}

	/**
	 * null passes through and an ArrayList is returned as it is; anything else, an ObjectList
	 * included, is copied into a new ArrayList.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Iterable<T> toList(Iterable<T> list)
	{
		if (list == null)
		{
			return null;
		}
		else if (list instanceof ArrayList)
		{
			return list;
		}
		ArrayList<T> rr = new ArrayList<T>(64);
		for (T tt : list)
		{
			rr.add(tt);
		}
		return rr;
	}
}
