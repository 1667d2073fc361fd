/*
 * Holds one task's rule-check result (score, status, pass flag) and maps it to and from rows of
 * the task_idischema_result entity. The static getSchemaResult methods read stored rows into
 * instances. setBy fills an instance from a DecisionResult, and save then writes it back by
 * updating the task's existing row or creating a new one. isSchemaSuccess gates isPass, which in
 * turn gates getSuggestDetail, so only SUCCESS or OLD_VERSION results yield a verdict or a
 * message.
 */
package kd.ssc.smartApproval.pojo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.smartApproval.enums.IDISchemaStatusEnum;
import kd.ssc.smartApproval.enums.IsPassEnum;
import kd.ssc.task.dto.approve.DecisionResult;

/**
 * 对应数据库table: task_idischema_result
 *
 */
public class IDISchemaResult {


    private long  taskId;

    /**
     * Stored as a primitive, so an instance built with the one-argument constructor holds 0 here
     * until setBy or setSchemaScore runs.
     */
    private long schemaScore;   // 规则结果得分

    private IDISchemaStatusEnum schemaStatus; // 规则结果状态

    private IsPassEnum schemaPass;  // 规则结果是否通过

    /**
     * Written as the score by setBy when the DecisionResult carries no score.
     */
    public static final long defaultScore = -1L;

    private static final Log LOG = LogFactory.getLog("IDISchemaResult");

    public IDISchemaResult(long taskId) {
        this.taskId = taskId;
    }

    /**
     * The score is unboxed into the primitive field, so passing a null score throws
     * NullPointerException.
     */
    public IDISchemaResult(long taskId, Long schemaScore, IDISchemaStatusEnum schemaStatus, IsPassEnum schemaPass) {
        this.taskId = taskId;
        this.schemaScore = schemaScore;
        this.schemaStatus = schemaStatus;
        this.schemaPass = schemaPass;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }


    public Long getSchemaScore() {
        return schemaScore;
    }

    /**
     * Unboxes into the primitive field, so null throws NullPointerException.
     */
    public void setSchemaScore(Long schemaScore) {
        this.schemaScore = schemaScore;
    }

    public IDISchemaStatusEnum getSchemaStatus() {
        return schemaStatus;
    }

    public void setSchemaStatus(IDISchemaStatusEnum schemaStatus) {
        this.schemaStatus = schemaStatus;
    }

    public IsPassEnum getSchemaPass() {
        return schemaPass;
    }

    public void setSchemaPass(IsPassEnum schemaPass) {
        this.schemaPass = schemaPass;
    }


    /**
     * 根据任务id获得洞察结果对象
     * @param taskIds 源任务ID
     * @return 洞察结果
     */
    public static Map<Long, IDISchemaResult> getSchemaResult(Collection<Long> taskIds) {

        // Throws NullPointerException if taskIds is null, because size() is called before anything
        // else.
        Map<Long, IDISchemaResult> result = new HashMap<>(taskIds.size());

        QFilter qTaskId = new QFilter("taskid", "in", taskIds);
        DynamicObjectCollection schemaStatusCol = QueryServiceHelper.query("task_idischema_result", "taskid,schemastatus,schemascore,schemapass", qTaskId.toArray());
        if(schemaStatusCol != null) {

            for (DynamicObject dynamicObject : schemaStatusCol) {
                long taskId = dynamicObject.getLong("taskid");
                String status = dynamicObject.getString("schemastatus");
                long schemaScore = dynamicObject.getLong("schemascore");
                boolean pass = dynamicObject.getBoolean("schemapass");
                IsPassEnum schemaPass = pass ? IsPassEnum.pass : IsPassEnum.unPass;
                IDISchemaStatusEnum schemaStatus = IDISchemaStatusEnum.fromValue(status);

                IDISchemaResult idiSchemaResult = new IDISchemaResult(taskId, schemaScore, schemaStatus, schemaPass);
                // Keyed by taskid, so if two rows share a task id the later one replaces the
                // earlier. Ids with no row are simply absent from the map.
                result.put(taskId, idiSchemaResult);
            }
        }

        return result;
    }


    /**
     * 根据sourceTaskId,查询洞察的结果
     * @param taskId 源任务ID
     * @return IDISchemaResult
     */
    public static IDISchemaResult getSchemaResult(Long taskId) {
        // Returns null when the task has no stored result row.
        return getSchemaResult(Collections.singleton(taskId)).get(taskId);
    }


    /**
     * Returns the task's stored row if one exists, or else a new unsaved object with only taskid
     * set. save then fills in and persists whichever one is returned.
     */
    public DynamicObject getIDISchemaResultDO() {
        QFilter[] qFilters = new QFilter("taskid", "=", taskId).toArray();
        DynamicObject resultObject = BusinessDataServiceHelper.loadSingle("task_idischema_result", qFilters);
        if (resultObject == null) {
            resultObject = BusinessDataServiceHelper.newDynamicObject("task_idischema_result");
            resultObject.set("taskid", taskId);
        }
        return resultObject;
    }

