/*
 * Turns the transfer-to-agent JSON into a SmartcsCustomerServiceVO. Blank input is rejected first,
 * any parse or binding failure becomes error 400001, and a missing or empty staffIds set becomes
 * error 400002. groupName is not checked.
 */
package kd.ssc.mircoservice.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.ssc.mircoservice.exception.FISSCBizException;
import kd.ssc.mircoservice.pojo.SmartcsCustomerServiceVO;

/*******************************************************************************************
 * @apiNote : 微服务入参校验类
 *******************************************************************************************/
public class SmartCustomerServiceValidator extends BaseValidator {

    public static SmartcsCustomerServiceVO validateAndTransferCallDTO(final String jsonString) {
        validateNotNullOrBlank(jsonString);
        SmartcsCustomerServiceVO dto;
        // Catching Exception maps every parse or binding error, for example a non-JSON string, to
        // the same format error.
        try {
            JSONObject jsonObject = JSON.parseObject(jsonString);
            dto =  jsonObject.toJavaObject(SmartcsCustomerServiceVO.class);
        }catch (Exception e){
            throw new FISSCBizException(new ErrorCode("400001", ResManager.loadKDString("参数格式不正确。", "SmartcsServiceErrorHint_5", "ssc-task-common")));
        }

        Set<Long> staffIds = dto.getStaffIds();
        // For {"groupName":"g","staffIds":[]} parsing succeeds, but this check throws 400002.
        if (null == staffIds || staffIds.isEmpty()) {
            throw new FISSCBizException(new ErrorCode("400002", ResManager.loadKDString("客服分组不能为空。", "SmartcsServiceErrorHint_3", "ssc-task-common")));
        }
        return dto;
    }
}
