/*
 * Holds the shared state of one distribution request: the task being distributed, the rule and
 * user group now in use, the audit and quality plugin lists, the workload and quality components,
 * group membership and the extension-point proxies. Every accessor except getDisTask only reads or
 * writes its field. Setters store the reference they are given without copying or checking it, so
 * a map or list passed in stays shared with the caller. getDisTask loads the task from "task_task"
 * by disTaskId and caches it, so setDisTaskId must be called with a non-zero id before getDisTask
 * is used.
 */
package kd.ssc.task.disRebuild.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.dis.ApplyCreditLevel;
import kd.ssc.task.dis.BillCusFilter;
import kd.ssc.task.dis.BillNumPersonPOJO;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.QulityJob;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.service.distask.WorkLoadService;

/**
 * <p>容器</p>
 *
 */

public class DisRequestCtx {
    /**
     * Audit plugins grouped under a String key; this class only stores the map and hands it back,
     * and callers fill and read it.
     */
    private Map<String ,List<MatchRuleService>> allAuditPlugins;
    /**
     * Quality plugins kept the same way as the audit plugins above: stored and returned, never
     * read inside this class.
     */
    private Map<String ,List<MatchRuleService>> allQualityPlugins;
    private long sscid;
    private Map<String, Object> appParameterMap;
    private DisTypeEnum disType;

    //任务id
    private long disTaskId;
    //任务dyn
    private DynamicObject disTask;
    /**
     * Stored and returned as given; nothing in this class fills or reads it, and getDisTask does
     * not touch it when it reloads the task.
     */
    private Map<String, Object> disTaskOldValueMap;


    //当前规则id
    private long currentRuleId;

    //用户组id
    private long usergroupId;

    //当前需要分配的工单的创建人，质检可能需要使用
    private long userId;

    /**
     * Rule data keyed by a Long id. It is held separately from currentRuleId, and no code here
     * links the two.
     */
    private Map<Long, CusDisrulePojo> ruleInfos;

    //审核时可能需要使用，提交时候对工单设置的信用等级
    private ApplyCreditLevel applyCreditLevel;

    /**
     * Result list held for callers; this class never fills or reads it.
     */
    private List<BillNumPersonPOJO> returnMatchRulePojos;

    //工作强度计算组件
    private WorkLoadService workload;

    //质检计算组件
    private QulityJob qualityJob;

    //质检时候的质检任务id
    private Set<Long> qualityTaskIds;

    //组id<人id>，如果为空，不区分组匹配
    private Map<Long,Set<Long>> groupInfos;

    private BillCusFilter sourceBillMatch;

    //自定义参数，跟随自动分配插件申请
    private Map<String, Object> customParamMap;

    /**
     * Keyed by a Long, like groupInfos, and stored as given with no check that the two maps agree.
     */
    private Map<Long, WorkerStatusPojo> group2WorkerStatusPojo;

    /**
     * Because the field has an "is" prefix, its accessors are isRectification() and
     * setRectification(), so the bean property name is "rectification".
     */
    private boolean isRectification;

    //抢单组
    private DynamicObject robertGroup;

    //扩展点代理
    private ProxyPOJO proxy;

    public ProxyPOJO getProxy() {
        return proxy;
    }

    public void setProxy(ProxyPOJO proxy) {
        this.proxy = proxy;
    }

    public DynamicObject getRobertGroup() {
        return robertGroup;
    }

    public void setRobertGroup(DynamicObject robertGroup) {
        this.robertGroup = robertGroup;
    }

    public boolean isRectification() {
        return isRectification;
    }

    public void setRectification(boolean rectification) {
        isRectification = rectification;
    }

    public Map<String, Object> getCustomParamMap() {
        return customParamMap;
    }

    public void setCustomParamMap(Map<String, Object> customParamMap) {
        this.customParamMap = customParamMap;
    }

    public BillCusFilter getSourceBillMatch() {
        return sourceBillMatch;
    }

    public void setSourceBillMatch(BillCusFilter sourceBillMatch) {
        this.sourceBillMatch = sourceBillMatch;
    }

    public Map<Long, Set<Long>> getGroupInfos() {
        return groupInfos;
    }

    public void setGroupInfos(Map<Long, Set<Long>> groupInfos) {
        this.groupInfos = groupInfos;
    }

    public Map<String, List<MatchRuleService>> getAllAuditPlugins() {
        return allAuditPlugins;
    }

    public void setAllAuditPlugins(Map<String, List<MatchRuleService>> allAuditPlugins) {
        this.allAuditPlugins = allAuditPlugins;
    }

    public Map<String, List<MatchRuleService>> getAllQualityPlugins() {
        return allQualityPlugins;
    }

    public void setAllQualityPlugins(Map<String, List<MatchRuleService>> allQualityPlugins) {
        this.allQualityPlugins = allQualityPlugins;
    }

