// Stand-in for the Flutter embedding (io.flutter), which no registry serves: keeps the plugins'
// view factories and makes views from them as the engine does when Dart asks for one.
package io.flutter.plugin.platform;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's PlatformViewRegistry is an interface with registerViewFactory only; createView exists
 * just in this stub.
 */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** Returns false, keeping the first factory, when the view type already has one. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    /**
     * Makes a view of a registered type. The creation params are the bytes that Dart encoded (or
     * null for none); the factory's codec decodes them.
     */
    public PlatformView createView(Context context, String viewTypeId, int viewId, byte[] creationParams) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalStateException("No view factory is registered for " + viewTypeId);
        }
        Object args = creationParams == null
                ? null : factory.getCreateArgsCodec().decodeMessage(ByteBuffer.wrap(creationParams));
        return factory.create(context, viewId, args);
    }
}
