package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Quality check: the scheme's points load (default-correct ones passed); save records each point's result and the reform person. */
public class F27QualityCheckTest {
    @Test
    public void saveRecordsEachPointAndTheReformPerson() {
        Scenario run = Scenario.run("F27_qualitycheck");
        // submit with a point lacking its check note is refused and names the point
        assertEquals("请给名称为“Amount matches”的质检点填写质检说明。", run.effects(0, "message").get(0).getString("text"));
        List<JSONObject> records = run.effects(0, "insert");
        assertEquals(2, records.size());
        JSONObject failed = records.get(1).getJSONObject("row");
        assertEquals(1602L, failed.getLongValue("point"));
        assertEquals(false, failed.getBoolean("ischeckok"));
        assertEquals("Amount differs from invoice", failed.getJSONArray("entryentity").getJSONObject(0).getString("message"));
        assertEquals(true, records.get(0).getJSONObject("row").getBoolean("ischeckok"));
        assertEquals(11L, run.effects(0, "update").get(0).getJSONObject("changed").getLongValue("reformperson"));
        assertEquals("保存成功。", run.effects(0, "message").get(1).getString("text"));
        // submit-and-next on the saved page with a failed point and no reform person is refused
        assertEquals("整改人不能为空。", run.effects(1, "message").get(0).getString("text"));
        assertEquals(0, run.effects(1, "update").size());
    }

    @Test
    public void pageWithEveryPointPassedOpensAllPassedAndSubmits() {
        Scenario run = Scenario.run("F27_qualitycheck_allpass");
        assertEquals("return", run.result(0).getString("effect")); // no error on opening
        assertEquals(true, run.effects(0, "model").stream().filter(m -> "allpass".equals(m.getString("field")))
            .findFirst().get().getBoolean("value"));
        assertEquals(3, run.effects(0, "insert").stream().filter(r -> "task_qualitymessagerecord".equals(r.getString("entity"))).count());
        JSONObject task = run.effects(0, "update").get(0).getJSONObject("changed");
        assertEquals("21", task.getString("state"));
        assertEquals(1, task.getIntValue("qualityresult"));
    }
}
