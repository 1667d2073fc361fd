/*
 * Adds to the shared field settings a maximum text length, which is 50 until it is set.
 */
package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 文本字段配置
 *
 */
public class TextFieldCfg extends FieldApCfg {

    /**
     * 字段长度
     */
    private int maxLength = 50;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
