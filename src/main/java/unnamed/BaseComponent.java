package unnamed;

/**
 * Common base of the app's components; it carries no state of its own.
 */
public abstract class BaseComponent {
}
