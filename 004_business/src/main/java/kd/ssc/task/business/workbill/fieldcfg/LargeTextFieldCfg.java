/*
 * Large text field settings whose overridden accessors keep a separate maximum length, defaulting
 * to 255.
 */
package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 超长文本字段配置
 *
 */
public class LargeTextFieldCfg extends TextFieldCfg {

    /**
     * 字段长度
     */
    private int maxLength = 255;

    @Override
    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

}
