/*
 * Serializable bean for a transfer-to-human-agent request, holding a group name and a set of staff
 * ids. SmartCustomerServiceValidator builds it from JSON and rejects it when the id set is null or
 * empty.
 */
package kd.ssc.mircoservice.pojo;

import java.io.Serializable;
import java.util.Set;

/*******************************************************************************************
 * @apiNote : 客服转接人工服务Bean
 *******************************************************************************************/
public class SmartcsCustomerServiceVO implements Serializable {
    /**
     * The last serial version id of the class : 1245289048190142412.
     */
    private static final long serialVersionUID = 1245289048190142412L;

    public SmartcsCustomerServiceVO() {

    }

    /**
     * Stores the given set itself rather than a copy, so later changes to that set are visible
     * through getStaffIds.
     */
    public SmartcsCustomerServiceVO(final String groupName, final Set<Long> ids) {
        this.staffIds = ids;
        this.groupName = groupName;
    }

    /**
     * 内部员工id.
     */
    private Set<Long> staffIds;

    /**
     * 客服组名字
     */
    private String groupName;

    public Set<Long> getStaffIds() {
        return this.staffIds;
    }

    public void setStaffIds(final Set<Long> staffIds) {
        this.staffIds = staffIds;
    }
    public String getGroupName() {
        return this.groupName;
    }
    public void setGroupName(final String groupName) {
        this.groupName = groupName;
    }
}
