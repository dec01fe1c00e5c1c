/*
 * Bundles a video id with its tracking info and problem report. toString nests those two objects'
 * own JSON-like strings, unquoted, inside one object.
 */
package com.ralronia.aegis.core.constants

internal class VideoReport {
    val videoId: String
    val trackingInfo: TrackingInfo
    val report: ProblemReport

    constructor(videoID: String, trackingInfo: TrackingInfo, report: ProblemReport) {
        this.videoId = videoID
        this.trackingInfo = trackingInfo
        this.report = report
    }

    override fun toString(): String {
        // The key is written as videoID, not videoId.
        return "{\"videoID\":\"" + videoId + "\"," +
                "\"trackingInfo\":" + trackingInfo + "," +
                "\"report\":" + report + "}"
    }
}
