/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

import kd.bos.form.control.Control;

/** One column of a list: the field it shows, whether it links, and its visibility flags. */
public class ListColumn extends Control implements IListColumn {
    private String listFieldKey;
    private String fieldName;
    private String entityName;
    private boolean hyperlink;
    private int visible = 1;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
        this.fieldName = listFieldKey;
        setKey(listFieldKey);
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
        stubhost.Effects.record("control", "key", listFieldKey, "columnVisible", visible);
    }
}
