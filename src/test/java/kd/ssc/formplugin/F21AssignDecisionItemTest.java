package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F21: the decision item list opens the assign dialog for enabled items; the dialog saves only the missing relations. */
public class F21AssignDecisionItemTest {
    private final Scenario run = Scenario.run("F21_assigndecision");

    @Test
    public void savesMissingRelationsAndReportsOk() {
        List<String> pairs = run.effects(0, "insert").stream().map(i -> i.getJSONObject("row"))
            .map(r -> r.getLong("decisionitem") + "/" + r.getLong("billtypeid")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("5000000005/302", "5000000006/301", "5000000006/302"), pairs);
        assertEquals("assignok", run.effects(0, "close").get(0).getString("returnData"));
        JSONObject params = run.effects(2, "form").get(0).getJSONObject("params");
        assertEquals("100", params.getString("sscid"));
        assertEquals(5000000005L, params.getJSONArray("decisionitemlist").getLongValue(0));
        // a new item's centre is the org the user creates it in
        assertEquals(100L, run.effects(3, "insert").get(0).getJSONObject("row").getLongValue("sscid"));
    }

    @Test
    public void disabledItemsOrNoCentreAreRefused() {
        assertEquals("tip", run.effects(2, "message").get(0).getString("kind"));
        assertTrue(run.effects(1, "insert").isEmpty());
        assertEquals("tip", run.effects(1, "message").get(0).getString("kind"));
    }
}
