package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F47: the upload preparation takes the audited tasks of the month after the last mark, with each bill's mapped amount. */
public class F47AlgorithmModelTest {
    @Test
    public void auditedTasksOfTheNextMonthAwaitUpload() {
        Scenario run = Scenario.run("F47_algomodel");
        List<JSONObject> rows = run.effects(0, "insert");
        assertEquals(2, rows.size());
        JSONObject passed = rows.get(0).getJSONObject("row");
        JSONObject failed = rows.get(1).getJSONObject("row");
        assertEquals("61", passed.getString("taskid"));
        assertEquals("3", passed.getString("fstate"));
        assertEquals(1200.5, passed.getDoubleValue("fmoney"), 1e-6);
        assertEquals("62", failed.getString("taskid"));
        assertEquals("4", failed.getString("fstate"));
        assertEquals(80.0, failed.getDoubleValue("fmoney"), 1e-6);
        assertEquals("A", failed.getString("fcreditlevel"));
        assertEquals("0", failed.getString("status"));
    }

    @Test
    public void uploadedTasksAreNotBuiltAgainOnceTheTableIsCleared() {
        // task 61 was built and uploaded already; clearing its row must not move the start back
        Scenario run = Scenario.run("F47_algomodel_uploaded");
        List<String> built = run.effects(0, "insert").stream()
                .map(l -> l.getJSONObject("row").getString("taskid")).collect(Collectors.toList());
        assertFalse(built.contains("61"));
        assertTrue(built.contains("62"));
    }
}
