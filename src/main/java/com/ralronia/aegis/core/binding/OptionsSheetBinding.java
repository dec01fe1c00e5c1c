/*
 * Wraps the options sheet layout. inflate builds it unattached, adds it to the parent when asked,
 * and casts its root to LinearLayout, which is the only view this binding exposes.
 */
package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralronia.aegis.R;

/**
 * View binding for the player options sheet layout, a LinearLayout holding the options list.
 */
public final class OptionsSheetBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    public OptionsSheetBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OptionsSheetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflated root, not the parent, comes back for the cast. A
        // true attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.vdo_options_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new OptionsSheetBinding((LinearLayout) root);
    }
}
