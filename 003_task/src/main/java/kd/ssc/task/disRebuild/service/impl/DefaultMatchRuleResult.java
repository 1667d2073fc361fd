/*
 * Holds the outcome of distributing one task and persists it. Matching services set the success
 * flag and the matched rule, group and person, and add trace entries to the detail JSON. save then
 * writes a summary into that JSON and upserts one task_disdetail row per task id, storing the
 * fields and the serialized detail. The two-argument constructor puts every field in its unmatched
 * state and seeds the detail with the task id. The no-argument constructor leaves the detail and
 * distribution type null.
 */
package kd.ssc.task.disRebuild.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;

public class DefaultMatchRuleResult
        implements MatchRuleResult
{
    private boolean success;
    private long taskId;
    private long matchRuleId;
    private long matchGroupId;
    private long matchPersonId;
    private DisTypeEnum disType;
    private String message;
    private JSONObject detail;
    private Map<Long, List<Long>> matchedRuleAndGroups;
    /**
     * Entity that save reads and writes, looked up by its taskid field.
     */
    private static String ENTITY = "task_disdetail";

    public DefaultMatchRuleResult() {
    }

    /**
     * Zero ids, false and an empty message mean nothing has been matched yet.
     */
    public DefaultMatchRuleResult(long taskId, DisTypeEnum disType) {
        this.taskId = taskId;
        this.success = false;
        this.matchRuleId = 0L;
        this.matchGroupId = 0L;
        this.matchPersonId = 0L;
        this.disType = disType;
        this.message = "";
        JSONObject detailJSON = new JSONObject();
        detailJSON.put("taskId", Long.valueOf(taskId));
        this.detail = detailJSON;
    }

    @Override
    public boolean isSuccess() {
        return this.success;
    }

    @Override
    public long getTaskId() {
        return this.taskId;
    }

    @Override
    public long getMatchRuleId() {
        return this.matchRuleId;
    }

    @Override
    public long getMatchGroupId() {
        return this.matchGroupId;
    }

    @Override
    public long getMatchPersonId() {
        return this.matchPersonId;
    }

    @Override
    public DisTypeEnum getDisType() {
        return this.disType;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public JSONObject getDetail() {
        return this.detail;
    }

    @Override
    public String jsonFormat() {
        return this.detail.toJSONString();
    }

    @Override
    public Map<Long, List<Long>> getMatchedRuleAndGroups() {
        return this.matchedRuleAndGroups;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public void setMatchRuleId(long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    @Override
    public void setMatchGroupId(long matchGroupId) {
        this.matchGroupId = matchGroupId;
    }

    @Override
    public void setMatchPersonId(long matchPersonId) {
        this.matchPersonId = matchPersonId;
    }

    @Override
    public void setDisType(DisTypeEnum disType) {
        this.disType = disType;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void setDetail(JSONObject detail) {
        this.detail = detail;
    }

    @Override
    public void setMatchedRuleAndGroups(Map<Long, List<Long>> matchedRuleAndGroups) {
        this.matchedRuleAndGroups = matchedRuleAndGroups;
    }

    @Override
    public long save() {
        // The summary is written first, so the detail serialized below already contains it.
        writeDetail();

        QFilter qFilter = new QFilter("taskid", "=", Long.valueOf(getTaskId()));
        boolean isExist = QueryServiceHelper.exists(ENTITY, new QFilter[] { qFilter });
        DynamicObject saveDyo;
        // An existing row for the task is loaded and overwritten, keeping its createtime. Only a
        // new row gets a createtime.
        if (isExist) {
            saveDyo = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[] { qFilter });
        } else {
            saveDyo = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            saveDyo.set("createtime", new Date());
        }

        saveDyo.set("taskid", Long.valueOf(getTaskId()));
        saveDyo.set("matchruleid", Long.valueOf(getMatchRuleId()));
        saveDyo.set("usergroupid", Long.valueOf(getMatchGroupId()));
        saveDyo.set("userid", Long.valueOf(getMatchPersonId()));
        saveDyo.set("distype", Integer.valueOf(getDisType().getValue()));
        String msg = getMessage();
        // The message column holds at most 100 characters. For example, a 150-character message
        // keeps its first 100, while the detail JSON keeps the full text.
        if (msg != null && msg.length() > 100) {
            msg = msg.substring(0, 100);
        }
        saveDyo.set("message", msg);
        JSONObject detail = getDetail();
        if (detail != null) {
            saveDyo.set("detail_tag", detail.toJSONString());
        }
        saveDyo.set("success", Boolean.valueOf(isSuccess()));
        saveDyo.set("modifytime", new Date());
        DynamicObject[] saveResults = (DynamicObject[])SaveServiceHelper.save(new DynamicObject[] { saveDyo });
        // Returns the primary key of the saved row, read as a Long.
        return ((Long)saveResults[0].getPkValue()).longValue();
    }

    /**
     * Adds the summary section to the detail, first creating the detail with the task id if it was
     * never set.
     */
    private void writeDetail() {
        JSONObject info = getDetail();
        if (info == null) {
            info = new JSONObject();
            info.put("taskId", Long.valueOf(getTaskId()));
            setDetail(info);
        }
        JSONObject detail = ResultBuildUtil.getOrDefault_Detail(info);
        detail.put("matched", Boolean.valueOf(isSuccess()));
        // The matched ids are recorded only on success. The matched flag, distribution type value
        // and message are written either way.
        if (isSuccess()) {
            detail.put("matchedRuleId", Long.valueOf(getMatchRuleId()));
            detail.put("matchedGroupId", Long.valueOf(getMatchGroupId()));
            detail.put("matchedUserId", Long.valueOf(getMatchPersonId()));
        }
        detail.put("distype", getDisType().getValue());
        detail.put("message", getMessage());
    }
}
