/*
 * Settings for a drop-down field: the list of selectable items, a default value kept as text, and
 * a flag for checking values against the items, which is off by default.
 */
package kd.ssc.task.business.workbill.fieldcfg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.ComboItem;

/**
 * 组合字段配置
 *
 *
 */
public class ComboFieldCfg extends FieldApCfg {

    /**
     * 选项
     */
    protected List<ComboItem> items = new ArrayList<ComboItem>();

    /**
     * 默认值
     */
    private String defValue;

    // 选项值校验
    private boolean comboValueCheck=false;

    public List<ComboItem> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list itself, so later addItems calls modify that list.
     */
    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    /**
     * @return the comboValueCheck
     */
    public boolean isComboValueCheck() {
        return comboValueCheck;
    }

    /**
     * @param comboValueCheck the comboValueCheck to set
     */
    public void setComboValueCheck(boolean comboValueCheck) {
        this.comboValueCheck = comboValueCheck;
    }

    /**
     * Appends to whichever list is currently held; after setItems(null) this throws
     * NullPointerException.
     */
    public void addItems(ComboItem comboItem) {
        items.add(comboItem);
    }
}
