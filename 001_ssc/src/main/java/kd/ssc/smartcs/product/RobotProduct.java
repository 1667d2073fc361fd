/*
 * Fetches the robot id and tenant id through the GET_ROBOT operation, which is invoked with no
 * request body, then records the call with empty input and empty parameter text.
 */
package kd.ssc.smartcs.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ssc.smartcs.enums.OperationEnum;
import kd.ssc.smartcs.result.RobotResult;

/**
 * <p>
 * 调用TP接口获取机器人ID
 * </>
 */
public class RobotProduct extends AbstractAIMetaProduct {


    @Override
    public void add() {
        String output = invoke(OperationEnum.GET_ROBOT, null);
        boolean callSuccess = parseResult(output);
        saveCallInfo2DB(getMethodName(), "", output, callSuccess, getResult().getTraceId(), OperationEnum.GET_ROBOT.getOperate(), "");
    }

    @Override
    protected boolean parseResult(String outputJson) {
        setResult(new RobotResult());
        boolean callSuccess = super.parseResult(outputJson);
        // data.id and data.tenantId are read only after the shared parse reports success, and are
        // stored on the fresh RobotResult.
        if(callSuccess){
            JSONObject resultJson = JSON.parseObject(outputJson);
            JSONObject data = resultJson.getJSONObject("data");
            Long robotId = data.getLong("id");
            Long tenantId = data.getLong("tenantId");
            ((RobotResult)getResult()).setId(robotId);
            ((RobotResult)getResult()).setTenantId(tenantId);
        }
        return callSuccess;
    }

}
