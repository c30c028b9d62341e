package casa.dodwan.util;

/**
 * Tells whether an object is selected.
 */
public interface Selector<E> {
	public boolean isMatchedBy(E e);
}
