package com.ralronia.aegis.core.network;

/**
 * Widevine security level a DRM session runs at; NOT_SET when none could be used.
 */
public enum SecurityLevel {
    NOT_SET,
    /**
     * The constant names double as their text through name() and valueOf(), so renaming one
     * changes that text.
     */
    L1,
    L3
}
