// Stand-in for the Flutter embedding (io.flutter), which no registry serves: makes the platform
// views of one view type.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    private final MessageCodec<Object> createArgsCodec;

    /** The codec decodes the creation params that Dart sends with each view it asks for. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
        this.createArgsCodec = createArgsCodec;
    }

    /** args are the decoded creation params, or null when Dart sent none. */
    public abstract PlatformView create(Context context, int viewId, Object args);

    public final MessageCodec<Object> getCreateArgsCodec() {
        return createArgsCodec;
    }
}
