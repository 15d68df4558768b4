package unnamed;

/**
 * A lifecycle that observers can leave; the caller hands it in.
 */
public interface LifecycleHolder {
    void removeObserver(LifecycleStateObserver observer);
}
