package com.ralronia.flutter.vdoplayer;

import android.content.Context;
import android.view.View;

import com.ralronia.aegis.player.VdoPlayerView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Creates one plain player view per Flutter view id; the view is released when Dart drops it.
 */
public class VdoPlayerPlatformViewFactory extends PlatformViewFactory {

    /**
     * messenger and containerView are accepted but not kept.
     */
    public VdoPlayerPlatformViewFactory(BinaryMessenger messenger, View containerView) {
        // Creation args are decoded with the standard codec, but create() reads neither them nor
        // the view id.
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        // Every platform view gets its own player, so two views on screen play independently.
        final VdoPlayerView playerView = new VdoPlayerView(context);
        return new PlatformView() {
            @Override
            public View getView() {
                return playerView;
            }

            @Override
            public void dispose() {
                // The player keeps its resources until it is released, and Flutter calls dispose
                // once Dart drops the view.
                playerView.release();
            }
        };
    }
}
