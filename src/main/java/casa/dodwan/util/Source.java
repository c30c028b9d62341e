/*
 * Declares a single read returning one object, which may throw.
 */
package casa.dodwan.util;

/**
 * Provides objects.
 */
public interface Source<E> {
	public E read() throws Exception;
}
