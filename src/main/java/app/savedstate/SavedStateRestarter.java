/*
 * Attaches a fresh SavedStateRegistry to a SavedStateRegistryOwner and drives its restore and
 * save. register must run while the owner's lifecycle is still INITIALIZED; it adds a Recreator
 * observer and attaches the registry. performRestore registers on demand and restores only before
 * the owner reaches STARTED, and performSave writes the registry's state into a bundle.
 */
package app.savedstate;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

public final class SavedStateRestarter {
    public static final Factory Factory = new Factory(null);
    /**
     * Set by register; lets performRestore skip a second registration, which would fail once the
     * lifecycle has moved past INITIALIZED.
     */
    private boolean restored;
    private final SavedStateRegistryOwner owner;
    private final SavedStateRegistry registry;

    public static final class Factory {
        /**
         * Marker constructor used by the static field; the marker itself is ignored.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        private Factory() {
        }

        public final SavedStateRestarter create(SavedStateRegistryOwner owner) {
            Intrinsics.checkNotNullParameter(owner, "owner");
            return new SavedStateRestarter(owner, null);
        }
    }

    private SavedStateRestarter(SavedStateRegistryOwner savedStateRegistryOwner) {
        this.owner = savedStateRegistryOwner;
        this.registry = new SavedStateRegistry();
    }

    public SavedStateRestarter(SavedStateRegistryOwner savedStateRegistryOwner, DefaultConstructorMarker defaultConstructorMarker) {
        this(savedStateRegistryOwner);
    }

    public static final SavedStateRestarter create(SavedStateRegistryOwner savedStateRegistryOwner) {
        return Factory.create(savedStateRegistryOwner);
    }

    public final SavedStateRegistry getRegistry() {
        return this.registry;
    }

    public final void register() {
        Lifecycle lifecycle = this.owner.getLifecycle();
        // An owner still INITIALIZED gets attached; one already CREATED or later gets
        // IllegalStateException.
        if (lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED) {
            lifecycle.addObserver(new Recreator(this.owner));
            this.registry.performAttach$savedstate_release(lifecycle);
            this.restored = true;
            return;
        }
        throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
    }

    public final void performRestore(Bundle bundle) {
        if (!this.restored) {
            register();
        }
        Lifecycle lifecycle = this.owner.getLifecycle();
        // Allowed in INITIALIZED or CREATED; STARTED or RESUMED throws, so restoration must happen
        // before the owner starts.
        if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            this.registry.performRestore$savedstate_release(bundle);
            return;
        }
        throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
    }

    public final void performSave(Bundle outBundle) {
        Intrinsics.checkNotNullParameter(outBundle, "outBundle");
        this.registry.performSave(outBundle);
    }
}
