package kd.ssc.task.business.achieve.factor;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 因子计算接口
 */
public interface IFactorComputeEngine {

    /**
     * 计算单个因子值
     *
     * @param mainOrgId      考核主体的id
     * @param factorId       计算因子的id
     * @param assessType     考核对象的类型
     * @param assessObjectId 考核对象的id
     * @param startDate      因子值采集开始日期[包含]
     * @param endDate        因子值采集结束日期[包含]
     * @return 返回计算后的因子的值
     */
    Object computeFactorValue(Long mainOrgId, Long factorId, String assessType, Long assessObjectId, Date startDate, Date endDate);


    /**
     * 批量计算因子值
     *
     * @param mainOrgId       考核主体的id
     * @param factorId        计算因子的id
     * @param assessType      考核对象的类型
     * @param assessObjectIds 考核对象id集合
     * @param startDate       因子值采集开始日期[包含]
     * @param endDate         因子值采集结束日期[包含]
     * @return 返回计算后的因子的值
     */
    Map<Long, Object> batchComputeFactor(Long mainOrgId, Long factorId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate);
}
