/*
 * Converts the JSON text of the exception-notification settings into an ExcRecordNotifyArgs with
 * the platform serializer.
 */
package kd.ssc.exception.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.ssc.exception.pojo.ExcRecordNotifyArgs;

/**
 * @Description:解析异常通知参数JSON
 */
public class ExcRecordNotifyArgsParser {
    public static ExcRecordNotifyArgs parseArgs(String args) {
        return SerializationUtils.fromJsonString(args, ExcRecordNotifyArgs.class);
    }
}