    public Set<Long> getQualityTaskIds() {
        return qualityTaskIds;
    }

    public void setQualityTaskIds(Set<Long> qualityTaskIds) {
        this.qualityTaskIds = qualityTaskIds;
    }

    public QulityJob getQualityJob() {
        return qualityJob;
    }

    public void setQualityJob(QulityJob qualityJob) {
        this.qualityJob = qualityJob;
    }

    public WorkLoadService getWorkload() {
        return workload;
    }

    public void setWorkload(WorkLoadService workload) {
        this.workload = workload;
    }

    public List<BillNumPersonPOJO> getReturnMatchRulePojos() {
        return returnMatchRulePojos;
    }

    public void setReturnMatchRulePojos(List<BillNumPersonPOJO> returnMatchRulePojos) {
        this.returnMatchRulePojos = returnMatchRulePojos;
    }

    public ApplyCreditLevel getApplyCreditLevel() {
        return applyCreditLevel;
    }

    public void setApplyCreditLevel(ApplyCreditLevel applyCreditLevel) {
        this.applyCreditLevel = applyCreditLevel;
    }

    public Map<Long, CusDisrulePojo> getRuleInfos() {
        return ruleInfos;
    }

    public void setRuleInfos(Map<Long, CusDisrulePojo> ruleInfos) {
        this.ruleInfos = ruleInfos;
    }

    public long getUsergroupId() {
        return usergroupId;
    }

    public void setUsergroupId(long usergroupId) {
        this.usergroupId = usergroupId;
    }

    public long getCurrentRuleId() {
        return currentRuleId;
    }

    public void setCurrentRuleId(long currentRuleId) {
        this.currentRuleId = currentRuleId;
    }

    /**
     * Returns the task for disTaskId, querying the store only when there is no cached object or
     * the cached one belongs to another id. After the first load, repeated calls return the same
     * object.
     */
    public DynamicObject getDisTask() {
        // Zero is the long default, so an id that was never set fails here before any query, with
        // the same message a missing task gets.
        if (disTaskId == 0) {
            throw new KDException(new ErrorCode(DisExceptionEnum.BIZERROR.getCode(), this.getNotExistBizError(this.disTaskId)));
        }
        // The cache is reused only while its "id" matches disTaskId. For example, with task 7
        // cached, calling setDisTaskId(5) makes the next call load task 5. An object stored
        // through setDisTask with a different id is also replaced.
        if (disTask == null || disTask.getLong("id") != disTaskId) {
            // Existence is checked first so that an id with no row is reported with the localized
            // task-not-found business error.
            boolean taskExist = QueryServiceHelper.exists("task_task", disTaskId);
            if (!taskExist) {
                throw new KDException(new ErrorCode(DisExceptionEnum.BIZERROR.getCode(), this.getNotExistBizError(this.disTaskId)));
            }
            // This local variable shadows the field; setDisTask stores it in the field, and the
            // return below reads that newly cached object.
            DynamicObject disTask = BusinessDataServiceHelper.loadSingle(disTaskId, "task_task");
            this.setDisTask(disTask);
        }
        return disTask;
    }

    public void setDisTask(DynamicObject disTask) {
        this.disTask = disTask;
    }

    public Map<String, Object> getDisTaskOldValueMap() {
        return disTaskOldValueMap;
    }

    public void setDisTaskOldValueMap(Map<String, Object> disTaskOldValueMap) {
        this.disTaskOldValueMap = disTaskOldValueMap;
    }

    public long getDisTaskId() {
        return disTaskId;
    }

    public void setDisTaskId(long disTaskId) {
        this.disTaskId = disTaskId;
    }

    public long getSscid() {
        return sscid;
    }

    public void setSscid(long sscid) {
        this.sscid = sscid;
    }

    public Map<String, Object> getAppParameterMap() {
        return appParameterMap;
    }

    public void setAppParameterMap(Map<String, Object> appParameterMap) {
        this.appParameterMap = appParameterMap;
    }

    public DisTypeEnum getDisType() {
        return disType;
    }

    public void setDisType(DisTypeEnum disType) {
        this.disType = disType;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Map<Long, WorkerStatusPojo> getGroup2WorkerStatusPojo() {
        return group2WorkerStatusPojo;
    }

    public void setGroup2WorkerStatusPojo(Map<Long, WorkerStatusPojo> group2WorkerStatusPojo) {
        this.group2WorkerStatusPojo = group2WorkerStatusPojo;
    }

    /**
     * Loads the localized text with key DisRequestCtx_0 from the ssc-task-formplugin resource and
     * fills its %s with the task id. Both failure paths in getDisTask use it.
     */
    private String getNotExistBizError(long taskId) {
        return String.format(ResManager.loadKDString("无法获取待分配任务，任务id：%s", "DisRequestCtx_0", "ssc-task-formplugin", new Object[0]), taskId);
    }

}
