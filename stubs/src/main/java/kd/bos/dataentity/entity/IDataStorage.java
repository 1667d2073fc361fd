/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** What DynamicObject.getDataStorage() answers: the values as stored, without defaults. */
public interface IDataStorage {
    Object getLocalValue(IDataEntityProperty property);

    void setLocalValue(IDataEntityProperty property, Object value);
}
