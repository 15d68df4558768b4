/*
 * A suspend collector whose behaviour is chosen by kind: 0 hands each value to a ValueConsumer, 1
 * refreshes a RefreshController, and any other kind stores the value in a ResultHolder and then
 * throws.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class SuspendWrapper implements ValueCollector {

    public final int kind;
    public final Object payload;

    public SuspendWrapper(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invokeSuspend(Object result, Continuation completion) {
        switch (kind) {
            case 0: {
                ValueConsumer consumer = (ValueConsumer) payload;
                consumer.accept(result);
                return Unit.INSTANCE;
            }
            case 1: {
                RefreshController controller = (RefreshController) payload;
                // The incoming value is ignored here; a controller already in TerminalState is not
                // refreshed, and a suspended refresh passes COROUTINE_SUSPENDED up unchanged.
                if (!(controller.stateFlow.current() instanceof TerminalState)) {
                    Object outcome = RefreshController.refresh(controller, true, completion);
                    return outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? outcome : Unit.INSTANCE;
                } else {
                    return Unit.INSTANCE;
                }
            }
            default: {
                // The value is saved before the throw, so the holder already has it when
                // CollectionAbortedException, carrying this instance, leaves the call.
                ResultHolder holder = (ResultHolder) payload;
                holder.value = result;
                throw new CollectionAbortedException(this);
            }
        }
    }
}
