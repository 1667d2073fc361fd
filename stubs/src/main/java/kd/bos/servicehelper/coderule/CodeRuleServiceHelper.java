/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Numbers by coding rule: the prefix is that of the entity's bos_coderule row (field prefix), then
 * the date (yyyyMMdd) and a running number of six digits per entity and org.
 */
public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        String prefix = "";
        for (DynamicObject r : stubhost.Store.rows("bos_coderule")) {
            if (entityNumber.equals(r.getString("bizobjectid")) || entityNumber.equals(r.getString("entity"))) {
                prefix = r.getString("prefix");
            }
        }
        int n = COUNTERS.computeIfAbsent(entityNumber + "/" + orgId, k -> new AtomicInteger()).incrementAndGet();
        return prefix + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", n);
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            out[i] = getNumber(entityNumber, dataEntity, orgId);
        }
        return out;
    }
}
