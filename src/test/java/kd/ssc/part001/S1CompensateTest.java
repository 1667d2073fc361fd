package kd.ssc.part001;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** S1: the compensation schedule retries due exception records and writes the outcome back on each. */
public class S1CompensateTest {
    private final Scenario run = Scenario.run("S1_compensate");

    private JSONObject changed(int step, long id) {
        return run.effects(step, "update").stream()
                .filter(u -> "task_exceptionrecord".equals(u.getString("entity")) && u.getLongValue("id") == id)
                .findFirst().map(u -> u.getJSONObject("changed")).orElse(null);
    }

    @Test
    public void dueRecordsAreRetriedAndMarked() {
        List<JSONObject> tasks = run.effects(0, "insert").stream()
                .filter(i -> "task_task".equals(i.getString("entity"))).collect(Collectors.toList());
        assertEquals(2, tasks.size());
        assertEquals("3001", tasks.get(0).getJSONObject("row").getString("billid"));
        assertEquals("1", changed(0, 501).getString("compensatestatus"));
        // a workflow record (type 1) re-creates its task on the same workflow node
        assertEquals("880006", tasks.get(1).getJSONObject("row").getString("assignid"));
        assertEquals("1", changed(0, 506).getString("compensatestatus"));
        // a task already exists for bill 3002: counted as compensated
        assertEquals("1", changed(0, 502).getString("compensatestatus"));
        assertEquals(3, changed(0, 502).getIntValue("retrycounts"));
        // bill type 99 is missing: stays failed, one more retry, reason kept
        assertEquals(1, changed(0, 503).getIntValue("retrycounts"));
        assertEquals("业务单据类型不存在", changed(0, 503).getString("failurereason"));
        // no bill id (504) and too many retries (505): untouched
        assertEquals(null, changed(0, 504));
        assertEquals(null, changed(0, 505));
        assertEquals(4, run.effects(0, "insert").stream()
                .filter(i -> "task_exceptionhistory".equals(i.getString("entity"))).count());
        // manual retry from the list (F57): 503 fails again, 504 cannot be compensated
        assertEquals("重新执行成功0条，失败2条。", run.effects(1, "message").get(0).getString("text"));
        assertEquals(2, changed(1, 503).getIntValue("retrycounts"));
    }
}
