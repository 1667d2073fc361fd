/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubhost.Effects;

/** Which business rules run on which operations of a bill: kept in memory and recorded. */
public class OpBizRuleSetServiceHelper {
    private static final Map<String, Map<String, List<String>>> RULES = new ConcurrentHashMap<>();

    public static void saveOpBizRuleSet(String billNumber, String bizRuleId, List<String> operations) {
        RULES.computeIfAbsent(billNumber, b -> new ConcurrentHashMap<String, List<String>>())
                .put(bizRuleId, new ArrayList<>(operations));
        Effects.record("service", "service", "opbizruleset", "method", "save", "bill", billNumber, "rule", bizRuleId,
                "operations", operations);
    }

    public static void deleteOpBizRuleSet(String billNumber, String bizRuleId) {
        Map<String, List<String>> m = RULES.get(billNumber);
        if (m != null) {
            m.remove(bizRuleId);
        }
        Effects.record("service", "service", "opbizruleset", "method", "delete", "bill", billNumber, "rule", bizRuleId);
    }

    public static List<String> getOperations(String billNumber, String bizRuleId) {
        Map<String, List<String>> m = RULES.get(billNumber);
        return m == null || m.get(bizRuleId) == null ? new ArrayList<String>() : m.get(bizRuleId);
    }

    public static void clearCache() {
        Effects.record("service", "service", "opbizruleset", "method", "clearCache");
    }
}
