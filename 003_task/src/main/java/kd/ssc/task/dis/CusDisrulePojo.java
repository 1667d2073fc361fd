/*
 * Carries one custom distribution rule in memory: its id, number, priority, shared service center,
 * task type, bill-type filter rows and org-range/user-group rows. The static builders turn loaded
 * rule records into a list of these objects, reading the same entry fields as CusDisRule. They can
 * also limit the group rows to a given set of group ids.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class CusDisrulePojo {
    private Long id;
    private String number = "";
    /**
     * -1 marks an unset value. A default sscId or taskTypeId can only equal a task value that is
     * itself -1.
     */
    private int priority = -1;
    private long sscId = -1;
    private long taskTypeId = -1;
    /**
     * Both lists start empty, so a rule built without the setters has no bill-type rows and fails
     * billTypeCusFilterMatch.
     */
    private List<BillTypeCusFilterPojo> billTypeCusFilterPojo = new ArrayList<BillTypeCusFilterPojo>();
    private List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = new ArrayList<OrgSetUserGroupPojo>();

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getSscId() {
        return sscId;
    }

    public void setSscId(long sscId) {
        this.sscId = sscId;
    }

    public long getTaskTypeId() {
        return taskTypeId;
    }

    public void setTaskTypeId(long billTypeId) {
        this.taskTypeId = billTypeId;
    }

    public List<BillTypeCusFilterPojo> getBillTypeCusFilterList() {
        return billTypeCusFilterPojo;
    }

    public void setBillTypeCusFilterList(List<BillTypeCusFilterPojo> billTypeCusFilterList) {
        this.billTypeCusFilterPojo = billTypeCusFilterList;
    }

    public List<OrgSetUserGroupPojo> getOrgSetUserGroupPojoList() {
        return orgSetUserGroupPojoList;
    }

    public void setOrgSetUserGroupPojoList(List<OrgSetUserGroupPojo> orgSetUserGroupPojoList) {
        this.orgSetUserGroupPojoList = orgSetUserGroupPojoList;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Keeps every group row. The true flag makes the group-id list irrelevant, which is why an
     * empty list is passed.
     */
    public static ArrayList<CusDisrulePojo> buildDisRulePOJOListExcludeGroups(DynamicObject[] taskDisRules) {
        return buildDisRulePOJOList(taskDisRules, new ArrayList<>(), true);
    }

    /**
     * Keeps only the group rows whose user group id is in groupIDs. groupIDs must be non-null if
     * any rule has group rows.
     */
    public static ArrayList<CusDisrulePojo> buildDisRulePOJOListIncludeGroups(DynamicObject[] taskDisRules, List<Long> groupIDs) {
        return buildDisRulePOJOList(taskDisRules, groupIDs, false);
    }

    /**
     * The output keeps the input order. Rules are never dropped, only group rows, so a rule can
     * end up with an empty group list.
     */
    private static ArrayList<CusDisrulePojo> buildDisRulePOJOList(DynamicObject[] taskDisRules, List<Long> groupIDs, boolean excludeGroup) {
        ArrayList<CusDisrulePojo> cusDisRulePOJOs = new ArrayList<>();
        for (DynamicObject disRule : taskDisRules) {
            CusDisrulePojo cusDisrulePojo = new CusDisrulePojo();
            cusDisrulePojo.setId(disRule.getLong("id"));
            cusDisrulePojo.setNumber(disRule.getString("number"));
            cusDisrulePojo.setPriority(disRule.getInt("priority"));
            cusDisrulePojo.setSscId(disRule.getLong("ssccenter.id"));
            cusDisrulePojo.setTaskTypeId(disRule.getLong("tasktype.id"));

            DynamicObjectCollection entryBillTypeColl = disRule.getDynamicObjectCollection("entryentity");

            List<BillTypeCusFilterPojo> billTypeCusFilterList = new ArrayList<>();
            for (DynamicObject entryBillType : entryBillTypeColl) {
                BillTypeCusFilterPojo billTypeCusFilterPojo = new BillTypeCusFilterPojo();
                billTypeCusFilterPojo.setBillType(entryBillType.getLong("billtype.id"));
                billTypeCusFilterPojo.setFilterrulejson(entryBillType.getString("filterrulejson_tag"));
                billTypeCusFilterPojo.setApplycreditleveljoson(entryBillType.getString("applycreditleveljoson_tag"));
                billTypeCusFilterPojo.setBillSys(entryBillType.getString("billtype.externalerp.number"));
                billTypeCusFilterList.add(billTypeCusFilterPojo);
            }
            cusDisrulePojo.setBillTypeCusFilterList(billTypeCusFilterList);

            List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = new ArrayList<>();
            DynamicObjectCollection entryGroupOrgColl = disRule.getDynamicObjectCollection("entryentity1");
            for (DynamicObject entryGroupOrg : entryGroupOrgColl) {
                long curGroupID = entryGroupOrg.getLong("usergroup.id");
                // A true value keeps the row. Example: with groupIDs [5] and rows for groups 5 and
                // 7, excludeGroup false keeps 5 and drops 7, while excludeGroup true keeps both.
                boolean acturalExcludeGroup = excludeGroup || groupIDs.contains(curGroupID);
                if (acturalExcludeGroup) {
                    OrgSetUserGroupPojo orgSetUserGroupPojo = new OrgSetUserGroupPojo();
                    orgSetUserGroupPojo.setGroup(curGroupID);
                    orgSetUserGroupPojo.setEnable(entryGroupOrg.getBoolean("usergroup.enable"));

                    Set<Long> orgIDSet = new HashSet<>();
                    // Same org-id collection as CusDisRule.buildOrgIDSet, so duplicates collapse
                    // and an empty range gives an empty set.
                    for (DynamicObject dyobj : entryGroupOrg.getDynamicObjectCollection("orgrange")) {
                        orgIDSet.add(dyobj.getLong("FBasedataId_id"));
                    }
                    orgSetUserGroupPojo.setOrgSet(orgIDSet);
                    orgSetUserGroupPojoList.add(orgSetUserGroupPojo);
                }
            }

            cusDisrulePojo.setOrgSetUserGroupPojoList(orgSetUserGroupPojoList);
            cusDisRulePOJOs.add(cusDisrulePojo);
        }
        return cusDisRulePOJOs;
    }
}
