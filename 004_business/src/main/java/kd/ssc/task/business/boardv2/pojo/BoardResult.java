/*
 * Holds a board response: a map from org id to name, and chart data keyed by string, kept in
 * insertion order by the LinkedHashMap.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoardResult {

    private Map<Long, String> org;

    private final Map<String, ChartData> data = new LinkedHashMap<>(32);

    public void setOrg(Map<Long, String> org) {
        this.org = org;
    }

    public Map<Long, String> getOrg() {
        return org;
    }

    public Map<String, ChartData> getData() {
        return data;
    }
}
