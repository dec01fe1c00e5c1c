package com.ralronia.aegis.ui.view;

import androidx.annotation.NonNull;

import com.ralronia.aegis.ui.view.internal.VdoPlayerBaseControlView;

/**
 * Implements {@link VdoPlayerBaseControlView.Listener} for a {@link VdoPlayerUIFragment}.
 */
public final class UiFragmentListener implements VdoPlayerBaseControlView.Listener {

    /**
     * Set once in the constructor, so each listener stays tied to this one fragment.
     */
    @NonNull
    public final VdoPlayerUIFragment fragment;

    public UiFragmentListener(@NonNull VdoPlayerUIFragment fragment) {
        this.fragment = fragment;
    }
}
