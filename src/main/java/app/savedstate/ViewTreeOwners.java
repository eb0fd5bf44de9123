package app.savedstate;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

public abstract class ViewTreeOwners {
    /**
     * Stores the owner as a keyed tag on this view. Passing null clears it.
     */
    public static final void setViewTreeOwner(View view, SavedStateRegistryOwner savedStateRegistryOwner) {
        Intrinsics.e(view, "<this>");
        view.setTag(ViewTagIds.ownerTagId, savedStateRegistryOwner);
    }
}
