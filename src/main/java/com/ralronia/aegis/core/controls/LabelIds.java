package com.ralronia.aegis.core.controls;

import com.ralronia.aegis.R;

public interface LabelIds {
    LabelIdTable instance = LabelIdTable.instance;

    final class LabelIdTable {
        private LabelIdTable() {}

        public static final LabelIdTable instance =
                new LabelIdTable();

        /**
         * Looked up by position, so reordering changes which label an index gives.
         */
        public static final Integer[] labelResIds = {
                R.string.M,
                R.string.N,
                R.string.P,
                R.string.K,
                R.string.L,
                R.string.O,
        };

        public final Integer[] getLabelResIds() {
            return labelResIds;
        }
    }
}
