/*
 * Multi-select drop-down settings that reuse the combo items and default, adding a selected-item
 * style string that defaults to text.
 */
package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 多选组合字段配置
 *
 *
 */
public class MulComboFieldCfg extends ComboFieldCfg {
    /**
     * 选中项样式
     */
    private String selectedItemStyle = "text";

    public String getSelectedItemStyle() {
        return selectedItemStyle;
    }

    public void setSelectedItemStyle(String selectedItemStyle) {
        this.selectedItemStyle = selectedItemStyle;
    }
}
