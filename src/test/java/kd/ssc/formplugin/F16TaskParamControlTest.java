package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F16: the parameter list opens one selected parameter for editing; saving it stores the value and tells the list. */
public class F16TaskParamControlTest {
    private final Scenario run = Scenario.run("F16_paramcontrol");

    @Test
    public void editOneParameterAndSave() {
        assertEquals("tip", run.effects(0, "message").get(0).getString("kind"));
        JSONObject form = run.effects(0, "form").get(0);
        assertEquals("EDIT", form.getString("status"));
        assertEquals(5000000202L, form.getLongValue("pkId"));
        JSONObject upd = run.effects(1, "update").get(0);
        assertEquals("35", upd.getJSONObject("changed").getString("paramvalue"));
        assertEquals("ok", run.effects(1, "return").get(0).getString("data"));
        // the list's new button opens an empty parameter
        assertEquals("ADDNEW", run.effects(0, "form").get(1).getString("status"));
        // a link opens its own row, not the one selected
        assertEquals(5000000202L, run.effects(0, "form").get(2).getLongValue("pkId"));
    }
}
