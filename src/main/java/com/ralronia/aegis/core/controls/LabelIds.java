/*
 * Lists six label string resource ids in a fixed order on one shared table, reachable through
 * LabelIds.instance or LabelIdTable.instance. getLabelResIds hands out the array itself, so a
 * write to it is seen by every caller.
 */
package com.ralronia.aegis.core.controls;

import com.ralronia.aegis.R;

public interface LabelIds {
    LabelIdTable instance = LabelIdTable.instance;

    final class LabelIdTable {
        private LabelIdTable() {}

        public static final LabelIdTable instance =
                new LabelIdTable();

        public static final Integer[] labelResIds = {
                R.string.vdo_label_pixels,
                R.string.vdo_label_dimensions,
                R.string.vdo_label_kbps,
                R.string.vdo_label_mb,
                R.string.vdo_label_gb_per_hour,
                R.string.vdo_label_sd_hd,
        };

        public final Integer[] getLabelResIds() {
            return labelResIds;
        }
    }
}
