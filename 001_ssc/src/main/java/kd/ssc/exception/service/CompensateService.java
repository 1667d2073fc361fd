package kd.ssc.exception.service;

/**
 * 补偿服务接口
 *
 */
public interface CompensateService {

    /**
     * 根据异常表数据，执行自动补偿逻辑
     */
    void compensate();
}
