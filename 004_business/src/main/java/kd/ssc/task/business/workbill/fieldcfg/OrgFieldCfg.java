package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 组织字段配置
 *
 *
 */
public class OrgFieldCfg extends BasedataFieldCfg {

    /**
     * Null until set. Stored as a single string, with any list format left to the reader.
     */
    private String orgFuncs;
    // F7 展示样式
    private int f7Style;

    /**
     * @return the orgFuncs
     */
    public String getOrgFuncs() {
        return orgFuncs;
    }

    /**
     * @param orgFuncs the orgFuncs to set
     */
    public void setOrgFuncs(String orgFuncs) {
        this.orgFuncs = orgFuncs;
    }

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }
}
