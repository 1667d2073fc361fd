package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;

import kd.ssc.testing.Scenario;

/** The task list shows, per task, the vouchers generated from its bill (matched by bill type) and their status. */
public class F60TaskVoucherListTest {
    @Test
    public void voucherNumbersComeFromTheBillsTrackerRows() {
        JSONArray data = Scenario.run("F60_taskvoucherlist").effects(0, "control").get(0).getJSONArray("data");
        assertEquals(2, data.getJSONObject(0).getString("voucherno").split(";").length);
        assertEquals("V-003", data.getJSONObject(1).getString("voucherno"));
        assertNull(data.getJSONObject(2).get("voucherno"));
    }
}
