/*
 * Person field settings, also inherited by the creator and modifier configurations, adding an
 * f7Style int that starts at 0.
 */
package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 人员字段配置
 *
 */
public class UserFieldCfg extends BasedataFieldCfg {

    // F7 展示样式
    private int f7Style;

    public int getF7Style() {
        return f7Style;
    }


    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }
}
