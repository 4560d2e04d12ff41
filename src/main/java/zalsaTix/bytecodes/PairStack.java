/*
 * Stack wrapper with factories for stacks of Pair or Quad tuples. pushPair and pushQuad build the
 * tuple and push it through an unchecked cast, so pushing a Pair onto a Quad stack only fails
 * later, when a popped value is used as a Quad.
 */
package zalsaTix.bytecodes;

import java.util.Stack;

public final class PairStack<T> {
	private Stack<T> items;

	public static <T1, T2> PairStack<Pair<T1, T2>> ofPairs() {
		return new PairStack<Pair<T1, T2>>();
	}

	public static <T1, T2, T3, T4> PairStack<Quad<T1, T2, T3, T4>> ofQuads() {
		return new PairStack<Quad<T1, T2, T3, T4>>();
	}

	/**
	 * Package-private; callers outside the package create stacks through ofPairs or ofQuads.
	 */
	PairStack() {
		this.items = new Stack<T>();
	}

	public static final class Pair<T1, T2> {
		public T1 first;
		public T2 second;

		public Pair(T1 first, T2 second) {
			this.first = first;
			this.second = second;
		}
	}

	public static final class Quad<T1, T2, T3, T4> {
		public T1 first;
		public T2 second;
		public T3 third;
		public T4 fourth;

		public Quad(T1 first, T2 second, T3 third, T4 fourth) {
			this.first = first;
			this.second = second;
			this.third = third;
			this.fourth = fourth;
		}
	}

	public void push(T item) {
		items.push(item);
	}

	public void clear() {
		this.items.clear();

	}

	/**
	 * java.util.Stack throws EmptyStackException when empty, so check isEmpty first.
	 */
	public T pop() {
		return items.pop();

	}

	public boolean isEmpty() {
		return this.items.isEmpty();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T1, T2, T3, T4> void pushQuad(T1 first, T2 second,
			T3 third, T4 fourth) {
		this.push((T) new Quad(first, second, third, fourth));

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T1, T2> void pushPair(T1 first, T2 second) {
		this.push((T) new Pair(first, second));
	}
}
