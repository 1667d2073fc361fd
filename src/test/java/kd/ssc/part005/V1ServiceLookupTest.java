/*
 * Checks the V1_service_lookup run: the failure message at index 1 names
 * ExtrapointDataUpgradeServiceImpl, and the first insert at index 2 is a workflow comment row for
 * task 4201 by user 11 with source system ssc.
 */
package kd.ssc.part005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** V1: ssc/task services called across apps are found through ServiceFactory and run. */
public class V1ServiceLookupTest {
    private final Scenario run = Scenario.run("V1_service_lookup");

    @Test
    public void taskServiceWritesTheWorkflowCommentAndUnbuiltServicesFail() {
        assertTrue(run.result(1).getString("message").contains("ExtrapointDataUpgradeServiceImpl"));
        JSONObject comment = run.effects(2, "insert").get(0).getJSONObject("row");
        assertEquals(4201, comment.getIntValue("taskid"));
        assertEquals(11, comment.getIntValue("userid"));
        assertEquals("ssc", comment.getString("sourcesystem"));
    }
}
