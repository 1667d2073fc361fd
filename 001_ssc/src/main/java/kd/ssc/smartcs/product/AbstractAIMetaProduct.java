/*
 * Base for products that run one admin operation on the AI service and record it. A subclass
 * builds a JSON input, sends it through invoke, reads the reply with parseResult and logs the
 * exchange with saveCallInfo2DB. The result field starts out null. A subclass must therefore
 * override parseResult to install its own result object before calling this parseResult, and it
 * must parse the reply before reading getResult(). The default add, update and bdelete do nothing,
 * so a subclass that does not override one of them ignores that call.
 */
package kd.ssc.smartcs.product;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ssc.smartcs.dto.APICalledDto;
import kd.ssc.smartcs.enums.OperationEnum;
import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.result.AbstractAIMetaResult;
import kd.ssc.task.util.CommonValidateUtil;

public abstract class AbstractAIMetaProduct {
    private AbstractAIMetaParameter inputParameter;
    private AbstractAIMetaResult result;

    /**
     * 添加
     */
    public void add() {
        return;
    }

    /**
     * 修改
     */
    public void update() {
        return;
    }

    /**
     * 删除
     */
    public void bdelete() {
        return;
    }

    /**
     * Serializes the whole input parameter; subclasses pass it as the private input when they log
     * a call.
     */
    protected String getInputParameterJson() {
        return SerializationUtils.toJsonString(inputParameter);
    }

    /**
     * call serivce
     */
    protected String invoke(OperationEnum operation, String input) {
        // Calls the CbpService adminOperate business service of the ai/cbp app with the operation
        // code and the JSON input, and casts the reply to a String.
        return (String) DispatchServiceHelper.invokeBizService("ai", "cbp", "CbpService", "adminOperate", new Object[]{operation.getOperate(), input});
    }

    /**
     * parse result
     */
    protected boolean parseResult(String outputJson) {
        JSONObject resultJson = JSONObject.parseObject(outputJson);
        Integer code = resultJson.getInteger("code");
        String message = resultJson.getString("msg");
        String traceId = resultJson.getString("traceId");

        // Only a code of 0 counts as success; a missing code gives null, which fails this
        // comparison without throwing.
        boolean callSuccess = Integer.valueOf(0).equals(code);
        result.setCallSuccess(callSuccess);
        // Defaulting to empty strings keeps the message and trace id on the result non-null even
        // when the reply leaves them out.
        if (message == null) {
            message = "";
        }
        message = CommonValidateUtil.replaceEnding(message);
        result.setMessage(message);
        if (traceId == null) {
            traceId = "";
        }
        result.setTraceId(traceId);
        return callSuccess;
    }

    /**
     * save2db
     */
    protected void saveCallInfo2DB(String api, String input, String output, boolean callSuccess, String traceId, String operate, String privateInput) {
        // Records the method name, request, reply, success flag, trace id, operation code and
        // serialized parameter in an APICalledDto and saves it.
        APICalledDto dto = new APICalledDto();
        dto.setMethod(api);
        dto.setParameter(input);
        dto.setResult(output);
        dto.setCalledSuccess(callSuccess);
        dto.setTraceId(traceId);
        dto.setOperate(operate);
        dto.setPrivateParamter(privateInput);
        dto.save2DB();
    }

    public AbstractAIMetaParameter getInputParameter() {
        return inputParameter;
    }

    public void setInputParameter(AbstractAIMetaParameter inputParameter) {
        this.inputParameter = inputParameter;
    }

    public AbstractAIMetaResult getResult() {
        return result;
    }

    public void setResult(AbstractAIMetaResult result) {
        this.result = result;
    }

    public AbstractAIMetaProduct() {
    }

    public AbstractAIMetaProduct(AbstractAIMetaParameter inputParameter) {
        this.inputParameter = inputParameter;
    }

    /**
     * by default, return full methodName with packageName and className
     */
    protected String getMethodName() {
        // Stack frame 1 is the method that called getMethodName. From AreaProduct.add, for
        // example, this gives kd.ssc.smartcs.product.AreaProduct.add, because getClass() reports
        // the runtime subclass.
        return getClass().getName() + '.' + new Exception().getStackTrace()[1].getMethodName();
    }
}
