/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/** Decides which properties a serializer writes. */
public interface IDataEntityBinder {
    default boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
        if (prop instanceof DynamicComplexProperty) {
            return option == null || option.isIncludeComplexProperty();
        }
        if (prop instanceof DynamicCollectionProperty) {
            return option == null || option.isIncludeCollectionProperty();
        }
        return true;
    }
}
