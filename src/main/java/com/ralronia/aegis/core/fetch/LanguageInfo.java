/*
 * Plain holder for one language's code, label, locale, priority and display name, readable through
 * the getters or directly through the public fields.
 */
package com.ralronia.aegis.core.fetch;

public class LanguageInfo {

    public String code;

    public String label;

    public String locale;
    
    public int priority;
    
    public String displayName;

    public int getPriority() {
        return priority;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Leaves every field at its default, null strings and priority 0, so values must then be set
     * through the public fields.
     */
    public LanguageInfo() {

    }

    public String getCode() {
        return code;
    }

    public String getLocale() {
        return locale;
    }

    public String getLabel() {
        return label;
    }

    public LanguageInfo(String code, String label, String locale, int priority, String displayName) {
        this.code = code;
        this.label = label;
        this.locale = locale;
        this.priority = priority;
        this.displayName = displayName;
    }
}
