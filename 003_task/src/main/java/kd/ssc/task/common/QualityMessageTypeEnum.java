/*
 * String codes that tell a quality-check message (0) from a rectification message (1).
 */
package kd.ssc.task.common;

/**
 * 质检消息类型
 * 0--质检消息
 * 1--整改消息
 */
public class QualityMessageTypeEnum {
    public static final String QUALITYCHECK = "0";
    public static final String QUALITYRECTIFY = "1";
}
