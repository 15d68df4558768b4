/*
 * Starts a PendingTask once its lifecycle reaches ON_START, then stops listening.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class DeferredStartObserver implements LifecycleEventObserver {
    public final Lifecycle lifecycle;
    public final PendingTask task;

    public DeferredStartObserver(Lifecycle lifecycle, PendingTask task) {
        this.lifecycle = lifecycle;
        this.task = task;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Only ON_START acts, and the observer removes itself before starting the task, so one
        // registration starts the task at most once.
        if (event == Lifecycle.Event.ON_START) {
            lifecycle.removeObserver(this);
            task.start();
        }
    }
}
