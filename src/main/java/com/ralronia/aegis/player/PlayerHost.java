/*
 * Declares what a host of a VdoPlayer reports through its nested listener: ready, failed with an
 * ErrorDescription, or initialized. It also holds a source-retained marker annotation for resize
 * modes and a checked exception for the not-ready case.
 */
package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface PlayerHost {
    interface InitializationListener {
        void onPlayerReady(PlayerHost host, VdoPlayer player, boolean ready);
        void onInitializationFailed(PlayerHost host, ErrorDescription error);
        void onInitialized();
    }
    @Retention(RetentionPolicy.SOURCE)
    @interface ResizeMode {
    }

    class PlayerHostNotReadyException extends Exception {
    }
}
