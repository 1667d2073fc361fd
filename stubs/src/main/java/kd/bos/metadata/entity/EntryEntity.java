/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class EntryEntity extends AbstractElement {
    private String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
