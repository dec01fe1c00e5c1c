/*
 * Tracks a load indicator as a label plus pending, buffering and dismissed flags, all public and
 * starting false with a null label; isActive folds them into one answer.
 */
package com.ralronia.aegis.core.playback;

public class LoadState {

    public String label;
    public boolean pending;
    public boolean buffering;
    public boolean dismissed;

    public LoadState() {}

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    public boolean isActive() {
        // Dismissal overrides both other flags, so buffering true with dismissed true yields
        // false.
        return (pending || buffering) && !dismissed;
    }

    public boolean isInactive() {
        return !isActive();
    }

    public boolean isBuffering() {
        return this.buffering;
    }
}
