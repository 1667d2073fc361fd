/*
 * Reads the JSON answers of six steps of the smart customer-service scenario. Steps 0, 2 and 3
 * list the enabled groups and the staff of a group, while steps 1, 4 and 5 answer with refusal
 * codes.
 */
package kd.ssc.part001;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** S15: the smart customer-service calls answer enabled groups and staff, and refuse bad input with codes. */
public class S15SmartcsServiceTest {
    private final Scenario run = Scenario.run("S15_smartcsservice");

    /**
     * Each step's result carries its answer as a JSON string under "value", so it is parsed again
     * before any field can be read.
     */
    private JSONObject answer(int step) {
        return JSON.parseObject(run.result(step).getString("value"));
    }

    @Test
    public void enabledGroupsAndStaffOfTheGroup() {
        JSONArray groups = answer(0).getJSONArray("data");
        // Group numbers are compared as an ordered list, so the answer must give G01 before G02.
        assertEquals(Arrays.asList("G01", "G02"), groups.stream().map(g -> ((JSONObject) g).getString("number")).collect(java.util.stream.Collectors.toList()));
        JSONArray staffs = answer(2).getJSONObject("data").getJSONArray("staffs");
        assertEquals(1, staffs.size());
        assertEquals("Ann", staffs.getJSONObject(0).getString("name"));
        assertEquals(2, answer(3).getJSONObject("data").getJSONArray("staffs").size());
    }

    @Test
    public void badInputIsRefusedWithItsCode() {
        assertEquals("400002", answer(1).getString("code"));
        assertEquals("400002", answer(4).getString("code"));
        assertEquals("400001", answer(5).getString("code"));
    }
}
