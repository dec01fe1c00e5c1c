package com.ralronia.aegis.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.sync.SyncScheduler;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;

/**
 * Parameters related to media (and, optionally, playback) that are required by the player to
 * play specific video.
 */
public final class VdoInitParams implements Parcelable {

    /**
     * Builder class for VdoInitParams instances.
     */
    public static class Builder {
        public String otp;
        public String videoId;
        public String extraToken;
        public String playbackInfo;
        public boolean usesPlaybackInfo;
        public String sessionId;

        public long clipStart = 0;
        /**
         * The default end of Integer.MAX_VALUE passes the constructor check that the end is
         * positive and after the start.
         */
        public long clipEnd = Integer.MAX_VALUE;
        public boolean clipEnabled = true;

        public int bitrateLimit = -1;
        public int minBitrate = Integer.MIN_VALUE;

        public boolean useCache = true;

        public int maxResolution = Integer.MAX_VALUE;

        public String[] preferredLanguages = new String[0];
        public boolean autoPlay = true;
        public boolean loopPlayback;
        public boolean allowSeek;
        public boolean playInBackground;
        public boolean enableDrm = false;

        public HashMap headers = new HashMap<String, String>();
        public String externalTag;
        public VdoMediaMetadata mediaMetadata;
        public boolean isOffline = false;
        /**
         * When this is null every logCaller call below is skipped.
         */
        public final SyncScheduler guard = SyncScheduler.getInstance(null);

        public String userId;
        public String otpToken;
        public String licenseKey;

        public Builder() {
        }

        /**
         * Create a {@link Builder} instance from existing VdoInitParams object.
         * @param params existing VdoInitParams
         */
        public Builder(VdoInitParams params) {
            this.otp = params.otp;
            this.videoId = params.videoId;
            this.extraToken = params.extraToken;
            this.playbackInfo = params.playbackInfo;
            this.usesPlaybackInfo = params.usePlaybackInfo;
            this.sessionId = params.sessionId;
            this.clipStart = params.clipStart;
            this.clipEnd = params.clipEnd;
            this.clipEnabled = params.autoPlay;
            this.bitrateLimit = params.bitrateLimit;
            this.minBitrate = params.minBitrate;
            this.useCache = params.useCache;
            this.allowSeek = params.allowSeek;
            this.loopPlayback = params.loopPlayback;
            this.maxResolution = params.maxResolution;
            // The languages array is copied, while headers and metadata are shared with the source
            // object.
            this.preferredLanguages = Arrays.copyOf(params.preferredLanguages, params.preferredLanguages.length);
            this.playInBackground = params.playInBackground;
            this.autoPlay = params.keepScreenOn;
            this.enableDrm = params.isMuted;
            this.headers = params.headers;
            this.externalTag = params.externalTag;
            this.mediaMetadata = params.mediaMetadata;
            this.isOffline = params.isOffline;
            this.userId = params.userId;
            this.otpToken = params.otpToken;
            this.licenseKey = params.licenseKey;
        }

        /**
         * Builds the {@link VdoInitParams} instance from the parameters set using the builder instance.
         *
         * @return {@link VdoInitParams} instance
         * @throws IllegalArgumentException when the clipping data is invalid
         */
        public VdoInitParams build() {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            // Any clipping rule broken here surfaces as an IllegalArgumentException from the
            // constructor.
            return new VdoInitParams(otp, extraToken, sessionId, usesPlaybackInfo, playbackInfo, clipStart, clipEnd,
                    minBitrate, clipEnabled, bitrateLimit, useCache, allowSeek, loopPlayback,
                    maxResolution, preferredLanguages, playInBackground, autoPlay, enableDrm,
                     externalTag, headers, mediaMetadata, isOffline, userId, otpToken, licenseKey);
        }

        /**
         * Sets the video OTP, same as {@link #setOtpAndToken(String, String)} without a token.
         *
         */
        public Builder setOtp(String otp) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            setOtpAndToken(otp, null);
            return this;
        }

