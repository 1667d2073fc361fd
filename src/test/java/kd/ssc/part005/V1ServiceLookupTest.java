/*
 * Runs one scenario and checks its results. Steps 0 to 2 return JSON text that is parsed again
 * before the checks, and step 4 must fail with a message naming ExtrapointDataUpgradeServiceImpl.
 * Step 5 must insert one comment row for task 4201 and user 11 with source system ssc.
 */
package kd.ssc.part005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** V1: ssc/task services called across apps are found through ServiceFactory and run. */
public class V1ServiceLookupTest {
    private final Scenario run = Scenario.run("V1_service_lookup");

    @Test
    public void smartCustomerServiceAnswersFromTheStoredGroupsAndStaff() {
        // The step's value is itself a JSON string, so it is parsed a second time to reach its
        // code and data.
        JSONObject groups = JSON.parseObject(run.result(0).getString("value"));
        assertEquals("200", groups.getString("code"));
        assertEquals("G1", groups.getJSONArray("data").getJSONObject(0).getString("number")); // enabled, by number
        assertEquals(2, groups.getJSONArray("data").size());
        JSONObject staff = JSON.parseObject(run.result(1).getString("value"));
        assertEquals(1, staff.getJSONObject("data").getJSONArray("staffs").size()); // Bob's entry is disabled
        assertEquals("400002", JSON.parseObject(run.result(2).getString("value")).getString("code"));
    }

    @Test
    public void taskServiceWritesTheWorkflowCommentAndUnbuiltServicesFail() {
        assertTrue(run.result(4).getString("message").contains("ExtrapointDataUpgradeServiceImpl"));
        JSONObject comment = run.effects(5, "insert").get(0).getJSONObject("row");
        assertEquals(4201, comment.getIntValue("taskid"));
        assertEquals(11, comment.getIntValue("userid"));
        assertEquals("ssc", comment.getString("sourcesystem"));
    }
}
