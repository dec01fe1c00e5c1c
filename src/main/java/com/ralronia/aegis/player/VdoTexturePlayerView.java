/*
 * Shows video by wrapping a TextureView's SurfaceTexture in a Surface and handing that Surface to
 * the ExoPlayer held in the public player field. Construction inflates the layout, looks up the
 * TextureView and then registers the surface listener, in that order. The listener attaches the
 * Surface when the texture becomes available, but only if a player is already set. When the
 * texture is destroyed, the listener detaches the player before it releases the Surface.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.media3.exoplayer.ExoPlayer;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.playback.AutoSizeFrameLayout;

/**
 * This class is used to display video using a {@link TextureView}.
 */
public class VdoTexturePlayerView extends AutoSizeFrameLayout {

    public TextureView textureView;
    public ExoPlayer player;
    public Surface surface;

    public VdoTexturePlayerView(@NonNull Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    public final void initView(Context context) {
        inflate(context, R.layout.vdo_texture_player_view, this);
        // This must run before initSurfaceListener, which dereferences textureView.
        textureView = findViewById(R.id.k0);
        initSurfaceListener();
    }

    private void initSurfaceListener() {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surface = new Surface(surfaceTexture);
                if (player != null) {
                    player.setVideoSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // The player is detached first, so it stops rendering into the Surface before that
                // Surface is released.
                if (player != null) {
                    player.setVideoSurface(null);
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture itself once this
                // callback returns.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }
}
