/*
 * Holds one failed load as read-only fields: a name, a numeric code, the url, the response body
 * and a muted flag. Both constructors replace a null url or response with "NA", and the shorter
 * constructor sets muted to false. toJson and toString render the same data for reporting.
 */
package com.ralronia.aegis.core.playback;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadError {
    public final String name;
    public final int errorCode;
    public final String url;
    public final String response;
    public final boolean muted;

    public LoadError(String name, int errorCode, String url, String response) {
        this.name = name;
        this.errorCode = errorCode;
        this.url = (url != null)? url: "NA";
        this.response = (response != null)? response: "NA";
        this.muted = false;
    }

    public LoadError(String name, int errorCode, String url, String response, boolean muted) {
        this.name = name;
        this.errorCode = errorCode;
        this.url = (url != null)? url: "NA";
        this.response = (response != null)? response: "NA";
        this.muted = muted;
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("name", this.name);
            json.put("errorCode", this.errorCode);
            json.put("url", this.url);
            // The response is published under the key desc. If building the JSON fails, the caller
            // gets an empty object rather than an exception.
            json.put("desc", this.response);
            json.put("isMuted", this.muted);
            return json;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return "name = " + this.name + ", statusCode = " + this.errorCode + ", url = " + this.url + ", response = "
                + this.response;
    }
}