    /**
     * 保存洞察结果
     */
    public void save() {
        // A row in task_taskhistory with this sourcetaskid marks the task as finished, and a
        // finished task's result is never overwritten.
        QFilter[] qFilters = new QFilter("sourcetaskid", "=", taskId).toArray();
        boolean exists = QueryServiceHelper.exists("task_taskhistory", qFilters);
        if (exists) {
            LOG.error("已完成的任务不允许更新洞察结果。sourcetaskid：" + taskId);
            return;
        }
        DynamicObject idiSchemaResultDO = getIDISchemaResultDO();
        // A null status or pass flag leaves that column at its stored value. The score is always
        // written, even when it is the default 0.
        if(schemaStatus != null) {
            idiSchemaResultDO.set("schemastatus", schemaStatus.getValue());
        }
        idiSchemaResultDO.set("schemascore", schemaScore);
        if(schemaPass != null) {
            idiSchemaResultDO.set("schemapass", schemaPass.getCode());
        }
        SaveServiceHelper.save(new DynamicObject[]{ idiSchemaResultDO });
    }


    public void setBy(DecisionResult decisionResult) {

        // A null DecisionResult leaves every field unchanged.
        if(decisionResult == null) {
            return;
        }

        schemaPass = decisionResult.isSucess() ? IsPassEnum.pass : IsPassEnum.unPass;
        // A missing score becomes defaultScore.
        schemaScore = decisionResult.getScore() == null ? defaultScore : decisionResult.getScore().longValue();
        // The status string is mapped through the enum, so the stored status depends on
        // IDISchemaStatusEnum.fromValue.
        schemaStatus = IDISchemaStatusEnum.fromValue(decisionResult.getStatus());
    }

    /**
     * 用于充当训练数据中的特征值
     * @return 规则结果是否通过的编码
     */
    public String getVectorValue() {
        // Requires schemaPass to be set, either by the four-argument constructor or by setBy.
        // Otherwise the call throws NullPointerException.
        return this.schemaPass.getCode();
    }

    /**
     * 检查洞察规则结果是否通过， 规则结果无效的返回(null)
     * @return Boolean
     */
    public Boolean isPass() {
        // Three-valued result: TRUE or FALSE only for a valid result, and null when the status is
        // anything else, including a null status.
        if(isSchemaSuccess()) {
            return schemaPass == IsPassEnum.pass;
        }
        return null;
    }


    /**
     * 规则结果是否有效（状态为成功或旧版本）
     * @return boolean
     */
    public boolean isSchemaSuccess() {

        return schemaStatus == IDISchemaStatusEnum.OLD_VERSION || schemaStatus == IDISchemaStatusEnum.SUCCESS;
    }


    /**
     * 规则结果为通过时: 当前单据所有规则检查项审核通过，
     * 规则结果为不通过时: 当前单据存在部分规则检查项审核不通过，
     * 规则结果无效时返回空字符串
     * @return 建议详情
     */
    public String getSuggestDetail() {

        // For example, a SUCCESS status with schemaPass unPass gives FALSE here, which selects the
        // "not all checks passed" message below.
        Boolean pass = isPass();
        if (pass == null) {
            return "";
        }

        if(pass){
            // The localized text ends in a %s placeholder, which String.format fills with a
            // full-width comma.
            return String.format(ResManager.loadKDString("当前单据所有规则检查项审核通过%s", "IDISchemaResult_1", "ssc-task-common", new Object[0]),"，") ;
        } else {
            return String.format(ResManager.loadKDString("当前单据存在部分规则检查项审核不通过%s", "IDISchemaResult_0", "ssc-task-common", new Object[0]), "，");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IDISchemaResult that = (IDISchemaResult) o;
        // Compares all four fields by value. Enums and the primitive score make == correct here,
        // and the comparison stays consistent with hashCode.
        return taskId == that.taskId && schemaScore == that.schemaScore && schemaStatus == that.schemaStatus && schemaPass == that.schemaPass;
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskId, schemaScore, schemaStatus, schemaPass);
    }

    @Override
    public String toString() {

        // Null status and null pass are printed as "null" rather than dereferenced.
        return "IDISchemaResult{" +
                "taskId=" + taskId +
                ", schemaScore=" + schemaScore +
                ", schemaStatus=" + (schemaStatus == null ? "null" : schemaStatus.getValue()) +
                ", schemaPass=" + (schemaPass == null ? "null" : schemaPass.getText()) +
                '}';
    }
}
