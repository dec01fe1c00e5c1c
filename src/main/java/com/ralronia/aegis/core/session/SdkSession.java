package com.ralronia.aegis.core.session;

/**
 * The SDK's session in this process: one random id, sent with analytics sessions and crash logs.
 */
public final class SdkSession {

    public static SdkSession instance;

    /**
     * Made once with the single instance, so the id stays the same for the life of the process.
     */
    public final String sessionId = SessionUtils.randomHexId();

    public static synchronized SdkSession getInstance() {
        if (instance == null) {
            instance = new SdkSession();
        }
        return instance;
    }

    public String getSessionId() {
        return sessionId;
    }
}
