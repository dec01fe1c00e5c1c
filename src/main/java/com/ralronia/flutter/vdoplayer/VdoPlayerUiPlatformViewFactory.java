/*
 * Builds one VdoPlayerUiPlatformView for each Flutter platform-view request, decoding its creation
 * arguments with the standard message codec.
 */
package com.ralronia.flutter.vdoplayer;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class VdoPlayerUiPlatformViewFactory extends PlatformViewFactory  {
    private final BinaryMessenger messenger;
    private Activity activity;

    public VdoPlayerUiPlatformViewFactory(BinaryMessenger messenger, View containerView) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    /**
     * Must be set before create is called, since the view's constructor uses the activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        // Null arguments stay null, and the view then uses its defaults.
        Map creationParams = (Map) args;
        return new VdoPlayerUiPlatformView(context, id, messenger, creationParams, activity);
    }
}
