package unnamed;

public final class DeferredStartObserver implements LifecycleStateObserver {
    public final LifecycleHolder lifecycle;
    public final PendingTask task;

    public DeferredStartObserver(LifecycleHolder lifecycle, PendingTask task) {
        this.lifecycle = lifecycle;
        this.task = task;
    }

    @Override
    public final void onStateChanged(LifecycleSource source, LifecycleEvent event) {
        // The observer removes itself before starting the task, so the task runs only on the first
        // ON_START.
        if (event == LifecycleEvent.ON_START) {
            lifecycle.removeObserver(this);
            task.start();
        }
    }
}
