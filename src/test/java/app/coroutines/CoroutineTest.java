package app.coroutines;

import static kotlin.coroutines.intrinsics.IntrinsicsKt.*;
import static org.junit.Assert.*;

import java.util.*;
import kotlin.Result;
import kotlin.coroutines.*;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.*;
import kotlinx.coroutines.internal.ScopeCoroutine;
import org.junit.Test;

public class CoroutineTest {
  static final Object SUSPENDED = getCOROUTINE_SUSPENDED();
  static final RuntimeException BOOM = new RuntimeException();
  static final ThreadLocal<String> LOCAL = new ThreadLocal<>();
  final List<Object> results = new ArrayList<>();
  int dispatched;
  boolean failDispatch;
  final CoroutineDispatcher dispatcher = new CoroutineDispatcher() {
    public void dispatch(CoroutineContext c, Runnable r) {
      if (failDispatch) throw BOOM;
      dispatched++;
      r.run();
    }
  };

  CoroutineContext ctx = dispatcher;
  final Continuation<Object> done = new Continuation<>() {
    public CoroutineContext getContext() { return ctx; }
    public void resumeWith(Object r) { results.add(r); }
  };

  static Function2 block(Object out) {
    return (Function2<Object, Object, Object>) (r, c) -> {
      if (out == BOOM) throw BOOM;
      return out == null ? r + ":" + LOCAL.get() : out;
    };
  }

  void assertBoom(int i) {
    assertSame(BOOM, ((Result.Failure) results.get(i)).exception);
  }

  ScopeCoroutine<Object> scope() {
    return new ScopeCoroutine<>(dispatcher, done);
  }

  @Test
  public void launcherDispatchesAndRethrowsStartFailureAfterCompletion() {
    CoroutineLauncher.startCancellable(block(null), "a", done, null);
    CoroutineLauncher.startDirect(createCoroutineUnintercepted(block("b"), "r", done), done);
    assertEquals(List.of("a:null", "b"), results);
    assertEquals(2, dispatched);
    failDispatch = true;
    assertSame(BOOM, assertThrows(RuntimeException.class, () -> CoroutineLauncher.startCancellable(block("v"), "r", done, null)));
    var started = createCoroutineUnintercepted(block("v"), "r", done);
    assertSame(BOOM, assertThrows(RuntimeException.class, () -> CoroutineLauncher.startDirect(started, done)));
    assertBoom(2);
    assertBoom(3);
  }

  @Test
  public void invokeInContextRunsUndispatchedWithThreadContext() {
    ctx = ThreadContextElementKt.asContextElement(LOCAL, "in").plus(dispatcher);
    LOCAL.set("out");
    UndispatchedRunner.invokeInContext(block(null), "r", done);
    UndispatchedRunner.invokeInContext(block(SUSPENDED), "r", done);
    UndispatchedRunner.invokeInContext(block(BOOM), "r", done);
    assertEquals("out", LOCAL.get());
    assertEquals(0, dispatched);
    assertEquals("r:in", results.get(0));
    assertBoom(1);
  }

  @Test
  public void invokeInScopeReturnsValueSuspensionOrThrows() {
    assertEquals("v", UndispatchedRunner.invokeInScope(scope(), "r", block("v")));
    assertSame(SUSPENDED, UndispatchedRunner.invokeInScope(scope(), "r", block(SUSPENDED)));
    assertSame(BOOM, assertThrows(RuntimeException.class, () -> UndispatchedRunner.invokeInScope(scope(), "r", block(BOOM))));
    var waiting = scope();
    var child = JobKt.Job(waiting);
    assertSame(SUSPENDED, UndispatchedRunner.invokeInScope(waiting, "r", block("w")));
    child.complete();
    assertEquals(List.of("w"), results);
  }
}
