/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IEntryOperate {
    int createNewEntryRow(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
