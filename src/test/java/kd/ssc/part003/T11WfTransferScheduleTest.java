/*
 * Runs the T11_wftransfer scenario and checks, in insertion order, the three comment rows its
 * first step writes: each row's decision type and the node name it records.
 */
package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T11: multi-level approvals of the last 60 days become third-party workflow comments, once per task. */
public class T11WfTransferScheduleTest {
    @Test
    public void approvalsBecomeCommentsWithDecisionAndNodeName() {
        List<JSONObject> ins = Scenario.run("T11_wftransfer").effects(0, "insert");
        assertEquals(3, ins.size());
        JSONObject pass = ins.get(0).getJSONObject("row");
        assertEquals("approve", pass.getString("decisiontype"));
        assertEquals("初审", pass.getString("subactivityname"));
        JSONObject reject = ins.get(1).getJSONObject("row");
        assertEquals("reject", reject.getString("decisiontype"));
        assertEquals("复审", reject.getString("subactivityname"));
        // The third row has no decision type, and getString yields null when the field is absent
        // or null.
        assertEquals(null, ins.get(2).getJSONObject("row").getString("decisiontype"));
    }
}
