package com.ralronia.aegis.core.integrity;

import java.io.Serializable;

/**
 * Object for holding the result of Play Integrity request
 */
public final class IntegrityResult implements Serializable {
    public final String token;
    public final String requestHash;
    public final boolean success;
    public final int errorCode;
    public final String errorMessage;

    public IntegrityResult(String token, String requestHash, boolean success, int errorCode, String errorMessage) {
        this.token = token;
        this.requestHash = requestHash;
        this.success = success;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Get the integrity token
     * @return Integrity token, or null if token could not be obtained
     */
    public String getToken() {
        return this.token;
    }

    /**
     * isValid() checks if the result is valid
     * @return true if both request hash and token are non-empty, false otherwise
     */
    public boolean isValid() {
        // Both hash and token must be non-null and non-empty; the success flag is not consulted.
        return requestHash != null && !requestHash.isEmpty() && getToken() != null && !getToken().isEmpty();
    }

    /**
     * @return the stored flag when a request hash is set, false otherwise
     */
    public boolean isSuccess() {
        // A stored true flag counts only when a request hash is present; an empty hash gives
        // false.
        return (requestHash != null && !requestHash.isEmpty() && success);
    }

    /**
     * toString() returns the integrity token as a string, or "null" if absent
     */
    @Override
    public String toString() {
        // The result's toString exposes the raw token, so logging the object logs the token.
        return token != null ? token : "null";
    }
}
