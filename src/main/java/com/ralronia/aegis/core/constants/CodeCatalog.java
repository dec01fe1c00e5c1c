/*
 * Holds a fixed list of eight integer codes, read either from the static codes field or through
 * getCodes on the one shared instance.
 */
package com.ralronia.aegis.core.constants;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CodeCatalog {

    public static final CodeCatalog instance = new CodeCatalog();

    private CodeCatalog() {}

    public static final List codes = CollectionsKt.listOf(
            1304,
            1318,
            5120,
            5114,
            6120,
            5124,
            5130,
            5110
    );

    public final List getCodes() {
        return codes;
    }
}
