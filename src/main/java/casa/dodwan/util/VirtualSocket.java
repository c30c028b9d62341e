package casa.dodwan.util;

/**
 * Receives the objects that a hub distributes.
 */
public interface VirtualSocket<E> {
	public void receive(E e) throws Exception;
}
