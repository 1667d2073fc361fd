package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T16: smart-assignment skill indicators from the tasks' last distribution operation. */
public class T16SkillIndicatorsTest {
    @Test
    public void smartAssignmentCountAndRate() {
        Scenario run = Scenario.run("T16_skills");
        JSONObject res = run.result(0).getJSONObject("value");
        // in the window only task 1 was last smart-assigned (task 2 was reassigned by hand later)
        assertEquals(1, res.getIntValue("totalCount"));
        JSONArray idx = res.getJSONArray("data");
        assertEquals("2", idx.getJSONObject(0).getString("value"));
        assertEquals("66.67%", idx.getJSONObject(1).getString("value"));
        // approval-prediction indicators: predictions in the window, latest model's accuracy and its gain
        JSONObject approval = run.result(1).getJSONObject("value");
        assertEquals(2, approval.getIntValue("totalCount"));
        assertEquals("85.00%", approval.getJSONArray("data").getJSONObject(0).getString("value"));
        assertEquals("+5.0%", approval.getJSONArray("data").getJSONObject(2).getString("value"));
    }
}
