/*
 * Extracts the organization id for a get-groups call from the verifiedSlot object of the input
 * JSON. Blank input is rejected, unparsable input becomes error 400001, and a missing or zero id
 * becomes error 400002.
 */
package kd.ssc.mircoservice.validator;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.ssc.mircoservice.exception.FISSCBizException;
import kd.ssc.mircoservice.pojo.SmartcsGetGroupsVO;

/*******************************************************************************************
 * @apiNote : 微服务入参校验类
 *******************************************************************************************/
public class SmartGetGroupValidator extends BaseValidator {
    public static SmartcsGetGroupsVO validateAndTransferCallDTO(final String jsonString) {
        validateNotNullOrBlank(jsonString);
        SmartcsGetGroupsVO dto;
        try {
            // Only the nested verifiedSlot object is bound; other top-level fields are ignored,
            // and the result is null when the key is absent.
            dto = JSON.parseObject(jsonString).getObject("verifiedSlot", SmartcsGetGroupsVO.class);
        }catch (Exception e){
            throw new FISSCBizException(new ErrorCode("400001", ResManager.loadKDString("参数格式不正确。", "SmartcsServiceErrorHint_5", "ssc-task-common")));
        }
        // 缺少verifiedSlot时按组织为空处理
        Long orgId = dto == null ? null : dto.getCosmicOrg();
        // Example: {"verifiedSlot":{"cosmicOrg":0}} parses but fails here.
        if (null == orgId || orgId == 0L) {
            throw new FISSCBizException(new ErrorCode("400002", ResManager.loadKDString("组织不能为空。", "SmartcsServiceErrorHint_4", "ssc-task-common")));
        }
        return dto;
    }
}
