package app.savedstate;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import androidx.lifecycle.*;
import androidx.savedstate.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
  static Object recreatedIn;

  public static class Recreated implements SavedStateRegistry.AutoRecreated {
    public void onRecreated(SavedStateRegistryOwner owner) { recreatedIn = owner; }
  }

  static class Owner implements SavedStateRegistryOwner {
    final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    final SavedStateRestarter restarter = SavedStateRestarter.create(this);
    public Lifecycle getLifecycle() { return lifecycle; }
    public SavedStateRegistry getSavedStateRegistry() { return restarter.getRegistry(); }
    void to(Lifecycle.Event e) { lifecycle.handleLifecycleEvent(e); }
  }

  @Test
  public void savedStateSurvivesIntoNextOwnerAndRecreates() {
    var a = new Owner();
    a.restarter.performRestore(null);
    a.to(Lifecycle.Event.ON_CREATE);
    var v = new Bundle();
    a.getSavedStateRegistry().registerSavedStateProvider("k", () -> v);
    a.getSavedStateRegistry().runOnNextRecreation(Recreated.class);
    var out = new Bundle();
    a.restarter.performSave(out);
    var b = new Owner();
    b.restarter.performRestore(out);
    b.to(Lifecycle.Event.ON_CREATE);
    assertSame(b, recreatedIn);
    assertSame(v, b.getSavedStateRegistry().consumeRestoredStateForKey("k"));
  }

  @Test
  public void registerOnlyWhileInitializedAndRestoreOnlyBeforeStarted() {
    var late = new Owner();
    late.to(Lifecycle.Event.ON_CREATE);
    assertThrows(IllegalStateException.class, () -> late.restarter.performRestore(null));
    var o = new Owner();
    o.restarter.performRestore(null);
    o.to(Lifecycle.Event.ON_START);
    assertEquals("performRestore cannot be called when owner is STARTED",
        assertThrows(IllegalStateException.class, () -> o.restarter.performRestore(null)).getMessage());
  }

  @Test
  public void viewTreeOwnerIsKeptUnderOwnerTag() {
    var view = new View(RuntimeEnvironment.getApplication());
    var o = new Owner();
    ViewTreeOwners.setViewTreeOwner(view, o);
    assertSame(o, view.getTag(ViewTagIds.ownerTagId));
  }
}
