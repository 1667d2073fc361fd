package kd.ssc.task.bill;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据数据处理接口：读取外部系统推送的单据数据（费用归属公司、税号、处理意见字段），
 * 并在审批时校验和组装回写数据。
 */
public interface TaskBillHandler {

    /**
     * 费用归属公司名称 -> 纳税识别号
     */
    Map<String, String> getCompanyTax(String metadatatType, String bizdata);

    /**
     * 费用归属公司id
     */
    Set<Long> getCompany(String metadatatType, String bizdata);

    /**
     * 处理意见/系数匹配用的字段（键 "fieldKey"）
     */
    HashMap<String, Object> getOpinionField(String metadatatType, String bizdata);

    /**
     * 审批前校验单据数据，不通过时抛出异常
     */
    void validate(DynamicObject billData, boolean isPass);

    /**
     * 组装回写外部系统的单据数据
     */
    Map<String, Object> pack(DynamicObject billData, boolean isPass);
}
