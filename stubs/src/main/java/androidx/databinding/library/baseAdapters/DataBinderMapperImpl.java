// Stand-in for the data binding runtime (androidx.databinding), which no registry here serves:
// the base adapters' mapper, which registers no layouts.
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
