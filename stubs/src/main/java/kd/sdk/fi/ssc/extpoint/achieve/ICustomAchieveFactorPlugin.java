/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.sdk.fi.ssc.extpoint.achieve;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface ICustomAchieveFactorPlugin {
    Object getCustomAchieveFactor(Long mainOrgId, String assessType, Long assessObjectId, Date startDate, Date endDate);

    Map<Long, Object> getCustomAchieveFactorBatch(Long mainOrgId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate);
}
