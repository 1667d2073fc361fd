package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.formplugin.imports.TaskBatchImportPlugin;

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

    /** An import file with two rows of one bill number still creates that task bill, from its first row. */
    @Test
    public void importedRowsWithOneNumberMakeOneTaskBill() throws Exception {
        Scenario.runText("{\"context\": {\"userId\": 1, \"orgId\": 100}, \"data\": {\"bos_org\": [{\"id\": 200, \"number\": \"SSC\"}]}}");
        TaskBatchImportPlugin plugin = new TaskBatchImportPlugin();
        plugin.setBillFormId("task_taskbill4impt");
        // The host calls the import plugin's save with the file's rows.
        Method save = TaskBatchImportPlugin.class.getDeclaredMethod("save", List.class, ImportLogger.class);
        save.setAccessible(true);
        save.invoke(plugin, Arrays.asList(row("Loan"), row("Loan again")), new ImportLogger());
        assertEquals("Loan", QueryServiceHelper.queryOne("task_taskbill", "name", new QFilter("number", "=", "TB9").toArray()).getString("name"));
    }

    private static ImportBillData row(String name) {
        JSONObject data = JSONObject.parseObject("{\"number\": \"TB9\", \"ssccenter\": {\"id\": 200}, \"externalerp\": {\"id\": 5},"
                + " \"bindbill\": {\"id\": \"F1\"}, \"entryentityfield\": [], \"childbillentryentity\": []}");
        data.put("name", name);
        data.put("orgCollection", new java.util.ArrayList<>(Collections.singletonList(200L)));
        return new ImportBillData(data, 1, 1);
    }
}
