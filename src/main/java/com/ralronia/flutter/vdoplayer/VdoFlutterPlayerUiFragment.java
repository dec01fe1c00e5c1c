package com.ralronia.flutter.vdoplayer;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.ui.view.VdoPlayerControlView;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

/**
 * The SDK's player UI fragment in a Flutter view. Unless its "showControls" argument is true, Dart
 * draws the controls, so the SDK's control views are hidden.
 */
public class VdoFlutterPlayerUiFragment extends VdoPlayerUIFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments, the controls are hidden, and Dart draws its own.
        if (getArguments() == null || !getArguments().getBoolean("showControls")) {
            hideControls(view);
        }
    }

    private static void hideControls(View view) {
        // Stops at each VdoPlayerControlView without looking inside it, since hiding it hides its
        // children too.
        if (view instanceof VdoPlayerControlView) {
            view.setVisibility(View.GONE);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                hideControls(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
