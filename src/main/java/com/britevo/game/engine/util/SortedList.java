package com.britevo.game.engine.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A list kept in the order of its comparator. An added element goes after the elements that
 * compare equal to it, so equal elements keep the order in which they were added.
 */
public class SortedList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	private final Comparator<? super T> m_comparator;

	public SortedList(Comparator<? super T> comparator) {
		m_comparator = comparator;
	}

	@Override
	public boolean add(T element) {
		int index = size();
		// Scans back from the end and stops at the first element that is not greater. Adding 5 to
		// [3, 5, 7] gives [3, 5, 5(new), 7]. Only this method keeps the order: add(int, T) and set
		// are ArrayList's own.
		while (index > 0 && m_comparator.compare(get(index - 1), element) > 0) {
			index--;
		}
		super.add(index, element);
		return true;
	}

	/**
	 * Returns an iterator from the start of the list, reusing previous when it is one of this
	 * list's own iterators, so that callers iterating every frame allocate nothing.
	 */
	public Iterator<T> iterator(Iterator<T> previous) {
		// An iterator of another list is not reused, even one of the same class.
		if (previous instanceof SortedList.ReusableIterator && ((ReusableIterator) previous).owner() == this) {
			((ReusableIterator) previous).index = 0;
			return previous;
		}
		return new ReusableIterator();
	}

	private class ReusableIterator implements Iterator<T> {
		int index;

		SortedList<T> owner() {
			return SortedList.this;
		}

		public boolean hasNext() {
			// The size is read on every call, so elements added during a walk are visited if they
			// land after index.
			return index < size();
		}

		public T next() {
			if (index >= size()) {
				throw new NoSuchElementException();
			}
			return get(index++);
		}

		public void remove() {
			// Steps back so the next call returns the element that moved into the removed slot.
			SortedList.this.remove(--index);
		}
	}
}
