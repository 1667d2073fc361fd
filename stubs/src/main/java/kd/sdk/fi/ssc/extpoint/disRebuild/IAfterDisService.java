/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.sdk.fi.ssc.extpoint.disRebuild;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

public interface IAfterDisService {
    void afterDisSingle(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess);

    void afterDisBatch(DisTypeEnum disType, List<DynamicObject> disTaskList);
}
