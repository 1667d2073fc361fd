/*
 * Loads or builds the period statistics rows for a shared-service center, its user groups and its
 * users, in som_task_ssc, som_task_group and som_task_user. Each row is found by its selectfilter
 * text: the center id, then a period text from DateHelper picked by timeDim ("1" day, "3" year,
 * anything else month), then the group or user id where there is one. The load-or-create methods
 * query matching primary keys, load those rows, remove the matched entries from the caller's
 * collection, and build unsaved objects for what is left. The cache methods only read rows through
 * like filters.
 */
package kd.ssc.task.business.boardv2.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class DataHelper {

    /**
     * 获取当前共享中心统计数据
     */
    public static DynamicObject getSscCurDyo(long sscId, String timeDim) {
        // The key is the center id followed by the period text. For example, sscId 12 with timeDim
        // "1" gives "12" plus the current day text. A null timeDim falls through to the month
        // branch, because "1".equalsIgnoreCase(null) is false.
        String selectFilter;
        // 时间维度：1-日，3-年，其他-月
        if ("1".equalsIgnoreCase(timeDim)) {
            selectFilter = sscId + DateHelper.getCurDay();
        } else if ("3".equalsIgnoreCase(timeDim)) {
            selectFilter = sscId + DateHelper.getCurYear();
        } else {
            selectFilter = sscId + DateHelper.getCurMonth();
        }
        QFilter qFilter = new QFilter("selectfilter", "=", selectFilter);
        DynamicObject sscCurDyo;
        // When no row matches, the result is a new object that is not saved here, with querydate
        // set to now, so the caller must save it for the next call to find it.
        if (QueryServiceHelper.exists("som_task_ssc", qFilter.toArray())) {
            sscCurDyo = BusinessDataServiceHelper.loadSingle("som_task_ssc", qFilter.toArray());
        } else {
            sscCurDyo = BusinessDataServiceHelper.newDynamicObject("som_task_ssc");
            sscCurDyo.set("sscid_id", sscId);
            sscCurDyo.set("querydate", new Date());
            sscCurDyo.set("timedim", timeDim);
            sscCurDyo.set("selectfilter", selectFilter);
        }
        return sscCurDyo;
    }

    /**
     * 获取当前共享中心统计数据
     */
    public static List<DynamicObject> getSscCurDyo(long sscId, Collection<String> dateCol, String timeDim) {
        // Keys are the center id joined with each caller-supplied date text, so those texts must
        // already be in the form the period key uses.
        List<DynamicObject> sscCurDyoList = new ArrayList<>(dateCol.size());
        List<String> selectFilters = new ArrayList<>(dateCol.size());
        for (String date : dateCol) {
            selectFilters.add(sscId + date);
        }

        // The pattern has to produce the same text as the entries in dateCol. Each loaded row's
        // querydate is formatted with it and removed from dateCol, so a date written in another
        // form stays in the collection and a second object is built for a period that already has
        // a row.
        SimpleDateFormat dateFormat;
        if ("1".equalsIgnoreCase(timeDim)) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        } else if ("3".equalsIgnoreCase(timeDim)) {
            dateFormat = new SimpleDateFormat("yyyy");
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM");
        }
        QFilter qFilter = new QFilter("selectfilter", "in", selectFilters);
        // Only primary keys are queried first, so the full load runs only when at least one key
        // matched.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("som_task_ssc", qFilter.toArray(), null, -1);
        if (!ids.isEmpty()) {
            DynamicObject[] sscCurDyoArr = BusinessDataServiceHelper.load(ids.toArray(),
                    EntityMetadataCache.getDataEntityType("som_task_ssc"));
            for (DynamicObject dyo : sscCurDyoArr) {
                // This changes the caller's collection, so dateCol must be modifiable. Afterwards
                // it holds only the dates that had no stored row.
                dateCol.remove(dateFormat.format(dyo.getDate("querydate")));
            }
            sscCurDyoList.addAll(Arrays.asList(sscCurDyoArr));
        }

        // New rows take querydate from their own date text rather than from now. Their
        // selectfilter is the same key that was queried, so once saved they match the next lookup.
        for (String date : dateCol) {
            DynamicObject sscCurDyo = BusinessDataServiceHelper.newDynamicObject("som_task_ssc");
            sscCurDyo.set("sscid_id", sscId);
            try {
                sscCurDyo.set("querydate", dateFormat.parse(date));
            } catch (ParseException e) {
                //ignore
            }
            sscCurDyo.set("timedim", timeDim);
            sscCurDyo.set("selectfilter", sscId + date);
            sscCurDyoList.add(sscCurDyo);
        }
        return sscCurDyoList;
    }

    /**
     * 取出当前共享中心的数据
     *
     */
    public static DynamicObject getSscCurDyoFromCache(long sscId, String timeDim) {
        // Uses the same key as the single-row getSscCurDyo but only reads, so nothing is created
        // when no row matches.
        String selectFilter;
        if ("1".equalsIgnoreCase(timeDim)) {
            selectFilter = sscId + DateHelper.getCurDay();
        } else if ("3".equalsIgnoreCase(timeDim)) {
            selectFilter = sscId + DateHelper.getCurYear();
        } else {
            selectFilter = sscId + DateHelper.getCurMonth();
        }
        QFilter qFilter = new QFilter("selectfilter", "=", selectFilter);
        return BusinessDataServiceHelper.loadSingle("som_task_ssc", qFilter.toArray());
    }

    /**
     * 从缓存中取出共享中心统计数据
     *
     */
    public static List<DynamicObject> getSscCurDyoFromCache(String selectFilter, String selectFilterNotLike, String selectFields, String orderBy) {
        // Both patterns are applied exactly as given, so the caller supplies any wildcards. The
        // cached map's values are copied into a new list.
        QFilter qFilter = new QFilter("selectfilter", "like", selectFilter).and("selectfilter", "not like", selectFilterNotLike);
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache("som_task_ssc", selectFields, qFilter.toArray(), orderBy).values());
    }

    /**
     * 从缓存中取出共享中心统计数据
     *
     */
    public static List<DynamicObject> getSscCurDyoFromCache(String selectFilter, String selectFilterNotLike) {
        // Same as the overload above, but it loads every field and applies no ordering argument.
        QFilter qFilter = new QFilter("selectfilter", "like", selectFilter).and("selectfilter", "not like", selectFilterNotLike);
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache("som_task_ssc", qFilter.toArray()).values());
    }

    /**
     * 获取当前共享中心统计_员工组数据
     */
    public static List<DynamicObject> getGroupCurDyo(long sscId, Collection<Long> userGroupIds, String timeDim) {
        List<DynamicObject> groupCurDyoList = new ArrayList<>(userGroupIds.size());
        // One key per group: center id, then current period text, then group id. For example,
        // sscId 12 and group 34 give "12" plus the period text plus "34".
        List<String> selectFilters = new ArrayList<>(userGroupIds.size());
        for (Long userGroupId : userGroupIds) {
            if ("1".equalsIgnoreCase(timeDim)) {
                selectFilters.add(sscId + DateHelper.getCurDay() + userGroupId);
            } else if ("3".equalsIgnoreCase(timeDim)) {
                selectFilters.add(sscId + DateHelper.getCurYear() + userGroupId);
            } else {
                selectFilters.add(sscId + DateHelper.getCurMonth() + userGroupId);
            }
        }
        QFilter qFilter = new QFilter("selectfilter", "in", selectFilters);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("som_task_group", qFilter.toArray(), null, -1);
        if (!ids.isEmpty()) {
            DynamicObject[] groupCurDyoArr = BusinessDataServiceHelper.load(ids.toArray(),
                    EntityMetadataCache.getDataEntityType("som_task_group"));
            for (DynamicObject dyo : groupCurDyoArr) {
                // Removal goes by the boxed usergroup_id, so userGroupIds must be modifiable and
                // ends up holding only groups without a stored row.
                userGroupIds.remove(dyo.getLong("usergroup_id"));
            }
            groupCurDyoList.addAll(Arrays.asList(groupCurDyoArr));
        }

        for (Long userGroupId : userGroupIds) {
            DynamicObject groupCurDyo = BusinessDataServiceHelper.newDynamicObject("som_task_group");
            groupCurDyo.set("sscid_id", sscId);
            groupCurDyo.set("usergroup_id", userGroupId);
            // New group rows stamp querydate with now and rebuild the same key that was queried.
            groupCurDyo.set("querydate", new Date());
            groupCurDyo.set("timedim", timeDim);
            if ("1".equalsIgnoreCase(timeDim)) {
                groupCurDyo.set("selectfilter", sscId + DateHelper.getCurDay() + userGroupId);
            } else if ("3".equalsIgnoreCase(timeDim)) {
                groupCurDyo.set("selectfilter", sscId + DateHelper.getCurYear() + userGroupId);
            } else {
                groupCurDyo.set("selectfilter", sscId + DateHelper.getCurMonth() + userGroupId);
            }
            groupCurDyoList.add(groupCurDyo);
        }
        return groupCurDyoList;
    }

    /**
     * 从缓存中取出当前共享中心统计_员工组的数据
     * @param sscId  共享中心id
     * @param timeDim 时间维度
     */
    public static List<DynamicObject> getGroupCurDyoFromCache(long sscId, String timeDim) {
        String selectFilter;
        String selectFilterNotLike = "";
        if ("1".equalsIgnoreCase(timeDim)) {
            selectFilter = sscId + DateHelper.getCurDay();
        } else if ("3".equalsIgnoreCase(timeDim)) {
            selectFilter = sscId + DateHelper.getCurYear();
            // For the year dimension, keys with "-" right after the year text are excluded, which
            // drops the finer-period rows that share the year prefix.
            selectFilterNotLike = sscId + DateHelper.getCurYear() + "-%";
        } else {
            selectFilter = sscId + DateHelper.getCurMonth();
            // Excludes day keys, which add a "-" segment after the month text.
            selectFilterNotLike = sscId + DateHelper.getCurMonth() + "-%";
        }
        // The trailing '%' makes this a prefix match, so every group row of the center in the
        // current period is picked up whatever its group id. Rows whose usergroup_id is 0 are left
        // out.
        QFilter qFilter = new QFilter("selectfilter", "like", selectFilter + '%').and("selectfilter", "not like", selectFilterNotLike).and("usergroup_id", "!=", 0L);
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache("som_task_group", qFilter.toArray()).values());
    }

    /**
     * Same filter as the method above, but only selectFields are loaded. Results are sorted
     * ascending by aveaginggroup, read as a double, where null or non-numeric text counts as 0.
     * For example, "3.5", "abc" and "1" come back in the order "abc", "1", "3.5".
     */
    public static List<DynamicObject> getGroupCurDyoFromCache(long sscId, String timeDim, String selectFields) {
        String selectFilter;
        String selectFilterNotLike = "";
        if ("1".equalsIgnoreCase(timeDim)) {
            selectFilter = sscId + DateHelper.getCurDay();
        } else if ("3".equalsIgnoreCase(timeDim)) {
            selectFilter = sscId + DateHelper.getCurYear();
            selectFilterNotLike = sscId + DateHelper.getCurYear() + "-%";
        } else {
            selectFilter = sscId + DateHelper.getCurMonth();
            selectFilterNotLike = sscId + DateHelper.getCurMonth() + "-%";
        }
        QFilter qFilter = new QFilter("selectfilter", "like", selectFilter + '%').and("selectfilter", "not like", selectFilterNotLike).and("usergroup_id", "!=", 0L);
        return BusinessDataServiceHelper.loadFromCache("som_task_group", selectFields, qFilter.toArray(), null)
                .values().stream().sorted(Comparator.comparingDouble(a -> NumberUtils.toDouble(a.getString("aveaginggroup"), 0))).collect(Collectors.toList());
    }


    /**
     * 获取当前共享中心统计_员工数据
     */
    public static List<DynamicObject> getUserCurDyo(long sscId, Collection<Long> userIds, String timeDim) {
        List<DynamicObject> userCurDyoList = new ArrayList<>(userIds.size());
        // One key per user: center id, then current period text, then user id, in the same form
        // the group keys use.
        List<String> selectFilters = new ArrayList<>(userIds.size());
        for (Long userId : userIds) {
            if ("1".equalsIgnoreCase(timeDim)) {
                selectFilters.add(sscId + DateHelper.getCurDay() + userId);
            } else if ("3".equalsIgnoreCase(timeDim)) {
                selectFilters.add(sscId + DateHelper.getCurYear() + userId);
            } else {
                selectFilters.add(sscId + DateHelper.getCurMonth() + userId);
            }
        }
        QFilter qFilter = new QFilter("selectfilter", "in", selectFilters);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("som_task_user", qFilter.toArray(), null, -1);
        if (!ids.isEmpty()) {
            DynamicObject[] userCurDyoArr = BusinessDataServiceHelper.load(ids.toArray(),
                    EntityMetadataCache.getDataEntityType("som_task_user"));
            for (DynamicObject dyo : userCurDyoArr) {
                // Removes each loaded user from the caller's userIds, which must therefore be
                // modifiable. The remaining ids are the users that get new objects below.
                userIds.remove(dyo.getLong("user_id"));
            }
            userCurDyoList.addAll(Arrays.asList(userCurDyoArr));
        }

        for (Long userId : userIds) {
            DynamicObject userCurDyo = BusinessDataServiceHelper.newDynamicObject("som_task_user");
            userCurDyo.set("sscid_id", sscId);
            userCurDyo.set("user_id", userId);
            // New user rows take querydate as now and a selectfilter matching the queried key.
            // They stay unsaved until the caller stores them.
            userCurDyo.set("querydate", new Date());
            userCurDyo.set("timedim", timeDim);
            if ("1".equalsIgnoreCase(timeDim)) {
                userCurDyo.set("selectfilter", sscId + DateHelper.getCurDay() + userId);
            } else if ("3".equalsIgnoreCase(timeDim)) {
                userCurDyo.set("selectfilter", sscId + DateHelper.getCurYear() + userId);
            } else {
                userCurDyo.set("selectfilter", sscId + DateHelper.getCurMonth() + userId);
            }
            userCurDyoList.add(userCurDyo);
        }
        return userCurDyoList;
    }

}
