package unnamed;

/**
 * Thrown by a collector to stop collection; owner is the collector that stopped it.
 */
public final class CollectionAbortedException extends RuntimeException {
    public final Object owner;

    public CollectionAbortedException(Object owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }
}
