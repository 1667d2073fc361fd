package kd.ssc.part003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T1: the schedule distributes waiting tasks by rule to an on-duty member; a task outside the rule's orgs fails, also in the rebuilt engine. */
public class T01AutoDistributionTest {
    @Test
    public void tasksInTheRulesOrgsGoToTheOnDutyClerk() {
        Scenario run = Scenario.run("T01_autodis");
        Map<Long, JSONObject> changed = run.effects(0, "update").stream()
                .collect(Collectors.toMap(l -> l.getLong("id"), l -> l.getJSONObject("changed")));
        assertEquals(1L, changed.get(11L).getLongValue("personid"));
        assertEquals("13", changed.get(11L).getString("state"));
        assertEquals(1L, changed.get(12L).getLongValue("personid"));
        // distribution exception for the branch's task
        assertEquals("10", changed.get(13L).getString("state"));
        assertEquals(2, run.effects(0, "publish").size());
        // with enableDisRebuild switched on, the schedule runs the rebuilt engine: it tries the failed task again and records why it fails
        JSONObject detail = run.effects(2, "insert").get(0).getJSONObject("row");
        assertEquals(13L, detail.getLongValue("taskid"));
        assertEquals(false, detail.getBooleanValue("success"));
        assertTrue(detail.getString("detail_tag").contains("组织匹配失败"));
        // its bill's last handler (Bob) is off duty: an older handler of the same bill is not tried
        assertEquals(0L, run.effects(2, "update").get(0).getJSONObject("changed").getLongValue("personid"));
    }

    /** Credit delay counts from the image upload when it comes after creation: uploaded 30 min ago, a 60 min wait holds the task. */
    @Test
    public void creditDelayCountsFromTheLaterImageUpload() {
        Scenario run = Scenario.run("T01_creditdelay");
        assertTrue(run.effects(0, "update").stream().noneMatch(l -> l.getJSONObject("changed").containsKey("usergroup")));
    }

    /** The quality-task lookups prepare without failing when no pending task array is given. */
    @Test
    public void qualityJobPreparesWithoutPendingTasks() {
        assertEquals("return", Scenario.run("T01_creditdelay").result(1).getString("effect"));
    }
}
