package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F04: the professional task administration list is behind the licence and is refused. */
public class F04TaskAdministrateTest {
    private final Scenario run = Scenario.run("F04_administrate");

    @Test
    public void proAdministrationIsRefusedByTheLicence() {
        assertFalse(run.effects(0, "license").get(0).getBooleanValue("hasLicense"));
        JSONObject cancel = run.effects(0, "form").get(0);
        assertEquals("cancelOpen", cancel.getString("action"));
        assertEquals("task_proadminister", cancel.getString("formId"));
    }
}
