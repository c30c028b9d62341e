package casa.dodwan.util;

/**
 * Told of each object written to a sink.
 */
public interface SinkListener<E> {
	public void write(E e) throws Exception;
}
