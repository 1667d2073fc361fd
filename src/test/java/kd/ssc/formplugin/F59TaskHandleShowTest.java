package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** The voucher-action picker: un-ticking preview clears the rest, ticking save re-ticks preview; OK returns the codes. */
public class F59TaskHandleShowTest {
    @Test
    public void returnsTheTickedActionCodes() {
        Scenario run = Scenario.run("F59_taskhandleshow");
        JSONObject data = run.effects(0, "close").get(0).getJSONObject("returnData");
        assertEquals("1,3,", data.getString("code"));
        assertEquals(2, data.getString("textvalue").split(",").length);
        assertEquals("", run.effects(1, "close").get(0).getJSONObject("returnData").getString("code"));
    }
}
