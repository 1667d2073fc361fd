/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.sdk.fi.ssc.extpoint.disRebuild;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

public interface IStateChangeService {
    void stateChange(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess, Map<String, Object> disTaskOldValue);
}
