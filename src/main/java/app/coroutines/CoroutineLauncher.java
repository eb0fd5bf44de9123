/*
 * Starts Kotlin coroutines with a cancellable first resume through kotlinx dispatch helpers.
 * startCancellable builds a coroutine from a two-argument suspend function and dispatches it,
 * while startDirect dispatches an existing continuation. If starting throws, the given
 * continuation is resumed with that failure and the throwable is rethrown to the caller.
 */
package app.coroutines;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineLauncher {
    public static final <R, T> void startCancellable(Function2<? super R, ? super Continuation<? super T>, ? extends Object> function2, R r, Continuation<? super T> continuation, Function1<? super Throwable, Unit> function1) {
        try {
            // The coroutine is created unintercepted, then intercepted, and resumeCancellableWith dispatches
            // it. function1 is passed on as the cancellation handler and may be null.
            DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(function2, r, continuation)), Unit.INSTANCE, function1);
        } catch (Throwable th) {
            resumeWithFailure(continuation, th);
        }
    }

    /**
     * Default-argument bridge: bit 4 of the mask marks function1 as omitted, so i=4 passes null
     * and i=0 keeps the given handler.
     */
    public static void startCancellable$default(Function2 function2, Object obj, Continuation continuation, Function1 function1, int i, Object obj2) {
        if ((i & 4) != 0) {
            function1 = null;
        }
        startCancellable(function2, obj, continuation, function1);
    }

    /**
     * A failure while dispatching is reported to continuation2, not to the continuation being
     * started.
     */
    public static final void startDirect(Continuation<? super Unit> continuation, Continuation<?> continuation2) {
        try {
            DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(continuation), Unit.INSTANCE, null);
        } catch (Throwable th) {
            resumeWithFailure(continuation2, th);
        }
    }

    /**
     * Both sides see the failure: the continuation completes with it and the caller gets it
     * rethrown unchanged.
     */
    private static final void resumeWithFailure(Continuation<?> continuation, Throwable th) {
        continuation.resumeWith(ResultKt.createFailure(th));
        throw sneakyThrow(th);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast is erased at runtime, so the original throwable is thrown without wrapping.
        throw (E) thrown;
    }
}
