/*
 * Computes an on-duty-time factor for users of one shared service center over a date range. Only
 * assess type "2" is handled, and for any other type both entry points return null. Rows of
 * ssc_userondutytime are filtered by date, user and center, then grouped twice: first per user and
 * day, folding each day's dutytimebitset through TimeBitSetAggFunction, then per user, adding
 * those daily values with StringFieldSumAggFunction into one BigDecimal. The single-object method
 * wraps its id in a singleton set and reuses the batch path.
 */
package kd.ssc.task.business.achieve.preset;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.ssc.extpoint.achieve.ICustomAchieveFactorPlugin;
import kd.ssc.achieve.StringFieldSumAggFunction;
import kd.ssc.achieve.TimeBitSetAggFunction;

public class OnDutyTimeCompute implements ICustomAchieveFactorPlugin {

    private static final String ALGO_KEY =
            "fi.ssc.achieve.OnDutyTimeCompute";

    @Override
    public Object getCustomAchieveFactor(Long mainOrgId, String assessType, Long assessObjectId, Date startDate, Date endDate) {
        // A null map means the assess type was rejected; a non-null map with no value for the id
        // becomes 0.
        Map<Long, Object> values = computeFactorValues(mainOrgId, assessType, Collections.singleton(assessObjectId), startDate, endDate);
        if (values != null) {
            return values.get(assessObjectId) != null ? values.get(assessObjectId) : 0;
        }
        return null;
    }


    @Override
    public Map<Long, Object> getCustomAchieveFactorBatch(Long mainOrgId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate) {
        return computeFactorValues(mainOrgId, assessType, assessObjectIds, startDate, endDate);
    }

    private Map<Long, Object> computeFactorValues(Long mainOrgId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate) {
        if (!"2".equals(assessType)) {
            return null;
        }
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("daten", ">=", startDate);
        filters[0].and(new QFilter("daten", "<=", endDate));
        filters[1] = new QFilter("userid", "in", assessObjectIds);
        filters[2] = new QFilter("sscid", "=", mainOrgId);
        String selectFields = "userid,daten,dutytimebitset";
        Map<Long, Object> result = new HashMap<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet(ALGO_KEY,
                "ssc_userondutytime",
                selectFields,
                filters,
                null)) {
            // The per-day grouping must run first, because the per-user sum reads the
            // dutyTimeOfOneDay column that this aggregation produces.
            DataSet oneDay = dSet.groupBy(new String[]{"userid", "daten"})
                    .agg(new TimeBitSetAggFunction(), "dutytimebitset", "dutyTimeOfOneDay").finish();
            // When no rows matched, the second grouping is skipped and the map stays empty until
            // the zero-filling below.
            if (oneDay.hasNext()) {
                DataSet dutyTime = oneDay.groupBy(new String[]{"userid"})
                        .agg(new StringFieldSumAggFunction(), "dutyTimeOfOneDay", "dutyTime").finish();
                for (Row row : dutyTime) {
                    result.put(row.getLong("userid"), row.getBigDecimal("dutyTime"));
                }
            }
        }

        // Every requested id ends up with a value: users without duty records get Integer 0, while
        // the others hold a BigDecimal sum, so callers receive mixed numeric types.
        for (Long assessObj : assessObjectIds) {
            result.computeIfAbsent(assessObj, k -> 0);
        }
        return result;
    }
}
