// Stand-in for the data binding runtime (androidx.databinding), which no registry here serves:
// only the type that the SDK's DataBinderMapperImpl extends.
package androidx.databinding;

import java.util.Collections;
import java.util.List;

/**
 * Unlike the library class, this declares none of the abstract binding lookup methods.
 */
public abstract class DataBinderMapper {
    /** The mappers of the modules that this one depends on. */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
