/*
 * Settings for a checkbox field: a display style code starting at 0, and a default checked state
 * that is false because it has no initializer.
 */
package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 复选框字段配置
 *
 *
 */
public class CheckBoxFieldCfg extends FieldApCfg{
    /**
     * 显示样式
     */
    private int showStyle = 0;
    /**
     * 默认值
     */
    private boolean defValue;
    public int getShowStyle() {
        return showStyle;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    public boolean isDefValue() {
        return defValue;
    }

    public void setDefValue(boolean defValue) {
        this.defValue = defValue;
    }
}
