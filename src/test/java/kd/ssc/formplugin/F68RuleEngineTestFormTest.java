package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** The rule test form: a rule matches a bill only when that stored bill meets it; the rule compiles to a QFilter. */
public class F68RuleEngineTestFormTest {
    @Test
    public void ruleMatchesOnlyBillsMeetingIt() {
        Scenario run = Scenario.run("F68_ruletest");
        List<JSONObject> msgs = run.effects(0, "message");
        assertEquals("tip", msgs.get(0).getString("kind"));
        assertEquals("This bill exist", msgs.get(1).getString("text"));
        assertEquals("This bill does not exist", msgs.get(2).getString("text"));
        List<JSONObject> model = run.effects(0, "model");
        assertEquals("amount >= 100", model.get(model.size() - 1).getString("value"));
    }
}
