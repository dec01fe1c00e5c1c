/*
 * Callback that receives an event code with an untyped payload and a boxed progress value that may
 * be null.
 */
package com.ralronia.aegis.core.controls;

public interface PlaybackListener {

    void onEvent(Object payload, int code, Integer progress);

}
