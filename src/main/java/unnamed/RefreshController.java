package unnamed;

import kotlin.coroutines.Continuation;

/**
 * Something that can be refreshed and exposes its current state; the caller hands it in.
 */
public abstract class RefreshController {
    public final StateFlow stateFlow;

    protected RefreshController(StateFlow stateFlow) {
        this.stateFlow = stateFlow;
    }

    /**
     * Returns the COROUTINE_SUSPENDED marker when the refresh suspends.
     */
    protected abstract Object refresh(boolean force, Continuation completion);

    public static Object refresh(RefreshController controller, boolean force, Continuation completion) {
        return controller.refresh(force, completion);
    }

    public interface StateFlow {
        Object current();
    }
}
