/*
 * Holds the account, video, playback token and license token strings passed together for
 * authorization; only the two tokens have getters.
 */
package com.ralronia.aegis.core.params;

public class AuthParams {
    public String accountId;
    public String videoId;
    public String playbackToken;
    public String licenseToken;

    public AuthParams(String accountId, String videoId, String playbackToken, String licenseToken) {
        this.accountId = accountId;
        this.videoId = videoId;
        this.playbackToken = playbackToken;
        this.licenseToken = licenseToken;
    }

    public String getLicenseToken() {
        return licenseToken;
    }

    public String getPlaybackToken() {
        return playbackToken;
    }
}
