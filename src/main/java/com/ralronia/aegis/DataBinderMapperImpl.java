/*
 * A data-binding mapper for this module that maps no layouts itself and hands every lookup to the
 * library's base adapters mapper.
 */
package com.ralronia.aegis;

import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registers no layouts of its own; binding lookups are delegated to the mappers returned by
 * collectDependencies().
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * This array is empty, so no layout id resolves to a binding in this mapper.
     */
    public static final SparseIntArray layoutIds = new SparseIntArray(0);

    public abstract static class BrLookup {
        public static final SparseArray brKeys = new SparseArray(1);

        static {
            // Id 0 maps to "_all", the only binding-resource key this mapper holds.
            brKeys.put(0, "_all");
        }
    }

    public abstract static class LayoutIdLookup {
        public static final HashMap layoutIdKeys = new HashMap(0);
    }

    @Override
    public List collectDependencies() {
        ArrayList arrayList = new ArrayList(1);
        // A new instance is built on each call, and the list holds exactly this one dependency.
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }
}
