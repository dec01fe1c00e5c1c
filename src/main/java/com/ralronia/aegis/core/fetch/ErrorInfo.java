/*
 * Immutable record pairing a numeric error code with a key and a description; getDescription
 * supplies the text that ErrorMessages returns.
 */
package com.ralronia.aegis.core.fetch;

public class ErrorInfo {
    public final int code;
    public final String key;
    public final String description;

    public ErrorInfo(int code, String key, String description) {
        this.code = code;
        this.key = key;
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }
}
