package kd.ssc.part004;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** B8: a process instance may be urged only while its current workflow task is a shared-service task. */
public class B8UrgeCheckTest {
    private final Scenario run = Scenario.run("B8_urge");

    @Test
    public void onlyInstancesWithATaskForTheirCurrentAssignmentMayBeUrged() {
        JSONObject v = run.result(0).getJSONObject("value");
        assertEquals(Boolean.TRUE, v.getBoolean("701"));
        assertEquals(Boolean.FALSE, v.getBoolean("702")); // no task for assignment 4002
        assertEquals(Boolean.FALSE, v.getBoolean("703")); // no current task
        assertEquals(Boolean.FALSE, v.getBoolean("704")); // two parallel branches, neither with a task
        assertEquals("字段类型仅支持布尔类型", run.result(1).getString("message"));
    }
}
