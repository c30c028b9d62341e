/*
 * Declares a single write of one object, which may throw.
 */
package casa.dodwan.util;

/**
 * Receives objects.
 */
public interface Sink<E> {
	public void write(E e) throws Exception;
}
