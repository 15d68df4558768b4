package unnamed;

/**
 * Base of the app's own unchecked errors.
 */
public class ErrorBase extends RuntimeException {
}
