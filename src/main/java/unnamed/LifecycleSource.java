package unnamed;

/**
 * The owner whose lifecycle an event belongs to.
 */
public interface LifecycleSource {
}
