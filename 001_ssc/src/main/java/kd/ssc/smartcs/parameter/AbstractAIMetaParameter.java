package kd.ssc.smartcs.parameter;

/**
 * description: AI元数据输入参数
 */
public abstract class AbstractAIMetaParameter {
}
