package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T2: with the rebuilt engine on, the staff list of a task shows the members of the groups its rule matches; the clerk picked there gets the task, and a batch goes to the chosen clerk. */
public class T02ManualDistributionTest {
    @Test
    public void ruleMatchedStaffAndBatchAssignment() {
        Scenario run = Scenario.run("T02_manualdis");
        // rule 401 takes the task through group 31: only Ann is offered, not Bob of group 32
        List<JSONObject> grid = run.effects(0, "model").stream().filter(m -> m.containsKey("addRows")).collect(java.util.stream.Collectors.toList());
        JSONObject row = grid.get(grid.size() - 1).getJSONArray("values").getJSONObject(0);
        assertEquals(1, grid.get(grid.size() - 1).getIntValue("addRows"));
        assertEquals(1L, row.getLongValue("usernum"));
        assertEquals(31L, row.getLongValue("usergroup"));
        assertEquals(401L, run.effects(0, "insert").get(0).getJSONObject("row").getLongValue("matchruleid"));
        // the user picks Ann's row and clicks OK: the single task goes to her at once
        JSONObject mine = run.effects(0, "update").stream().filter(u -> "task_task".equals(u.getString("entity"))).findFirst().get();
        assertEquals(5000000013L, mine.getLongValue("id"));
        assertEquals("1", mine.getJSONObject("changed").getString("pooltype"));
        assertEquals(1L, mine.getJSONObject("changed").getLongValue("personid"));
        assertEquals(1, JSON.parseObject(run.effects(0, "close").get(0).getString("returnData")).getIntValue("totalSuccessCount"));
        List<JSONObject> upd = run.effects(2, "update");
        assertEquals(2, upd.size());
        JSONObject changed = upd.get(0).getJSONObject("changed");
        assertEquals("1", changed.getString("pooltype"));
        assertEquals(1L, changed.getLongValue("personid"));
        assertEquals(31L, changed.getLongValue("usergroup"));
        assertEquals(9L, run.effects(2, "insert").get(0).getJSONObject("row").getLongValue("operatorid"));
        assertEquals(2, run.effects(2, "publish").size());
        assertEquals(2, JSON.parseObject(run.effects(2, "close").get(0).getString("returnData")).getIntValue("totalSuccessCount"));
    }
}
