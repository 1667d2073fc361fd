/*
 * Two JUnit tests replay scripted scenarios through Scenario and read back what each step
 * recorded, looked up by step index and effect kind. The first uses a stored scenario: step 0
 * shows and downloads monitor logs, and step 1 disables a scenario. The second builds its scenario
 * inline as JSON, with two list steps that fire their actions while no row is selected.
 */
package kd.ssc.part003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T18: an exception record shows its newest monitor log and downloads only a non-empty one; disabling a scenario disables its exceptions. */
public class T18ExceptionMonitorTest {
    @Test
    public void newestLogFirstAndEmptyLogIsNotDownloaded() {
        Scenario run = Scenario.run("T18_exceptionmonitor");
        // The log texts are collected in the order the model received them, so the first and last
        // entries show the sort order.
        List<String> shown = run.effects(0, "model").stream().map(l -> l.getString("value")).collect(Collectors.toList());
        assertEquals("latest failure", shown.get(0));
        assertEquals("old failure", shown.get(shown.size() - 1));
        assertTrue(run.effects(0, "file").get(0).getString("name").startsWith("异常信息_"));
        // A single file effect, together with the message below, shows that one log was downloaded
        // and the other was refused.
        assertEquals(1, run.effects(0, "file").size());
        JSONObject tip = run.effects(0, "message").get(0);
        assertEquals("日志详情为空。", tip.getString("text"));
        // disabling a scenario disables its open exceptions with a handling record
        JSONObject ex = run.effects(1, "update").stream().filter(l -> "ssc_exception".equals(l.getString("entity"))).findFirst().get();
        assertEquals(702L, ex.getLongValue("id"));
        assertEquals("C", ex.getJSONObject("changed").getString("status"));
        assertEquals(1, ex.getJSONObject("changed").getJSONArray("handle_entry").size());
    }

    @Test
    public void editingASolutionWithNothingSelectedAsksForOneRow() {
        // The inline JSON gives the user and org context, one scenario definition row, and steps
        // that each name a form, a list plugin and the event to fire; since no rows are listed as
        // selected, both events run on an empty selection.
        Scenario run = Scenario.runText("{\"context\": {\"userId\": 1, \"orgId\": 100},"
            + " \"data\": {\"ssc_scenario_def\": [{\"id\": 801, \"number\": \"S1\", \"name\": \"Scenario\"}]},"
            + " \"steps\": [{\"form\": \"ssc_scenario_def\", \"kind\": \"list\","
            + " \"plugin\": \"kd.ssc.task.monitor.ScenarioDefTreeListPlugin\", \"events\": [{\"on\": \"itemClick\","
            + " \"key\": \"toolbarap\", \"item\": \"bar_edit_solution\", \"operation\": \"edit_solution\"}]},"
            + " {\"form\": \"ssc_exception\", \"kind\": \"list\", \"plugin\": \"kd.ssc.task.monitor.admin.AdminExceptionListPlugin\","
            + " \"events\": [{\"on\": \"operation\", \"key\": \"show_solution\"}]}]}");
        assertEquals("请选择一条数据。", run.effects(0, "message").get(0).getString("text"));
        // An empty error list shows the refusal reached the user as a message, not as a thrown
        // failure.
        assertTrue(run.effects(0, "error").isEmpty());
        // the exception list's show-solution refuses an empty selection too
        assertEquals("不支持批量操作，请重新选择数据。", run.effects(1, "message").get(0).getString("text"));
        assertTrue(run.effects(1, "error").isEmpty());
    }
}
