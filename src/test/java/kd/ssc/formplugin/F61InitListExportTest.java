package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/**
 * The task-bill list, shown as bos_list as the init page opens it, starts the task-bill export once when opened
 * for a centre (with nothing selected there is nothing to export); opened plainly it does not; exporting selected
 * rows opens the export progress form.
 */
public class F61InitListExportTest {
    @Test
    public void exportStartsOnlyWhenOpenedFromTheInitPage() {
        Scenario run = Scenario.run("F61_initlist");
        assertEquals("200", run.effects(0, "filter").get(0).getJSONArray("default").getString(0)); // the init page's centre
        assertEquals("taskexporttaskbill", run.effects(0, "operation").get(0).getString("key"));
        // the list is shown as bos_list: the bill form's metadata binds the operation's class
        assertEquals("kd.ssc.task.formplugin.imports.TaskBillExportOperation", run.effects(0, "operation").get(0).getString("class"));
        assertEquals("暂无数据可以引出。", run.effects(0, "message").get(0).getString("text")); // nothing selected
        assertTrue(run.effects(1, "operation").isEmpty());
        // the selected rows export through the bound operation class into the preset import template
        com.alibaba.fastjson2.JSONObject progress = run.effects(2, "form").get(0);
        assertEquals("bos_exportdataprogress", progress.getString("formId"));
        assertEquals("task_taskbill4impt", progress.getJSONObject("params").getString("entitynumber"));
        assertEquals("1465052565409675264", progress.getJSONObject("params").getString("templateId"));
    }
}
