/*
 * Runs a suspend function at once on the calling thread instead of dispatching it. invokeInContext
 * calls it under the completion's thread context and forwards an immediate value or thrown failure
 * to the completion, leaving a suspension to be resumed later. invokeInScope runs it with a
 * ScopeCoroutine as its continuation and turns the outcome into the scope's completion state,
 * returning the value or the suspended marker, or rethrowing the failure.
 */
package app.coroutines;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;
import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

public abstract class UndispatchedRunner {
    public static final <R, T> void invokeInContext(Function2<? super R, ? super Continuation<? super T>, ? extends Object> function2, R r, Continuation<? super T> completion) {
        Object result;
        // The probed continuation is the one handed to the function and resumed below, so debug
        // probing sees one object throughout.
        Continuation probedCompletion = DebugProbesKt.probeCoroutineCreated(completion);
        try {
            CoroutineContext context = completion.getContext();
            Object oldState = ThreadContextKt.updateThreadContext(context, null);
            try {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(function2, 2)).invoke(r, probedCompletion);
            } finally {
                // Restored in finally so the caller's thread context comes back even when the
                // function throws.
                ThreadContextKt.restoreThreadContext(context, oldState);
            }
        } catch (Throwable th) {
            probedCompletion.resumeWith(ResultKt.createFailure(th));
            return;
        }
        // When the function suspended, it resumes the completion itself later, so resuming here
        // would complete it twice.
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            probedCompletion.resumeWith(result);
        }
    }

    public static final <R, T> Object invokeInScope(ScopeCoroutine<? super T> scopeCoroutine, R r, Function2<? super R, ? super Continuation<? super T>, ? extends Object> function2) {
        Object state;
        Object result;
        try {
            result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(function2, 2)).invoke(r, scopeCoroutine);
        } catch (Throwable th) {
            // A thrown exception is folded into a CompletedExceptionally so it goes through the
            // same completion path as a normal result.
            result = new CompletedExceptionally(th, false);
        }
        // Suspended, or the scope is still completing: report suspension.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED() || (state = scopeCoroutine.makeCompletingOnce$kotlinx_coroutines_core(result)) == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        if (state instanceof CompletedExceptionally) {
            // A failed final state rethrows its cause unchecked to the caller.
            throw sneakyThrow(((CompletedExceptionally) state).cause);
        }
        return JobSupportKt.unboxState(state);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
