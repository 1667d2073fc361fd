/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private String fieldType;
    private String entityId;
    private boolean hide;
    private LocaleString width;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return fieldKey + ":" + fieldType + (hide ? " (hidden)" : "");
    }
}
