/*
 * Coroutine-style step that takes a result and a continuation and returns an Object.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public interface ValueCollector {
    Object invokeSuspend(Object result, Continuation completion);
}
