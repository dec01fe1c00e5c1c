// Stand-in for the Flutter embedding (io.flutter), which no registry serves: a native view that
// Flutter shows among its widgets.
package io.flutter.plugin.platform;

import android.view.View;

/**
 * Unlike Flutter's PlatformView, this stub lacks the default methods such as
 * onFlutterViewAttached.
 */
public interface PlatformView {
    View getView();

    /** The engine calls this once the Dart side has dropped the view. */
    void dispose();
}
