package casa.dodwan.util;

/**
 * Reads and writes objects.
 */
public interface Socket<E> extends Source<E>, Sink<E> {
}
