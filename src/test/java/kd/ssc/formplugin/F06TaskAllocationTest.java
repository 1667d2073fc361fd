package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F06: batch reassignment moves tasks to the chosen clerk, refuses the one he already holds, and reports the tally; a few tasks are assigned from the workload page itself. */
public class F06TaskAllocationTest {
    private final Scenario run = Scenario.run("F06_allocation");

    @Test
    public void reassignsAllButTheClerksOwnTask() {
        List<Long> moved = run.effects(1, "update").stream()
            .filter(u -> u.getJSONObject("changed").getLongValue("personid") == 5000000012L)
            .map(u -> u.getLong("id")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList(5000001301L, 5000001303L), moved);
        JSONObject tally = JSON.parseObject(run.effects(1, "close").get(0).getString("returnData"));
        assertEquals(3, tally.getIntValue("totalTaskCount"));
        assertEquals(2, tally.getIntValue("totalSuccessCount"));
        assertEquals("EX-2：分配失败，重分配人员与现处理人相同。", tally.getString("errorMsg"));
        // the workload page itself: with all group members listed, the chosen row's clerk gets both tasks
        List<Long> toAnn = run.effects(2, "update").stream()
            .filter(u -> u.getJSONObject("changed").getLongValue("personid") == 5000000011L)
            .map(u -> u.getLong("id")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList(5000001301L, 5000001302L), toAnn);
        assertEquals(2, JSON.parseObject(run.effects(2, "close").get(0).getString("returnData")).getIntValue("totalSuccessCount"));
        // a task waiting for images is skipped and left as it was
        assertEquals(0, run.effects(2, "update").stream().filter(u -> u.getLongValue("id") == 5000001304L).count());
    }
}
