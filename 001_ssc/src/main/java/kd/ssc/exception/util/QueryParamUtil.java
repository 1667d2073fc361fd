/*
 * Builds JSON query strings for task lookups by putting the string arguments into a map under
 * fixed key names and serializing it with SerializationUtils. Each method defines its own key set,
 * so callers parsing the result must use the same keys.
 */
package kd.ssc.exception.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * @Description                    //构建参数类
 */
public class QueryParamUtil {

    public static String getWfTaskQryParam(final String billId, final String billTypeId, final String taskTypeId,
                                           final String workflowId) {
        // Each key is entered even when its argument is null.
        final Map<String, String> queryMap = new HashMap<>(4);
        queryMap.put("billId", billId);
        queryMap.put("billTypeId", billTypeId);
        queryMap.put("taskTypeId", taskTypeId);
        queryMap.put("workflowId", workflowId);
        return SerializationUtils.toJsonString(queryMap);
    }

    public static String getRuleTaskQryParam(final String taskTypeId, final String billTypeId, final String billId,
                                             final String sscId, final String executeOpObject, final String reverseOpNumber, final String taskSubjectId) {
        final Map<String, String> param = new HashMap<>(8);
        param.put("taskTypeId", taskTypeId);
        param.put("billTypeId", billTypeId);
        param.put("billId", billId);
        param.put("sscId", sscId);
        // The value is stored under the key executeOpNumber, not under the parameter name
        // executeOpObject.
        param.put("executeOpNumber", executeOpObject);
        param.put("reverseOpNumber", reverseOpNumber);
        param.put("taskSubjectId", taskSubjectId);
        return SerializationUtils.toJsonString(param);
    }

    public static String getSynWfStasQryParam(final String taskId, final String msg, final boolean isCheckperson) {
        final Map<String, String> paramMap = new HashMap<>(3);
        paramMap.put("taskId", taskId);
        paramMap.put("msg", msg);
        // The boolean is stored as the text "true" or "false", because every map value is a
        // String.
        paramMap.put("checkPerson", String.valueOf(isCheckperson));
        return SerializationUtils.toJsonString(paramMap);
    }

}
