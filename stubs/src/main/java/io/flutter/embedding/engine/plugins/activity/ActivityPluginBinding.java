// Stand-in for the Flutter embedding (io.flutter), which no registry serves: the activity that
// the engine is attached to, as handed to an ActivityAware plugin.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    /**
     * Lacks the real binding's result, permission and lifecycle listeners.
     */
    Activity getActivity();
}
