/*
 * Checked exception for download failures that carries a numeric code, a sub-code and a message;
 * its own message joins all three as "[code, sub, message]" and keeps the cause.
 */
package com.ralronia.aegis.core.download2;

public class DownloadException extends Exception {
    public final int errorCode;
    public final int errorSubCode;
    public final String errorMessage;

    public DownloadException(int errorCode, int errorSubCode, String errorMessage, Throwable cause) {
        super("[" + errorCode + ", " + errorSubCode + ", " + errorMessage + "]", cause);
        this.errorCode = errorCode;
        this.errorSubCode = errorSubCode;
        this.errorMessage = errorMessage;
    }

}
