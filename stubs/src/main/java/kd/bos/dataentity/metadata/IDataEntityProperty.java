/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    int getOrdinal();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    boolean isDbIgnore();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
