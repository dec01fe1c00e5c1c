/*
 * Pairs an otp value with playback info. toString renders both as a JSON-like object string, and
 * equality and hashing use both fields.
 */
package com.ralronia.aegis.core.constants

internal class TrackingInfo {
    val otp: String
    val playbackInfo: String

    constructor(token: String, playbackInfo: String) {
        // The constructor parameter is named token, but it is stored and printed as otp.
        this.otp = token
        this.playbackInfo = playbackInfo
    }

    override fun toString(): String {
        return "{\"otp\":\"" + otp + "\"," +
                "\"playbackInfo\":\"" + playbackInfo + "\"}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackingInfo) return false
        if (otp != other.otp) return false
        return if (playbackInfo != other.playbackInfo) false else true
    }

    override fun hashCode(): Int {
        var result = otp.hashCode()
        result = 31 * result + playbackInfo.hashCode()
        return result
    }
}
