/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {
    Object getValue(String key);

    Object getValue(String key, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow);

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    void createNewData();

    void createNewData(DynamicObject dataEntity);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    String getChangeDesc();

    void updateCache();

    void updateEntryCache(DynamicObjectCollection entry);

    void moveEntryRowDown(String entryKey, int row);
}
