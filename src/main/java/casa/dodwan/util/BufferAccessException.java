package casa.dodwan.util;

/**
 * Thrown when an object cannot be converted to or from its byte form.
 */
public class BufferAccessException extends Exception {
}
