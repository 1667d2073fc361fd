package kd.ssc.part001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** S2: the notify schedule counts failed records retried often enough and messages the configured users. */
public class S2ExceptionNotifyTest {
    private final Scenario run = Scenario.run("S2_notify");

    @Test
    public void countOfFailedRecordsIsSentToUsersWithIds() {
        List<JSONObject> sent = run.effects(0, "service");
        assertEquals(1, sent.size());
        assertEquals("2 records need care", sent.get(0).getString("content"));
        assertEquals("[7,8]", sent.get(0).getJSONArray("userIds").toJSONString());
        // without retryTimes the schedule sends nothing
        assertTrue(run.effects(1, "service").isEmpty());
    }
}
