package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;

import kd.ssc.testing.Scenario;

/** The work-bill list fills each row's next auditors from the open tasks of that bill. */
public class F54WorkBillListTest {
    private final Scenario run = Scenario.run("F54_workbilllist");

    @Test
    public void nextAuditorsComeFromTheBillsTasks() {
        JSONArray data = run.effects(0, "control").get(0).getJSONArray("data");
        assertEquals("Alice,Bob", data.getJSONObject(0).getString("nextauditor"));
        assertEquals("", data.getJSONObject(1).getString("nextauditor"));
    }

    /** View source: the service flow, given the bill's fields in order, answers the URL the template opens. */
    @Test
    public void viewSourceOpensTheUrlTheServiceFlowAnswers() {
        assertEquals("[flow_src, [WB1, 5501, er_dailyreimbursebill, x=1]]", run.effects(1, "service").get(0).getString("args"));
        assertEquals("https://src.example.test/bill/5501", run.effects(1, "form").get(0).getString("url"));
    }
}
