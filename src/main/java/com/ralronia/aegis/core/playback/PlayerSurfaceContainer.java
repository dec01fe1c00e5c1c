/*
 * FrameLayout that holds a full-size SurfaceView for video output and passes surface callbacks
 * through to its holder. The surface is marked secure. Showing and hiding a shutter over the video
 * is delegated to an optional ShutterCallback, and without one both calls do nothing.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralronia.aegis.player.VdoInitParams;

public final class PlayerSurfaceContainer extends FrameLayout {
  
  public SurfaceView surfaceView;
  
  public ShutterCallback shutterCallback;
  
  public SurfaceHolder surfaceHolder;
  
  public PlayerSurfaceContainer(Context context,
                                AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public PlayerSurfaceContainer(Context context,
                                AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // A background set from XML or a style is kept. Only a view without one is filled with green.
    if (getBackground() == null) {
      setBackgroundColor(Color.GREEN);
    }
    
    surfaceView = new SurfaceView(context);
    // A secure SurfaceView keeps its content out of screenshots and off non-secure displays.
    surfaceView.setSecure(true);
    
    LayoutParams params = new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    addView(surfaceView, params);
    // The holder is cached so setSurfCallback can attach callbacks to it at any time.
    surfaceHolder = surfaceView.getHolder();
  }
  
  public void hideShutter() {
    if (shutterCallback != null) {
      shutterCallback.hide();
    }
  }
  
  public void showShutter(VdoInitParams vdoInitParams) {
    if (shutterCallback != null) {
      shutterCallback.show(vdoInitParams);
    }
  }
  
  public void setShutterCallback(ShutterCallback shutterCallback) {
    this.shutterCallback = shutterCallback;
  }
  
  /**
   * A null callback is ignored. Each call adds another callback, and none are removed here.
   */
  public void setSurfCallback(final SurfaceHolder.Callback surfCallback) {
    if (surfCallback != null) {
      surfaceHolder.addCallback(surfCallback);
    }
  }
  
  /**
   * Implemented by the host to cover or reveal the video. The init params passed to show let it
   * decide what to display.
   */
  public interface ShutterCallback {
    void show(VdoInitParams vdoInitParams);
    
    void hide();
  }
}
