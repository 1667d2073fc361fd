/*
 * Holds the custom distribution rules for shared-service tasks and picks a user group and a person
 * for one task. prepareData loads the enabled task_disrule records into cusDisRuleList. match then
 * walks that cache in priority order, filtering by shared service center, task type, bill-type
 * rows and organisation range, and asks WorkLoadService for a person in the matched group. The
 * result is left in matchPerson and matchGroup, which the caller reads through getMatchPerson and
 * getMatchGroup after each match call, because those getters clear the fields. RobortRepulseRule
 * and QulityJob can make a group be skipped or hand the task straight to a robot.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.service.distask.WorkLoadService;

public class CusDisRule {
    private static final Log log = LogFactory.getLog(CusDisRule.class);
    /**
     * Filled by buildCusDisruleList through prepareData, or replaced through setCusDisRuleList.
     * match reads only this list, so an empty list makes every match return 1.
     */
    private List<CusDisrulePojo> cusDisRuleList = new ArrayList<CusDisrulePojo>();//缓存自定义规则分录

    private static final String TASK_DISRULEMETA = "task_disrule";
    private ApplyCreditLevel applyCreditLevel = null;
    private BillCusFilter billCusFilter = null;
    private WorkLoadService workLoad = null;
    private RobortRepulseRule robortRepulseRule =null;
    private QulityJob qulityJob = null;
    /**
     * Result of the last match call, with -1 meaning no person or no group. Each getter clears its
     * field.
     */
    private long matchPerson = -1;
    private long matchGroup = -1;

    /**
     * Defaults to false, so logInfo writes nothing until setPrintLog(true) is called.
     */
    private boolean printLog;

    /**
     * Must run before match, or the cache is empty. Each call appends to cusDisRuleList without
     * clearing it first.
     */
    public void prepareData() {
        buildCusDisruleList();
    }

    public CusDisRule(ApplyCreditLevel applyCreditLevel, BillCusFilter billCusFilter, WorkLoadService workLoad
        ,RobortRepulseRule RobortRepulseRule,QulityJob qulityJob) {
        this.applyCreditLevel = applyCreditLevel;
        this.billCusFilter = billCusFilter;
        this.workLoad = workLoad;
        this.robortRepulseRule = RobortRepulseRule;
        this.qulityJob = qulityJob;
    }

    /**
     * 构建自定义规则缓存
     */
    private void buildCusDisruleList() {
        // Rules arrive ordered by priority, and the list keeps that order, which decides which
        // rule match tries first.
        DynamicObject[] disrules = getDisRules();
        for (DynamicObject disrule : disrules) {
            CusDisrulePojo cusDisrulePojo = new CusDisrulePojo();
            Long id = disrule.getLong("id");
            String number = disrule.getString("number");
            long sscid = disrule.getLong("ssccenter.id");
            long taskType = disrule.getLong("tasktype.id");
            int priority = disrule.getInt("priority");

            List<BillTypeCusFilterPojo> billTypeCusFilterList = new ArrayList<BillTypeCusFilterPojo>();
            List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = new ArrayList<OrgSetUserGroupPojo>();

            // entryentity holds the bill-type filter rows; entryentity1 holds the rows that map an
            // org range to a user group.
            DynamicObjectCollection entryBillTypeColls = disrule.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection entryGroupOrgcolls = disrule.getDynamicObjectCollection("entryentity1");
            for (DynamicObject entryBillType : entryBillTypeColls) {
                Long billType = entryBillType.getLong("billtype.id");
                // The _tag strings stored here are the ones later passed to BillCusFilter.match
                // and ApplyCreditLevel.match.
                String filterrulejson = entryBillType.getString("filterrulejson_tag");
                String applycreditleveljoson = entryBillType.getString("applycreditleveljoson_tag");
                String billSys = entryBillType.getString("billtype.externalerp.number");

                BillTypeCusFilterPojo billTypeCusFilterPojo = new BillTypeCusFilterPojo();
                billTypeCusFilterPojo.setBillType(billType);
                billTypeCusFilterPojo.setFilterrulejson(filterrulejson);
                billTypeCusFilterPojo.setApplycreditleveljoson(applycreditleveljoson);
                billTypeCusFilterPojo.setBillSys(billSys);

                billTypeCusFilterList.add(billTypeCusFilterPojo);
            }

            for (DynamicObject entryGroupOrg : entryGroupOrgcolls) {
                Set<Long> orgSet = buildOrgIDSet(entryGroupOrg);
                long group = entryGroupOrg.getLong("usergroup.id");
                // The enable flag is copied at load time, so match sees the group's state as it
                // was when prepareData ran.
                boolean groupEnable = entryGroupOrg.getBoolean("usergroup.enable");

                OrgSetUserGroupPojo orgSetUserGroupPojo = new OrgSetUserGroupPojo();
                orgSetUserGroupPojo.setGroup(group);
                orgSetUserGroupPojo.setOrgSet(orgSet);
                orgSetUserGroupPojo.setEnable(groupEnable);
                orgSetUserGroupPojoList.add(orgSetUserGroupPojo);
            }
            cusDisrulePojo.setId(id);
            cusDisrulePojo.setNumber(number);
            cusDisrulePojo.setPriority(priority);
            cusDisrulePojo.setSscId(sscid);
            cusDisrulePojo.setTaskTypeId(taskType);
            cusDisrulePojo.setBillTypeCusFilterList(billTypeCusFilterList);
            cusDisrulePojo.setOrgSetUserGroupPojoList(orgSetUserGroupPojoList);

            cusDisRuleList.add(cusDisrulePojo);
        }
    }

    private void removeMatchPerson(){
        this.matchPerson = -1;
    }

    private void removeMatchGroup(){
        this.matchGroup = -1;
    }

    /**
     * Read-and-clear: returns the person set by the last match and resets the field to -1, so a
     * second call returns -1.
     */
    public Long getMatchPerson(){
        long toGegMatchPerson = matchPerson;
        removeMatchPerson();
        return toGegMatchPerson;
    }

    /**
     * Same read-and-clear rule as getMatchPerson, applied to the group.
     */
    public Long getMatchGroup(){
        long toGegMatchGroup = matchGroup;
        removeMatchGroup();
        return toGegMatchGroup;
    }

    /**
     * 匹配自定义规则； 先找到组, 再找到人
     */
    public int match(DynamicObject task) {
        // Reset so that a result from an earlier task never carries over into this one.
        matchPerson = -1;
        matchGroup = -1;
        // 0 marks that no group has matched yet. The first group that passes the robot checks is
        // kept here as the fallback for return code 2.
        Long firstGroup = 0L;//优先匹配组中若组员都在上限或不在岗 选择优先匹配组

        String billnumber = task.getString("billnumber");
        String pooltype = task.getString("pooltype");

        for (CusDisrulePojo cusDisrulePojo : cusDisRuleList) {
            long group = -1;
            logInfo("\u81ea\u5b9a\u4e49\u89c4\u5219\u7f16\u7801\uff1a" + cusDisrulePojo.getNumber() + ";");
            logInfo("\u5f85\u5206\u914d\u4efb\u52a1\u5171\u4eab\u4e2d\u5fc3:" + task.getLong("sscid.id") + ";\u5206\u914d\u89c4\u5219\u5171\u4eab\u4e2d\u5fc3:" + cusDisrulePojo.getSscId() + ";");
            // A rule applies only when the task's shared service center equals the rule's.
            if (Long.compare(task.getLong("sscid.id"), cusDisrulePojo.getSscId()) == 0) {
                logInfo("\u5171\u4eab\u4e2d\u5fc3\u76f8\u540c");
                long taskType = task.getLong("tasktypeid.id");
                // For a quality job drawn from an auto-audited task, the source task's type is
                // used instead, but only when QulityJob reports one (a value above -1).
                if(qulityJob.isAutoAdtQJb(task)){
                    logInfo("\u6b64\u4efb\u52a1\u4e3a\u8d28\u68c0\u4efb\u52a1\uff0c\u4e14\u539f\u4efb\u52a1\u4e3a\u81ea\u52a8\u5ba1\u6279\u4efb\u52a1\uff1b");
                    long hisTaskType = qulityJob.getQjobSourceType(task);
                    if(hisTaskType > -1){
                        logInfo("\u6b64\u8d28\u68c0\u4efb\u52a1\u65b9\u6848\u4e3a\u539f\u5355\u4efb\u52a1\uff0c\u539f\u4efb\u52a1\u7c7b\u578b\u4e3a\uff1a"+taskType+ ";\u539f\u5355\u4efb\u52a1\u7c7b\u578b\u4e3a\uff1a"+hisTaskType+";");
                        taskType = hisTaskType;
                    }
                }

                logInfo("\u5f85\u5206\u914d\u4efb\u52a1\u7c7b\u578b:" + taskType + ";\u5206\u914d\u89c4\u5219\u4efb\u52a1\u7c7b\u578b:" + cusDisrulePojo.getTaskTypeId() + ";");

                if (Long.compare(taskType, cusDisrulePojo.getTaskTypeId()) == 0) {
                    logInfo("\u4efb\u52a1\u7c7b\u578b\u76f8\u540c");
                    // The rule needs at least one bill-type row that passes; otherwise the next
                    // rule is tried.
                    if (!billTypeCusFilterMatch(task, cusDisrulePojo)) continue;
                    List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = cusDisrulePojo.getOrgSetUserGroupPojoList();
                    for (OrgSetUserGroupPojo orgSetUserGroupPojo : orgSetUserGroupPojoList) {
                        long taskOrg = task.getLong("orgid.id");
                        logInfo("\u5355\u7b7e\u4efb\u52a1\u7ec4\u7ec7\u4e3a\uff1a" + taskOrg);

                        // There is no break, so every row is checked and the last enabled row
                        // whose org range contains the task org wins. Example: rows (orgs {10},
                        // group 1) and (orgs {10,20}, group 2) with task org 10 give group 2.
                        if (orgSetUserGroupPojo.getOrgSet().contains(taskOrg) && orgSetUserGroupPojo.isEnable()) {
                            logInfo("\u7ec4\u7ec7\u5339\u914d\u6210\u529f\uff1a\uff1a" + taskOrg);
                            group = orgSetUserGroupPojo.getGroup();
                            logInfo("\u5339\u914d\u7528\u6237\u7ec4\u4e3a\uff1a" + group + ";");
                        } else {
                            logInfo("\u7ec4\u7ec7\u5339\u914d\u5931\u8d25\u6216\u5339\u914d\u7528\u6237\u7ec4\u5df2\u7981\u7528");
                        }
                    }

                    // Each of these branches skips the whole rule, not just one group row. Robot
                    // groups are refused for tasks that RobortRepulseRule.match accepts and for
                    // auto-audit quality jobs.
                    if (group == -1) {
                        logInfo("group \u4e3a -1l \u672a\u5339\u914d\u5230\u7528\u6237\u7ec4\uff0c\u5339\u914d\u4e0d\u6210\u529f");
                        continue;
                    } else if (group != -1 && robortRepulseRule.isRobortGroup(group) && robortRepulseRule.match(task)) {
                        logInfo("\u5f53\u524d\u4efb\u4e3a\u52a1\u673a\u5668\u4eba\u81ea\u52a8\u5ba1\u6279\u4e14\u6253\u56de\u7684\u4efb\u52a1\uff0c\u5f53\u524d\u7ec4\u4e3a\u673a\u5668\u4eba\u7ec4\uff0c\u6362\u4e0b\u4e00\u7ec4");
                        continue;
                    } else if (group != -1 && robortRepulseRule.isRobortGroup(group) && qulityJob.isAutoAdtQJb(task)) {
                        logInfo("\u5f53\u524d\u4efb\u4e3a\u52a1\u62bd\u53d6\u7684\u81ea\u52a8\u5ba1\u6279\u8d28\u68c0\u4efb\u52a1\uff0c\u4e0d\u80fd\u5206\u914d\u7ed9\u673a\u5668\u4eba\uff0c\u6362\u4e0b\u4e00\u7ec4");
                        continue;
                    }
                    // Only the first rule that reaches this point sets firstGroup, so the two
                    // early returns below apply only to that first group.
                    if (firstGroup== 0l){
                        firstGroup = group;

                        // Pool type "3" stops once a group is found: the method returns 3 with
                        // matchPerson left at -1.
                        if ("3".equals(pooltype)) {
                            // 池类型为3时，匹配到组即算成功
                            matchGroup = firstGroup;
                            return 3;
                        }

                        // A robot group whose robots are not distributed by on-duty status takes a
                        // robot from getOneRobort directly, without the workload lookup.
                        if(robortRepulseRule.isRobortGroup(firstGroup) && !robortRepulseRule.isRobotsDistriOnDuty(firstGroup)){
                            // 机器人组直接取一个机器人
                            matchPerson = robortRepulseRule.getOneRobort(firstGroup);
                            matchGroup = firstGroup;
                            return 3;
                        }
                    }
                    // The calls around getMatchPerson form a bracket: deletePerson, an optional
                    // applier or quality-source removal, the lookup, then addQTaskSPerson and
                    // addPerson. The last two run whether or not a person was found.
                    workLoad.deletePerson(group, task);

                    /**
                     * 非质检任务且不允许分配给任意申请人时，移除申请人
                     */
                    if(task.getLong("qualitysamplelibrary.id") == 0l){
                        boolean allowAnyApplier = billCusFilter.isAllowAnyApplier(task.getLong("billtype.id"));
                        if (!allowAnyApplier) {
                            workLoad.deleteApplier(group,task.getLong("creator.id"));
                        }
                    }

                    WorkerStatusPojo qTaskSourcePerson = null;
                    /**
                     * 质检任务匹配前暂时移除质检任务来源人
                     */
                    if(task.getLong("qualitysamplelibrary.id") > 0){
                        // The removed entry is kept so it can be passed back to addQTaskSPerson
                        // after the lookup; null means there is nothing to restore.
                        qTaskSourcePerson = workLoad.deleteQTaskSPerson(group,qulityJob.getQjobSourcePerson(task));
                    }

                    long person = workLoad.getMatchPerson(group,billnumber);

                    /**
                     * 将删除的质检任务来源人add回去
                     */
                    if(task.getLong("qualitysamplelibrary.id") > 0 && qTaskSourcePerson!=null){
                        workLoad.addQTaskSPerson(group,qTaskSourcePerson);
                    }
                    workLoad.addPerson(group);

                    // No one in this group is available, so the next rule is tried and firstGroup
                    // is kept.
                    if (person == -1) continue;

                    matchPerson = person;
                    matchGroup = group;
                    logInfo(billnumber+"\u5339\u914d\u6210\u529f\uff0c\u7528\u6237\u7ec4\uff1a"+matchGroup+",\u7528\u6237id:"+matchPerson);

                    // Return code 3 means a group and a person were found; for pool type "3" it
                    // means the group alone.
                    return 3;
                } else {
                    logInfo("\u4efb\u52a1\u7c7b\u578b\u4e0d\u540c\uff0c\u5339\u914d\u5931\u8d25");
                }

            } else {
                logInfo("\u5171\u4eab\u4e2d\u5fc3\u4e0d\u540c\uff0c\u5339\u914d\u5931\u8d25");
            }
        }
        // Return codes after the loop: 1 when no rule produced a usable group; 2 when the first
        // usable group is reported in matchGroup but no member could take the task, with
        // matchPerson left at -1.
        if (firstGroup== 0l){
            logInfo(billnumber+"\u5339\u914d\u7684\u7ec4\u4e3a\u7a7a");
            return 1;
        }
        matchGroup = firstGroup;
        logInfo(billnumber+"\u5339\u914d\u6210\u529f\u7528\u6237\u7ec4\uff1a"+matchGroup+",\u4f46\u662f\u7ec4\u5458\u90fd\u4e0d\u5728\u5c97\u6216\u8005\u4efb\u52a1\u8fbe\u4e0a\u9650");
        return 2;
    }

    /**
     * 检查单据是否在自定义规则链表中
     */
    private boolean billTypeCusFilterMatch(DynamicObject task, CusDisrulePojo cusDisrulePojo) {
        // Returns false for a null rule or task, for an empty bill-type list, or when no row
        // passes.
        boolean result = false;
        if (cusDisrulePojo == null) {
            logInfo("\u81ea\u5b9a\u4e49\u5206\u914d\u89c4\u5219\u4e3a\u7a7a\uff0c\u5339\u914d\u5931\u8d25");
            return result;
        }
        if (task == null) {
            logInfo("\u4efb\u52a1\u4e3a\u7a7a\uff0c\u5339\u914d\u5931\u8d25");
            return result;
        }
        List<BillTypeCusFilterPojo> billTypeCusFilterPojoList = cusDisrulePojo.getBillTypeCusFilterList();
        for (BillTypeCusFilterPojo billTypeCusFilterPojo : billTypeCusFilterPojoList) {
            logInfo("\u5f85\u5206\u914d\u4efb\u52a1\u4e1a\u52a1\u5355\u636e:" + task.getLong("billtype.id") + ";\u5206\u914d\u89c4\u5219\u4e1a\u52a1\u5355\u636e:" + billTypeCusFilterPojo.getBillType() + ";");
            // Rows for other bill types are skipped. Several rows may share the task's bill type,
            // and they are tried in order until one passes.
            if (Long.compare(task.getLong("billtype.id"), billTypeCusFilterPojo.getBillType()) != 0) {
                logInfo("\u4e1a\u52a1\u5355\u636e\u9488\u5bf9\u8fd9\u6761\u5206\u5f55\u5339\u914d\u5931\u8d25");
                continue;
            } else {
                logInfo("\u4e1a\u52a1\u5355\u636e\u5339\u914d\u6210\u529f");
            }
            // A row passes when the credit-level check holds and, only for rows whose bill system
            // is "kdcc" in any case, the custom filter json also matches. A null bill system skips
            // the custom filter, because equalsIgnoreCase(null) returns false.
            if (applyCreditLevel.match(task, billTypeCusFilterPojo.getApplycreditleveljoson()) &&
                    (!"kdcc".equalsIgnoreCase(billTypeCusFilterPojo.getBillSys()) || billCusFilter.match(task, billTypeCusFilterPojo.getFilterrulejson(),cusDisrulePojo.getId()))) {
                result = true;
                logInfo("\u4e1a\u52a1\u5355\u636e\uff0c\u81ea\u5b9a\u4e49\u6761\u4ef6\u5206\u5f55\u5339\u914d\u6210\u529f");
                break;
            }
        }
        return result;
    }

    /**
     * 构建人员组分录的组织范围集合
     */
    private Set<Long> buildOrgIDSet(DynamicObject entryGroupOrg) {
        DynamicObjectCollection orgColls = entryGroupOrg.getDynamicObjectCollection("orgrange");
        Set<Long> orgIDSet = new HashSet<Long>();
        // Collects the org ids from the orgrange multi-value entry. The set drops duplicates, and
        // it is empty when no org is chosen, in which case the row never matches.
        for (DynamicObject dyobj : orgColls) orgIDSet.add(dyobj.getLong("FBasedataId_id"));
        return orgIDSet;
    }

    private DynamicObject[] getDisRules() {
        // Only rules that pass CommonFilterUtil's enable filter are loaded. The field list must
        // cover every property read in buildCusDisruleList, and "priority" sets the load order.
        QFilter disruleEnbaleQFilter = CommonFilterUtil.getEnableDisRuleQFilter();
        DynamicObject[] taskDisRules = BusinessDataServiceHelper.load(TASK_DISRULEMETA,
                "id,number,entryentity.id,ssccenter,entryentity1.id,tasktype,priority,entryentity.billtype,entryentity.billtype.externalerp.number,entryentity.filterrulejson_tag,entryentity.filterrulejson,entryentity.applycreditleveljoson_tag,entryentity.applycreditleveljoson,entryentity1.orgrange,entryentity1.usergroup"
                , new QFilter[]{disruleEnbaleQFilter},"priority");

        return taskDisRules;
    }

    private void logInfo(String msg) {
        // Writes through log.error, but only when printLog is set.
        if (printLog)
            log.error(msg);
    }

    public void setPrintLog(boolean printLog) {
        this.printLog = printLog;
    }

    public List<CusDisrulePojo> getCusDisRuleList() {
        return cusDisRuleList;
    }

    /**
     * Replaces the cache as a whole; match then uses whatever list is set here.
     */
    public void setCusDisRuleList(List<CusDisrulePojo> cusDisRuleList) {
        this.cusDisRuleList = cusDisRuleList;
    }
}
