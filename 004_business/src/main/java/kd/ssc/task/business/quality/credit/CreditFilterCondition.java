/*
 * Extends the platform's table filter condition with the credit application object string it
 * belongs to, so both travel together as one value.
 */
package kd.ssc.task.business.quality.credit;

import kd.bos.entity.filter.FilterCondition;

/**
 * 信用参数过滤条件：过滤表格的条件，另记下条件所属的信用应用对象，以便重新加载时还原。
 */
public class CreditFilterCondition extends FilterCondition {

    /**
     * 信用应用对象
     */
    private String appObj;

    public String getAppObj() {
        return appObj;
    }

    public void setAppObj(String appObj) {
        this.appObj = appObj;
    }
}
