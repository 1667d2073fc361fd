package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/**
 * A list opened from the init page for a centre starts the task-bill export once; opened plainly it does not;
 * exporting selected rows opens the export progress form.
 */
public class F61InitListExportTest {
    @Test
    public void exportStartsOnlyWhenOpenedFromTheInitPage() {
        Scenario run = Scenario.run("F61_initlist");
        assertEquals("200", run.effects(0, "filter").get(0).getJSONArray("default").getString(0)); // the init page's centre
        assertEquals("taskexporttaskbill", run.effects(0, "operation").get(0).getString("key"));
        assertTrue(run.effects(1, "operation").isEmpty());
        // the selected rows export through the bound operation class into the preset import template
        com.alibaba.fastjson2.JSONObject progress = run.effects(2, "form").get(0);
        assertEquals("bos_exportdataprogress", progress.getString("formId"));
        assertEquals("task_taskbill4impt", progress.getJSONObject("params").getString("entitynumber"));
        assertEquals("1465052565409675264", progress.getJSONObject("params").getString("templateId"));
    }
}