        /**
         * Sets otp and token.
         * @param otp one-time password provided to authorize video playback
         * @param token token with video playback session details
         */
        public Builder setOtpAndToken(String otp, String token) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            // The otp goes into otpToken and the token into licenseKey; otp and videoId are left
            // untouched.
            otpToken = otp;
            licenseKey = token;
            // playbackInfo is always replaced by the hash, even when the encoding step below
            // fails.
            playbackInfo = VdoUtils.md5Hex(otp);
            try {
                extraToken = VdoUtils.encodeVideoId(playbackInfo);
            } catch (UnsupportedEncodingException | JSONException e) {
                // extraToken is left unchanged
            }
            return this;
        }
        /**
         * Enables DRM.
         */
        public Builder enableDrm() {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            enableDrm = true;
            return this;
        }

        /**
         * Sets whether playback should start automatically when media is ready to start playing.
         * Default is true.
         *
         * @param autoPlay - boolean for auto play on
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setAutoPlay(boolean autoPlay) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.autoPlay = autoPlay;
            return this;
        }

        /**
         * Sets whether media should be cached in offline cache.
         * Default is true.
         *
         * @param cache whether to use the cache
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setUseCache(boolean cache) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.useCache = cache;
            return this;
        }

        /**
         * Sets the clip start and end times. Milliseconds is the required unit.
         *
         * @param clipStart start of the video clip, in milliseconds. Must be non-negative.
         * @param clipEnd   end of the video clip, in milliseconds. Must be positive. Default is
         *                  {@link java.lang.Integer#MAX_VALUE}.
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setClipping(int clipStart, int clipEnd) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.clipStart = clipStart;
            this.clipEnd = clipEnd;
            // Setting clipping re-enables clipping even if it had been turned off.
            this.clipEnabled = true;
            return this;
        }

        /**
         * Set external tag.
         *
         * @param externalTag - external tag
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setExternalTag(String externalTag) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.externalTag = externalTag;
            return this;
        }

        /**
         * Set whether media can play in background.
         *
         * @param playInBackground - play in background
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setPlayInBackground(boolean playInBackground) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.playInBackground = playInBackground;
            return this;
        }

        /**
         * Set whether playback of the video loops.
         *
         * @param loopPlayback looping playback of video
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setLoopPlayback(boolean loopPlayback) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.loopPlayback = loopPlayback;
            return this;
        }

        /**
         * Set whether seek is allowed.
         *
         * @param allowSeek - allow seek
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setAllowSeek(boolean allowSeek) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.allowSeek = allowSeek;
            return this;
        }

        /**
         * Sets max resolution allowed.
         *
         * @param maxResolution max resolution
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setMaxResolution(int maxResolution) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.maxResolution = maxResolution;
            return this;
        }

        /**
         * Sets playback info as is, clearing otp, video ID and encoded playback info.
         *
         * @param playbackInfo playback parameters
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setPlaybackInfoRaw(String playbackInfo) {
            // Passing raw info clears every identifier, so the raw string is the only source
            // afterwards.
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.playbackInfo = playbackInfo;
            this.usesPlaybackInfo = true;
            this.otp = null;
            this.videoId = null;
            this.extraToken = null;
            return this;
        }

        /**
         * Sets the video ID.
         * @param videoId video ID
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setVideoId(String videoId) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.videoId = videoId;
            // otp and videoId always receive the same value here, as they do in setOtpRaw.
            this.otp = videoId;
            this.usesPlaybackInfo = false;
            return this;
        }

        /**
         * Sets the encoded playback info.
         * @param playbackInfo encoded playback info
         * @return {@link VdoInitParams.Builder} for chaining
         * @throws IllegalArgumentException if the playback info can not be decoded
         */
        public Builder setPlaybackInfo(String playbackInfo) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            // The encoded value is stored before decoding, so a failed decode leaves extraToken
            // changed while the exception is thrown.
            this.extraToken = playbackInfo;
            this.usesPlaybackInfo = false;
            try {
                this.playbackInfo = VdoUtils.decodeVideoId(playbackInfo);
            } catch (UnsupportedEncodingException | JSONException e) {
                VdoUtils.logError("VdoInitParams", Log.getStackTraceString(e));
                throw new IllegalArgumentException("Invalid playback info");
            }
            return this;
        }

        /**
         * Sets the user ID.
         *
         * @param userId user ID
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setUserId(String userId) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.userId = userId;
            return this;
        }

        /**
         *
         * @param sessionId session id
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setSessionId(String sessionId) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.sessionId = sessionId;
            return this;
        }

        /**
         * Set minimum bitrate for adaptive selection
         * @param minBitrate minimum bitrate
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setMinBitrate(int minBitrate) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.minBitrate = minBitrate;
            return this;
        }

        /**
         * Sets the video OTP.
         *
         * @param otp one-time password
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setOtpRaw(String otp) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            this.otp = otp;
            this.videoId = otp;
            this.usesPlaybackInfo = false;
            return this;
        }

        /**
         *
         * @param encoded _raw encoded param
         * @return {@link VdoInitParams.Builder}
         */
        public Builder setEncodedPlayback(String encoded){
            if (this.guard != null) {
                this.guard.logCaller();
            }
            // On failure no field changes and no error is reported.
            try {
                this.extraToken = VdoUtils.encodeVideoId(encoded);
                this.usesPlaybackInfo = false;
            } catch (Exception e){
                //ignore
            }
            return this;
        }

        /**
         * Sets the preferred language codes for audio track selection.
         * The first value in the array is most preferred.
         *
         * @param preferredLanguages list of language codes
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setPreferredLanguages(String[] preferredLanguages) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            // Null becomes an empty array, so preferredLanguages is never null when set through
            // this method.
            this.preferredLanguages = preferredLanguages != null ? preferredLanguages : new String[0];
            return this;
        }

        /**
         * Set headers
         *
         * @param headers key-value pairs to be sent as headers; ignored if null
         * @return {@link VdoInitParams.Builder} for chaining
         */
        public Builder setHeaders(HashMap headers) {
            if (this.guard != null) {
                this.guard.logCaller();
            }
            // Passing null keeps the previous map rather than clearing it.
            if (headers != null) {
                this.headers = headers;
            }
            return this;
        }
    }

    public final String videoId;
    public final String otp;
    public final String extraToken;
    public final String playbackInfo;
    public final boolean usePlaybackInfo;
    public final String sessionId;
    public final long clipStart;
    public final long clipEnd;
    public final boolean autoPlay;
    public final boolean loopPlayback;
    public final boolean allowSeek;
    public final boolean playInBackground;
    public final int maxResolution;
    public final boolean isMuted;
    public final String externalTag;
    public final VdoMediaMetadata mediaMetadata;
    public final boolean isOffline;
    public final int bitrateLimit;
    public final int minBitrate;

    public final boolean useCache;

    public final boolean keepScreenOn;


    public final String[] preferredLanguages;

    public HashMap headers;

    public final String userId;
    public final String otpToken;
    public final String licenseKey;

    /**
     * Validates clipping before any field is assigned, so invalid data never yields an instance.
     */
    public VdoInitParams(String otp, String extraToken,String sessionId,boolean usePlaybackInfo,String playbackInfo, long clipStart, long clipEnd, int minBitrate, boolean clipEnabled,
                          int bitrateLimit, boolean useCache, boolean allowSeek, boolean loopPlayback, int maxResolution,
                          String[] preferredLanguages, boolean playInBackground,
                          boolean keepScreenOn, boolean enableDrm, String externalTag, HashMap headers,
                          VdoMediaMetadata mediaMetadata,boolean isOffline,String userId, String otpToken, String licenseKey) {
        // Valid ranges need 0 <= start < end; for example 0 to 5000 passes, while 5000 to 5000 or
        // start -1 throws.
        if (clipStart < 0 || clipEnd <= 0 || clipStart >= clipEnd) {
            throw new IllegalArgumentException("Invalid clipping data");
        }
        this.otp = otp;
        // videoId is always set from otp, so the two fields hold the same value in every instance
        // built here.
        this.videoId = otp;
        this.extraToken = extraToken;
        this.playbackInfo = playbackInfo;
        this.usePlaybackInfo = usePlaybackInfo;
        this.sessionId = sessionId;
        this.clipStart = clipStart;
        this.clipEnd = clipEnd;
        this.autoPlay = clipEnabled;
        this.bitrateLimit = bitrateLimit;
        this.minBitrate = minBitrate;
        this.useCache = useCache;
        this.allowSeek = allowSeek;
        this.loopPlayback = loopPlayback;
        this.maxResolution = maxResolution;
        this.preferredLanguages = preferredLanguages;
        this.playInBackground = playInBackground;
        this.keepScreenOn = keepScreenOn;
        this.isMuted = enableDrm;
        this.externalTag = externalTag;
        this.headers = headers;
        this.mediaMetadata = mediaMetadata;
        this.isOffline = isOffline;
        this.userId = userId;
        this.otpToken = otpToken;
        this.licenseKey = licenseKey;
    }

    /**
     * @return a builder for modifying this VdoInitParams
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VdoInitParams other = (VdoInitParams) o;
        // headers is dereferenced directly, so a null headers map on this side throws instead of
        // returning false.
        return usePlaybackInfo == other.usePlaybackInfo &&
                VdoUtils.objectsEqual(otp, other.otp) &&
                VdoUtils.objectsEqual(videoId, other.videoId) &&
                VdoUtils.objectsEqual(extraToken, other.extraToken) &&
                VdoUtils.objectsEqual(playbackInfo, other.playbackInfo) &&
                VdoUtils.objectsEqual(sessionId, other.sessionId) &&
                clipStart == other.clipStart &&
                clipEnd == other.clipEnd &&
                autoPlay == other.autoPlay &&
                bitrateLimit == other.bitrateLimit &&
                minBitrate == other.minBitrate &&
                useCache == other.useCache &&
                allowSeek == other.allowSeek &&
                loopPlayback == other.loopPlayback &&
                maxResolution == other.maxResolution &&
                Arrays.equals(preferredLanguages, other.preferredLanguages) &&
                playInBackground == other.playInBackground &&
                keepScreenOn == other.keepScreenOn &&
                isMuted == other.isMuted &&
                headers.equals(other.headers) &&
                VdoUtils.objectsEqual(externalTag, other.externalTag) &&
                VdoUtils.objectsEqual(mediaMetadata, other.mediaMetadata) &&
                isOffline == other.isOffline &&
                VdoUtils.objectsEqual(userId, other.userId) &&
                VdoUtils.objectsEqual(otpToken, other.otpToken) &&
                VdoUtils.objectsEqual(licenseKey, other.licenseKey);
    }

    @Override
    public int hashCode() {
        int hashCode;
        // Covers the same fields as equals except mediaMetadata; the array is hashed by content
        // separately because Objects.hash would hash its identity.
        hashCode = Objects.hash(otp,videoId,extraToken,sessionId,usePlaybackInfo,playbackInfo,
                clipStart,clipEnd,minBitrate,autoPlay, bitrateLimit,
                useCache,allowSeek,loopPlayback,
                maxResolution, playInBackground,keepScreenOn, isMuted, headers, externalTag,
                isOffline,userId,otpToken,licenseKey);
        hashCode = 31 * hashCode + Arrays.hashCode(preferredLanguages);
        return hashCode;
    }

    public static VdoInitParams withDefaults(String otp, String playbackInfo) {
        // The second argument becomes extraToken; clipping covers the whole range and minBitrate
        // is 0 rather than the builder default.
        return new VdoInitParams(otp, playbackInfo, null, false, null, 0, Integer.MAX_VALUE,
                0, true, -1, true,
                false, false, Integer.MAX_VALUE, new String[0], false, true,
                false,  null, new HashMap(), null,
                false,null, null, null);
    }

    /**
     * Creates {@link VdoInitParams} instance from a token.
     *
     * @param token       JWT token
     * @param videoId value to be encoded into the playback parameters
     * @return VdoInitParams instance with specified token
     *
     * @throws IllegalArgumentException if {@code token} or {@code videoId} is not in required format
     */
    public static VdoInitParams fromToken(
            String token,
            String videoId
    ) {
        try {
            // A non-JWT token throws inside the try, so the caller sees the videoId message for
            // either failure.
            if (!VdoUtils.isJwt(token)) {
                throw new IllegalArgumentException("token is not in required format");
            }
            videoId = VdoUtils.encodeVideoId(videoId);
        } catch (Exception e) {
            throw new IllegalArgumentException("videoId is not in required format");
        }

        return new VdoInitParams(
                token, videoId, null, false,
                null, 0, Integer.MAX_VALUE, Integer.MIN_VALUE, true,
                -1, true, false, false,
                Integer.MAX_VALUE, new String[0], false, true,
                false,  null, new HashMap(), null,
                false,  null, null, null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in the Parcel constructor must match this write order exactly, field for
        // field.
        dest.writeString(otp);
        dest.writeString(videoId);
        dest.writeString(extraToken);
        dest.writeString(sessionId);
        dest.writeInt(usePlaybackInfo ? 1 : 0);
        dest.writeString(playbackInfo);
        dest.writeLong(clipStart);
        dest.writeLong(clipEnd);
        dest.writeInt(autoPlay ? 1 : 0);
        dest.writeInt(bitrateLimit);
        dest.writeInt(minBitrate);
        dest.writeInt(useCache ? 1 : 0);
        dest.writeInt(allowSeek ? 1 : 0);
        dest.writeInt(loopPlayback ? 1: 0);
        dest.writeInt(maxResolution);
        dest.writeStringArray(preferredLanguages);
        dest.writeInt(playInBackground ? 1 : 0);
        dest.writeInt(keepScreenOn ? 1 : 0);
        dest.writeInt(isMuted ? 1 : 0);
        dest.writeString(externalTag);
        dest.writeSerializable(headers);
        dest.writeParcelable(mediaMetadata,flags);
        dest.writeInt(isOffline ? 1:0);
        dest.writeString(userId);
        dest.writeString(otpToken);
        dest.writeString(licenseKey);
    }

    /**
     * Reads fields in the write order and skips the clipping check, so parcelled data is accepted
     * as written.
     */
    public VdoInitParams(Parcel p) {
        otp = p.readString();
        videoId = p.readString();
        extraToken = p.readString();
        sessionId = p.readString();
        usePlaybackInfo = p.readInt() != 0;
        playbackInfo = p.readString();
        clipStart = p.readLong();
        clipEnd = p.readLong();
        autoPlay = p.readInt() != 0;
        bitrateLimit = p.readInt();
        minBitrate = p.readInt();
        useCache = p.readInt() != 0;
        allowSeek = p.readInt() != 0;
        loopPlayback = p.readInt() != 0 ;
        maxResolution = p.readInt();
        String[] pl = p.createStringArray();
        // A null array read back becomes empty, keeping preferredLanguages non-null.
        preferredLanguages = pl != null ? pl : new String[0];
        playInBackground = p.readInt() != 0;
        keepScreenOn = p.readInt() != 0;
        isMuted = p.readInt() != 0;
        externalTag = p.readString();
        headers = (HashMap) p.readSerializable();
        mediaMetadata = p.readParcelable(VdoMediaMetadata.class.getClassLoader());
        isOffline = p.readInt() != 0;
        userId = p.readString();
        otpToken = p.readString();
        licenseKey = p.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VdoInitParams> CREATOR = new Creator<VdoInitParams>() {
        @Override
        public VdoInitParams createFromParcel(Parcel p) {
            return new VdoInitParams(p);
        }

        @Override
        public VdoInitParams[] newArray(int size) {
            return new VdoInitParams[size];
        }
    };
}
