package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F20: copying common opinions to another centre replaces its opinions and keeps the tree (parents remapped). */
public class F20ApprovalOpinionCopyTest {
    private final Scenario run = Scenario.run("F20_copyopinions");

    @Test
    public void copyReplacesTargetAndRemapsParents() {
        assertEquals(5000000409L, run.effects(0, "delete").get(0).getLongValue("id"));
        List<JSONObject> ins = run.effects(0, "insert");
        assertEquals(3, ins.size());
        long newParent = ins.get(0).getLongValue("id");
        JSONObject child = ins.get(2).getJSONObject("row");
        assertEquals("01.01", child.getString("number"));
        assertEquals(newParent, child.getLongValue("parent"));
        assertEquals(5000000200L, child.getLongValue("sscid"));
        assertEquals("success", run.effects(0, "message").get(0).getString("kind"));
    }
}
