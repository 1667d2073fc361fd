/*
 * Runs an intelligent-insight analysis on a bill by sending the bill and a schema list to a remote
 * dispatch service and turning its JSON reply into a DecisionResult. The public method makes the
 * call. It maps a failed call to a CALL_ERROR result and a null or empty reply to a NO_RESULT
 * result. Every unsuccessful outcome is saved as an exception record with the task, bill key and
 * raw reply. The private parser reads status, score and the pass flag, and joins undetected items
 * into a capped error message.
 */
package kd.ssc.task.service.approve.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.smartApproval.enums.IDISchemaStatusEnum;
import kd.ssc.task.domain.RecordExceptionDO;
import kd.ssc.task.dto.approve.DecisionResult;
import kd.ssc.task.service.approve.IntelligentDecisionService;
import kd.ssc.task.util.RecordExceptionUtil;

public class IntelligentDecisionServiceImpl implements IntelligentDecisionService {

    /**
     * Longer messages are cut to 1997 characters plus "...", so the stored text is exactly 2000
     * characters.
     */
    private static final int MAX_ERROR_INFO = 2000;
    private static final Log log = LogFactory.getLog(IntelligentDecisionServiceImpl.class);

    @Override
    public DecisionResult decisionAnalysis(Long taskId, String invoRecognize, DynamicObject billDataEntity,  List<String> schemaList) {
        // A null bill yields null rather than a failed result, so callers must handle null; it
        // also keeps getPkValue below from failing.
        if (billDataEntity == null) {
            return null;
        }
        // Argument order is positional for the remote method: bill first, schema list second.
        List<Object> params = new ArrayList<>(2);
        params.add(billDataEntity);
        params.add(schemaList);
        DecisionResult deciResult = null;
        Object resultStr = null;
        try {
            log.info(String.format("对任务%s进行智能洞察。", taskId));
            resultStr = DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "executeSchemaNativeByList", params.toArray());
        } catch (Exception e) {
            log.error("调用智能洞察异常", e);
            deciResult = new DecisionResult();
            deciResult.setStatus(IDISchemaStatusEnum.CALL_ERROR.getValue());
            deciResult.setSucess(false);
            deciResult.setErrorInfo(ResManager.loadKDString("调用智能洞察异常", "IntelligentDecisionServiceImpl_3", "ssc-task-formplugin"));
        }
        // After a failed call resultStr stays null, so the parse below is skipped and the
        // CALL_ERROR result is kept.
        log.info("executeSchemaNativeByList return:" + resultStr);

        // A call that succeeds but returns null or an empty string leaves deciResult null, which
        // the next block turns into NO_RESULT.
        if (resultStr != null && StringUtils.isNotEmpty(resultStr + "")) {
            JSONObject resultJson = JSON.parseObject(resultStr + "");
            deciResult = parseResult(resultJson);
        }
        if (deciResult == null) {
            log.error("智能洞察解析回应失败");
            deciResult = new DecisionResult();
            deciResult.setStatus(IDISchemaStatusEnum.NO_RESULT.getValue());
            deciResult.setSucess(false);
            deciResult.setErrorInfo(ResManager.loadKDString("智能决策分析异常", "IntelligentDecisionServiceImpl_0", "ssc-task-formplugin"));
        }

        String info = String.format("taskId = %s, billId = %s, schemaList = %s", taskId, billDataEntity.getPkValue(), schemaList);
        // Failures are recorded whatever their cause, including a reply whose isPass is false.
        if (!deciResult.isSucess()) {
            RecordExceptionDO recordExc = RecordExceptionDO.builder().appId("ssc_intelligentDecision").errorMsg(info)
                .errorStack(new Date().toString() + ": " + resultStr).build();
            RecordExceptionUtil.saveRecordExcept(recordExc);
        }
        return deciResult;
    }



    private DecisionResult parseResult(JSONObject resultJson) {
        DecisionResult deciResult = new DecisionResult();

        String status = resultJson.getString("status");
        // A reply without a status field is marked OLD_VERSION instead of leaving the status null.
        deciResult.setStatus(status == null ? IDISchemaStatusEnum.OLD_VERSION.getValue() : status);
        deciResult.setScore(resultJson.getLong("score"));
        // 解析分析结果
        // isPass 为 true 表示校验通过，否则为不通过
        boolean flag = resultJson.getBooleanValue("isPass");
        String errorMsg = StringUtils.getEmpty();
        if (flag) {
            deciResult.setSucess(true);
            deciResult.setErrorInfo(errorMsg);
            return deciResult;
        }

        JSONArray notDetectedItemArray = resultJson.getJSONArray("notDetectedItem");
        if (notDetectedItemArray != null) {
            // For example, ["a","b"] becomes "a,b". Without the array the message stays empty.
            errorMsg = String.join(",", notDetectedItemArray.toJavaList(String.class));
            //超过2000个字进行截取
            if (errorMsg.length() > MAX_ERROR_INFO) {
                errorMsg = errorMsg.substring(0, MAX_ERROR_INFO - 3) + "...";
            }
        }
        deciResult.setSucess(false);
        deciResult.setErrorInfo(errorMsg);
        return deciResult;
    }

}
