package kd.ssc.part001;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** S4: a workflow node creates a task for its bill; a task type the bill type does not take is recorded, not created. */
public class S4CreateTaskByWorkflowTest {
    private final Scenario run = Scenario.run("S4_wfcreate");

    private JSONObject inserted(int step, String entity) {
        return run.effects(step, "insert").stream().filter(i -> entity.equals(i.getString("entity")))
                .findFirst().get().getJSONObject("row");
    }

    @Test
    public void tasksAreCreatedFromTheBillAndItsImages() {
        JSONObject task = inserted(0, "task_task");
        assertEquals(task.getLongValue("id"), run.result(0).getLongValue("value"));
        assertEquals("880001", task.getString("assignid"));
        assertEquals(7, task.getIntValue("creator"));
        assertEquals(true, task.getBoolean("imageok"));
        // the uploaded image reports to the workflow node as the scanner
        JSONObject wf = run.effects(0, "service").get(0);
        assertEquals("addWFCommon", wf.getString("method"));
        assertEquals(8, inserted(0, "wf_trdhicomment").getIntValue("userid"));
        // no image yet for bill 3002: the task waits for it
        assertEquals(false, inserted(1, "task_task").getBoolean("imageok"));
        assertEquals("11", inserted(1, "task_task").getString("state"));
    }

    @Test
    public void taskTypeNotCreatedByWorkflowIsRecordedAsNotCompensable() {
        assertEquals("error", run.result(2).getString("effect"));
        JSONObject rec = inserted(2, "task_exceptionrecord");
        assertEquals("4", rec.getString("exceptiontype"));
        assertEquals("1", rec.getString("iscompensate"));
        assertEquals(true, run.effects(2, "insert").stream().noneMatch(i -> "task_task".equals(i.getString("entity"))));
    }
}
