package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T5: the robot approves auto-process tasks awaiting audit into history; one whose insight check gives no answer stays. */
public class T05RobotAutoApproveTest {
    @Test
    public void autoTaskIsApprovedIntoHistory() {
        Scenario run = Scenario.run("T05_autoapprove");
        List<JSONObject> his = run.effects(0, "insert");
        JSONObject h = his.stream().filter(l -> "task_taskhistory".equals(l.getString("entity"))).findFirst().get();
        assertEquals(11L, h.getJSONObject("row").getLongValue("sourcetaskid"));
        assertEquals("3", h.getJSONObject("row").getString("state"));
        assertEquals("2", h.getJSONObject("row").getString("pooltype"));
        List<JSONObject> del = run.effects(0, "delete");
        assertEquals(2, del.size()); // task 12 is not an auto task
        assertEquals(11L, del.get(0).getLongValue("id"));
        // task 14's bill goes to an outside system: the robot is the task's person, mapped to its outside user
        assertEquals(14L, del.get(1).getLongValue("id"));
        assertEquals(true, his.stream().anyMatch(l -> l.getJSONObject("row").getLongValue("sourcetaskid") == 14L));
        // the outside system's bill earns its credit points, read from the task's history row
        JSONObject points = run.effects(0, "service").stream()
                .filter(l -> "directCreditPoints".equals(l.getString("method"))).findFirst().get();
        JSONObject dto = com.alibaba.fastjson2.JSON.parseArray(points.getString("args")).getJSONObject(0);
        assertEquals("BX-4", dto.getString("billNo"));
        assertEquals(7L, dto.getLongValue("userId"));
        JSONObject change = his.stream().filter(l -> "task_statechangehis".equals(l.getString("entity"))).findFirst().get();
        assertEquals(h.getLongValue("id"), change.getJSONObject("row").getLongValue("jobid"));
        // task 13's bill type asks for a data-insight check; with no answer it is not approved
        JSONObject idi = his.stream().filter(l -> "task_idischema_result".equals(l.getString("entity"))).findFirst().get();
        assertEquals(13L, idi.getJSONObject("row").getLongValue("taskid"));
        assertEquals("0", idi.getJSONObject("row").getString("schemapass"));
        JSONObject t13 = run.effects(0, "update").stream().filter(l -> l.getLongValue("id") == 13L).findFirst().get();
        assertEquals("0", t13.getJSONObject("changed").getString("autoprocessresult"));
    }

    /** An insight answer without isPass is a failed check: recorded, and the task is not approved. */
    @Test
    public void insightAnswerWithoutIsPassFailsTheCheck() {
        Scenario run = Scenario.runText("{\"context\": {\"userId\": 1, \"orgId\": 100}, \"data\": {"
                + "\"bos_formmeta\": [{\"id\": \"F1\", \"number\": \"er_dailyreimbursebill\"}],"
                + "\"task_taskbill_child\": [{\"id\": 401, \"datainsightschema\": [{\"fbasedataid\": {\"id\": 91, \"_entity\": \"idi_schema\", \"number\": \"SCH1\"}}]}],"
                + "\"task_taskbill\": [{\"id\": 302, \"bindbill\": {\"id\": \"F1\", \"_entity\": \"bos_formmeta\"}, \"entryentity\": [{\"tasktype\": 7, \"childpkid\": 401}]}],"
                + "\"er_dailyreimbursebill\": [{\"id\": 502, \"billno\": \"BX-3\"}],"
                + "\"stubhost_service\": [{\"id\": 1, \"app\": \"idi\", \"method\": \"executeSchemaNativeByList\", \"result\": \"{\\\"status\\\": \\\"success\\\", \\\"score\\\": 5}\"}],"
                + "\"task_task\": [{\"id\": 13, \"sscid\": 100, \"personid\": 1, \"billtype\": 302, \"billid\": \"502\", \"pooltype\": \"1\", \"state\": \"13\","
                + " \"tasktypeid\": 7, \"autoprocess\": \"1\", \"qualitysamplelibrary\": 0}]},"
                + "\"steps\": [{\"schedule\": \"kd.ssc.task.creditupdate.TaskAutoAppreval\", \"params\": {}}]}");
        JSONObject idi = run.effects(0, "insert").stream().filter(l -> "task_idischema_result".equals(l.getString("entity"))).findFirst().get();
        assertEquals("0", idi.getJSONObject("row").getString("schemapass"));
        JSONObject t13 = run.effects(0, "update").stream().filter(l -> l.getLongValue("id") == 13L).findFirst().get();
        assertEquals("0", t13.getJSONObject("changed").getString("autoprocessresult"));
    }
}
