/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

/** One analysis column: key, caption and a QingFieldType number. */
public class Field {
    private String key;
    private LocaleString name;
    private int fieldType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
}
