package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F24: a scheme's checkpoint pick leaves out the picked ones; the condition dialog drops a credit condition of another application object; a duration is checked against an unset warning time. */
public class F24QcSchemesTest {
    @Test
    public void checkpointPickAndConditionDialog() {
        Scenario run = Scenario.run("F24_qcschemes");
        List<JSONObject> forms = run.effects(0, "form");
        assertEquals("(id not in (501) and ssccenter = 100)", forms.get(0).getJSONArray("listFilters").getString(0));
        List<JSONObject> model = run.effects(0, "model");
        assertEquals("CP02", model.get(2).getString("value"));
        assertEquals("Dated in the claim period", model.get(3).getString("value"));
        assertEquals("confirmAppObjChange", run.effects(0, "message").get(0).getString("callback"));
        JSONObject dialog = forms.get(1).getJSONObject("params");
        assertEquals("er_dailyreimbursebill", dialog.getString("taskBill"));
        assertEquals("applier", dialog.getString("appObj"));
        assertEquals("", dialog.getString("creditJson"));
        assertEquals("(Amount > 100)", model.get(4).getString("value"));
        assertEquals("", model.get(6).getString("value"));
        assertEquals("taskduration", model.get(model.size() - 1).getString("field"));
        assertEquals("return", run.result(0).getString("effect"));
    }
}
