/*
 * Callback that reports a chosen index and label along with the full label list, or reports a
 * dismissal.
 */
package com.ralronia.aegis.core.controls;

import java.util.List;

public interface ResultListener {
    void onResult(int index, String label, List labels);

    void onDismiss();
}
