/*
 * Wraps one string value, fixed at construction.
 */
package com.ralronia.aegis.core.params;

public class Token {
    public final String value;

    public Token(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
