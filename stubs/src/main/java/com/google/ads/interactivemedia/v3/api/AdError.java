// Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3.api), which no registry serves:
// the error that a failed request carries.
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {
    /**
     * IMA also has a PLAY type and many more error codes; only these exist here.
     */
    public enum AdErrorType { LOAD }

    public enum AdErrorCode { INVALID_ARGUMENTS }

    private final AdErrorType errorType;
    private final AdErrorCode errorCode;

    public AdError(AdErrorType errorType, AdErrorCode errorCode, String message) {
        super(message);
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public AdErrorType getErrorType() {
        return errorType;
    }

    public AdErrorCode getErrorCode() {
        return errorCode;
    }
}
