/*
 * Stores a SavedStateRegistryOwner on a view as a tag under ViewTagIds.ownerTagId, replacing any
 * owner stored there before.
 */
package app.savedstate;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

import androidx.savedstate.SavedStateRegistryOwner;

public abstract class ViewTreeOwners {
    public static final void setViewTreeOwner(View view, SavedStateRegistryOwner savedStateRegistryOwner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(ViewTagIds.ownerTagId, savedStateRegistryOwner);
    }
}
