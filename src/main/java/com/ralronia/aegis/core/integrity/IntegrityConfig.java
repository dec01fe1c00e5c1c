package com.ralronia.aegis.core.integrity;

import android.content.Context;

/**
 * Configuration class for Play Integrity API
 */
public class IntegrityConfig {

    public final Context context;
    public final String endpoint;
    /**
     * Holds the cloud project number as a string; PlayIntegrityHelper parses it with
     * Long.parseLong, so non-digits throw there.
     */
    public final String apiKey;

    /**
     * Constructor for IntegrityConfig
     * @param context Android context
     * @param endpoint Request Hash to be used for integrity check. If it is a JWT, its payload part is used.
     * @param apiKey Google Cloud Project Number for cloud verification
     */
    public IntegrityConfig(Context context, String endpoint, String apiKey) {
        this.context = context;
        this.endpoint = endpoint;
        this.apiKey = apiKey;
    }

    /**
     * Get the Android context
     * @return Android context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Get the Play Integrity API key
     * @return Play Integrity API key
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Get the endpoint for Play Integrity
     * @return Request hash source
     */
    public String getEndpoint() {
        return endpoint;
    }
}
