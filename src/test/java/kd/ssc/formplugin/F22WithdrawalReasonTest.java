package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F22: distributing withdrawal reasons refuses disabled ones, opens the deal dialog, and disabling syncs the deal table. */
public class F22WithdrawalReasonTest {
    private final Scenario run = Scenario.run("F22_withdrawal");

    @Test
    public void distributeChecksStateThenOpensDealDialogAndDisableSyncs() {
        List<JSONObject> msgs = run.effects(0, "message");
        assertEquals("tip", msgs.get(0).getString("kind"));
        JSONObject form = run.effects(0, "form").get(0);
        assertEquals("task_withdrawal_deal", form.getString("formId"));
        assertEquals(5000000101L, form.getJSONObject("params").getJSONArray("busUnpassReaList").getLongValue(0));
        assertEquals("100", form.getJSONObject("params").getString("sscid"));
        assertEquals("success", msgs.get(1).getString("kind"));
        assertEquals("0", run.effects(0, "update").get(0).getJSONObject("changed").getString("enable"));
        JSONObject sql = run.effects(0, "sql").get(0);
        assertTrue(sql.getString("sql").endsWith("in (5000000101)"));
        assertEquals(1, sql.getIntValue("rows"));
        // the reason's relation row, which the SQL disabled, is what the entity now reads
        JSONObject related = run.effects(0, "update").get(1);
        assertEquals("task_withdrawal_re", related.getString("entity"));
        assertEquals("0", related.getJSONObject("changed").getString("enable"));
        // a new reason's centre is the org the user creates it in
        assertEquals(100L, run.effects(2, "insert").get(0).getJSONObject("row").getLongValue("sscid"));
    }

    /** With no row selected, the distribute query opens unfiltered for the list's centre. */
    @Test
    public void distributeQueryWithoutSelectionOpensForTheListsCentre() {
        JSONObject form = run.effects(1, "form").get(0);
        assertEquals("task_withdrawal_re", form.getString("billFormId"));
        assertEquals("100", form.getJSONObject("params").getString("sscid"));
    }
}
