package com.ralronia.aegis.core.download2;

/**
 * An offline licence as LicenseDownloader fetched it: the key set id to store with the download,
 * the licence server's annotation code and security level ("L1" or "L3"), and the remaining
 * licence and playback durations in seconds.
 */
public final class LicenseResult {

    /**
     * The array is stored as given and returned as is, so changes by a caller show up here.
     */
    private final byte[] keySetId;
    private final String annotationCode;
    private final String securityLevel;
    private final long licenseDurationSec;
    private final long playbackDurationSec;

    /**
     * No argument is checked; nulls are kept as given.
     */
    public LicenseResult(byte[] keySetId, String annotationCode, String securityLevel,
                         long licenseDurationSec, long playbackDurationSec) {
        this.keySetId = keySetId;
        this.annotationCode = annotationCode;
        this.securityLevel = securityLevel;
        this.licenseDurationSec = licenseDurationSec;
        this.playbackDurationSec = playbackDurationSec;
    }

    public byte[] keySetId() {
        return keySetId;
    }

    public String annotationCode() {
        return annotationCode;
    }

    public String securityLevel() {
        return securityLevel;
    }
}
