/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stubhost.Effects;
import stubhost.Orgs;

/**
 * Base data visible to an org: stored rows of the entity whose "createorg" or "useorg" is that org,
 * or that name neither (shared data). Filters are given as "id in (visible ids)".
 */
public class BaseDataServiceHelper {
    public static List<Long> visibleIds(String entity, Collection<Long> orgIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : Orgs.safeRows(entity)) {
            Long create = Orgs.idOf(Orgs.value(r, "createorg"));
            Long use = Orgs.idOf(Orgs.value(r, "useorg"));
            boolean shared = (create == null || create == 0L) && (use == null || use == 0L);
            if (shared || (orgIds != null && (orgIds.contains(create) || orgIds.contains(use)))) {
                ids.add(Orgs.idOf(r.getPkValue()));
            }
        }
        return ids;
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "in", visibleIds(entity, Collections.singletonList(orgId)));
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeShared) {
        return new QFilter("id", "in", visibleIds(entity, orgIds));
    }

    public static QFilter getBaseDataIdInFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, orgId);
    }

    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
        Effects.record("service", "service", "basedata", "method", "refreshBaseDataUseRange", "entity", entity, "orgs", orgIds);
    }

    /** The work calendar of an org: the bd_workcalendar row whose "org" (or "createorg") is it. */
    public DynamicObject getWorkCalendar(long orgId, Date start, Date end) {
        for (String field : new String[] {"org", "createorg"}) {
            for (DynamicObject r : Orgs.safeRows("bd_workcalendar")) {
                if (Long.valueOf(orgId).equals(Orgs.idOf(Orgs.value(r, field)))) {
                    return r;
                }
            }
        }
        return null;
    }
}
