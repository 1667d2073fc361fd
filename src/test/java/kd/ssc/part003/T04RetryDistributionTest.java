package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T4: the exception monitor retries a failed automatic distribution; other kinds are not retried. */
public class T04RetryDistributionTest {
    @Test
    public void failedTaskIsDistributedOnRetry() throws Exception {
        Scenario run = Scenario.run("T04_retrydis");
        assertEquals(true, run.result(0).getBooleanValue("value"));
        JSONObject changed = run.effects(0, "update").get(0).getJSONObject("changed");
        assertEquals(1L, changed.getLongValue("personid"));
        assertEquals("13", changed.getString("state"));
        // a task the robot did not pass is re-distributed the same way; a manual fetch is not retried
        assertEquals(true, run.result(1).getBooleanValue("value"));
        assertEquals(1L, run.effects(1, "update").get(0).getJSONObject("changed").getLongValue("personid"));
        assertEquals(false, run.result(2).getBooleanValue("value"));
        // task 13 has no bill type and matches no rule: the monitor record names a retry that exists
        JSONObject retry = JSONObject.parseObject(run.effects(3, "insert").stream()
                .filter(l -> "ssc_exception".equals(l.getString("entity"))).findFirst().get()
                .getJSONObject("row").getString("retryparam"));
        assertEquals(1, retry.getIntValue("disType"));
        Class.forName(retry.getString("className")).getMethod(retry.getString("method"), long.class, int.class);
    }
}
