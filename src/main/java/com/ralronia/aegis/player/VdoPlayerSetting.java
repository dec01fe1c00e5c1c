package com.ralronia.aegis.player;

import android.content.Context;

import com.ralronia.aegis.core.playback.PlayerSettings;

/**
 *
 * VdoPlayerSetting contains the parameters related to player-level settings and are applicable to
 * video assets which inherit the player.
 */
public final class VdoPlayerSetting extends PlayerSettings {

    /**
     *
     * Enum indicating possible player playback modes.
     *
     */
    public enum VdoPlaybackMode {
        DEFAULT,
        CONTINUE_PLAYBACK_ON_BACK_PRESS,
        CONTINUE_PLAYBACK_ON_APP_EXIT,
        ;

        /**
         * Returns a new array on every call, so callers may change it freely.
         */
        public static VdoPlaybackMode[] allModes() {
            return new VdoPlaybackMode[] {
                    DEFAULT,
                    CONTINUE_PLAYBACK_ON_BACK_PRESS,
                    CONTINUE_PLAYBACK_ON_APP_EXIT,
            };
        }
    }


    /**
     *
     * Builder class for {@link com.ralronia.aegis.player.VdoPlayerSetting} instances.
     */
    public static final class Builder {
        public VdoPlaybackMode playbackMode;
        public String name;// player download name
        public int bufferMs;

        /**
         * Defaults are DEFAULT mode and a 50 000 ms buffer, that is 50 seconds.
         */
        public Builder() {
            playbackMode = VdoPlaybackMode.DEFAULT;
            bufferMs = 50_000;
        }

        /**
         * Set buffer milliseconds
         *
         * @param milliseconds desired buffer in milliseconds
         * @return {@link Builder} for chaining
         */
        public Builder setBufferMs(int milliseconds) {
            this.bufferMs = milliseconds;
            return this;
        }

        /**
         * Sets playback mode
         *
         * @param mode One of {@link VdoPlaybackMode}
         * @return {@link Builder} for chaining
         */
        public Builder setPlaybackMode(VdoPlaybackMode mode) {
            this.playbackMode = mode;
            return this;
        }


        public VdoPlayerSetting build() {
            return new VdoPlayerSetting(this);
        }
    }

    /**
     * The builder name is stored as the download location.
     */
    public VdoPlayerSetting(Builder builder) {
        super(builder);
        this.playbackMode = builder.playbackMode;
        this.downloadLocation = builder.name;
        this.bufferingGoalMs = builder.bufferMs;
    }
    /**
     * Applies the set of player-level configurations.
     */
    public void apply(Context context) {
        saveSettings(context);
    }



}
