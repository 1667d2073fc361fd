/*
 * Multi-line text field settings whose overridden accessors keep a separate maximum length of 250,
 * unlike LargeTextFieldCfg's 255.
 */
package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 多行文本字段配置
 *
 */
public class TextAreaFieldCfg extends TextFieldCfg {

    /**
     * 字段长度
     */
    private int maxLength = 250;

    @Override
    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
