/*
 * Bill number text field settings whose overridden accessors keep their own maximum length,
 * defaulting to 30.
 */
package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 单据编号字段配置
 *
 */
public class BillNoFieldCfg extends TextFieldCfg {

    private int maxLength = 30;

    @Override
    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
