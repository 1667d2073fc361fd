package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;

import kd.ssc.testing.Scenario;

/** T6: processing tasks get their remaining time from the work calendar and an overdue state. */
public class T06RemainingTimeTest {
    @Test
    public void overdueWarningAndNormalStates() {
        JSONArray batch = Scenario.run("T06_remaining").effects(0, "sql").get(0).getJSONArray("batch");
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
    }
}
