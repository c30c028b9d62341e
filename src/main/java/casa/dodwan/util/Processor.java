/*
 * Declares a single callback that handles one object and may throw.
 */
package casa.dodwan.util;

/**
 * Processes objects.
 */
public interface Processor<E> {
	public void process(E e) throws Exception;
}
