package kd.ssc.part002;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

public class E3EasCreateTaskTest {
    @Test
    public void createsTasksFromEasDataWithMappedApplier() {
        Scenario s = Scenario.run("E3_eascreatetask");
        JSONObject t1 = s.effects(0, "insert").get(0).getJSONObject("row");
        assertEquals("12", t1.getString("creator")); // EASU12 mapped to user 12
        assertEquals("A1", t1.getString("assignid"));
        assertEquals("P1", t1.getString("procinstid"));
        assertEquals("Expense claim BX-001", t1.getString("subject"));
        assertEquals(11, s.effects(1, "insert").get(0).getJSONObject("row").getIntValue("creator")); // unmapped: current user
        assertEquals("error", s.result(2).getString("effect")); // unknown bill type
    }

    /** The loan bill handed in is stored on its task with its expense type resolved; the coefficients follow it (E9). */
    @Test
    public void loanTasksKeepTheirBillAndTakeTheCoefficientOfItsExpenseType() {
        Scenario s = Scenario.run("E3_easloanbilldata");
        assertEquals(93L, expenseTypeOf(s.effects(0, "insert").get(0)).getLongValue("id")); // EASET93 found by its easid
        JSONObject newType = s.effects(1, "insert").get(0);
        assertEquals("task_expensetype", newType.getString("entity")); // EASET94 is new to the app
        assertEquals("EASET94", newType.getJSONObject("row").getString("easid"));
        assertEquals(newType.getLongValue("id"), expenseTypeOf(s.effects(1, "insert").get(1)).getLongValue("id"));
        assertEquals(2.5, s.effects(2, "update").get(0).getJSONObject("changed").getDoubleValue("coefficient"), 1e-9);
        assertEquals(1.2, s.effects(2, "update").get(1).getJSONObject("changed").getDoubleValue("coefficient"), 1e-9); // header's
    }

    private static JSONObject expenseTypeOf(JSONObject taskInsert) {
        JSONObject bill = JSON.parseObject(taskInsert.getJSONObject("row").getString("bizdata_tag"));
        return bill.getJSONArray("entries").getJSONObject(0).getJSONObject("expensetype");
    }
}
