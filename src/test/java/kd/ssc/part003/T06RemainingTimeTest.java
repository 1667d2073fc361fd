package kd.ssc.part003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;

import kd.ssc.testing.Scenario;

/** T6: processing tasks get their remaining time from the work calendar and an overdue state. */
public class T06RemainingTimeTest {
    @Test
    public void overdueWarningAndNormalStates() {
        Scenario run = Scenario.run("T06_remaining");
        JSONArray batch = run.effects(0, "sql").get(0).getJSONArray("batch");
        Map<Long, String> state = new HashMap<>();
        for (int i = 0; i < batch.size(); i++) {
            JSONArray p = batch.getJSONArray(i);
            state.put(p.getLong(2), p.getString(1));
        }
        // 3 h spent of 2 h: overdue; 1 h of 8 h: normal; 1.5 h of 2 h with 1 h warning: warning
        assertEquals("2", state.get(1L));
        assertEquals("1", state.get(2L));
        assertEquals("3", state.get(3L));
        assertEquals(3, state.size());
        // the task entity reads what the SQL wrote: "[id, resttime, expirestate]" rows
        Map<Long, String[]> read = new HashMap<>();
        for (String line : run.result(1).getString("value").split("\n")) {
            String[] v = line.replaceAll("[\\[\\]]", "").split(",\\s*");
            if (!"id".equals(v[0])) {
                read.put(Long.valueOf(v[0]), v);
            }
        }
        assertEquals("2", read.get(1L)[2]);
        assertEquals("1", read.get(2L)[2]);
        assertEquals("3", read.get(3L)[2]);
        assertTrue(new BigDecimal(read.get(1L)[1]).signum() < 0);
        assertEquals(new BigDecimal(String.valueOf(batch.getJSONArray(2).get(0))), new BigDecimal(read.get(3L)[1]).stripTrailingZeros());
    }

    /** Counting overdue quality tasks reads their check scheme's duration: 3 h spent of 2 h is overdue. */
    @Test
    public void overdueQualityTasksAreCounted() {
        Scenario run = Scenario.run("T06_qualitycount");
        assertEquals("[5]", String.valueOf(run.result(0).getJSONArray("value")));
    }
}
