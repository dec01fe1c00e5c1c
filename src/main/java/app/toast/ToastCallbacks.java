/*
 * Casts an untyped object to Android's Toast.Callback type.
 */
package app.toast;

import android.widget.Toast.Callback;

public abstract class ToastCallbacks {
  
  public static Callback asToastCallback(Object callback) {
    // Non-Callback objects throw ClassCastException; null returns null.
    return (Callback) callback;
  }
}
