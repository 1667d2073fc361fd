package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;

import kd.ssc.testing.Scenario;

/** The work-bill list fills each row's next auditors from the open tasks of that bill. */
public class F54WorkBillListTest {
    @Test
    public void nextAuditorsComeFromTheBillsTasks() {
        JSONArray data = Scenario.run("F54_workbilllist").effects(0, "control").get(0).getJSONArray("data");
        assertEquals("Alice,Bob", data.getJSONObject(0).getString("nextauditor"));
        assertEquals("", data.getJSONObject(1).getString("nextauditor"));
    }
}
