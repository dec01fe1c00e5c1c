/*
 * Builds the analytics endpoint URLs; the update URL appends "update/" to a fixed base that
 * already ends in a slash.
 */
package com.ralronia.aegis.core.session;

public abstract class AnalyticsUrls {

    public static String getBaseUrl() {
        String base = "https://analytics.example/api/v2/";
        return base;
    }

    public static String getUpdateUrl() {
        return getBaseUrl() + "update/";
    }

}
