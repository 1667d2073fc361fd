package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/**
 * Init wizard: each item shows only the operations its enabled config allows; export opens the clicked item's list;
 * import checks its permission and opens the import start form.
 */
public class F62InitWizardTest {
    @Test
    public void hidesUnconfiguredOperationsAndExportsTheClickedItem() {
        Scenario run = Scenario.run("F62_initwizard");
        List<JSONObject> controls = run.effects(0, "control");
        assertEquals("[\"task_import\"]", controls.get(0).getJSONArray("hideOperateItems[0]").toJSONString());
        assertEquals(2, controls.get(1).getJSONArray("hideOperateItems[2]").size());
        JSONObject params = run.effects(0, "form").get(0).getJSONObject("params");
        assertEquals("task_usergroup", params.getString("billFormId"));
        assertEquals("200", params.getString("sscId"));
        // import: the bound operation class runs after the import permission check
        assertEquals("4730fc9f000003ae", run.effects(0, "permission").get(1).getString("permItem"));
        JSONObject start = run.effects(0, "form").get(1);
        assertEquals("task_importstart", start.getString("formId"));
        assertEquals("task_usergroup", start.getJSONObject("params").getString("BillFormId"));
        assertEquals("SSC", start.getJSONObject("params").getString("sscNumber"));
    }
}
