/*
 * Forwards control-view actions to the fragment it was built with. Each callback calls one
 * fragment method, and the fullscreen action picks enter or exit from its flag.
 */
package com.ralronia.aegis.ui.view;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.ui.view.internal.VdoPlayerBaseControlView;

/**
 * Implements {@link VdoPlayerBaseControlView.Listener} for a {@link VdoPlayerUIFragment}.
 */
public final class UiFragmentListener implements VdoPlayerBaseControlView.Listener {

    @NonNull
    public final VdoPlayerUIFragment fragment;

    public UiFragmentListener(@NonNull VdoPlayerUIFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFullscreenAction(boolean enter) {
        if (enter) {
            fragment.enterFullScreen();
        } else {
            fragment.exitFullScreen();
        }
    }

    @Override
    public void onSaveOfflineRequested(@Nullable VdoInitParams params) {
        // params may be null and is passed on unchanged; the same holds for currentMediaId below.
        fragment.showSaveOfflineDialog(params);
    }

    @Override
    public void onDownloadsRequested(@Nullable String currentMediaId) {
        fragment.showDownloadsSheet(currentMediaId);
    }
}
