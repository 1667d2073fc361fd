package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T3: a clerk fetches one task by the rule of his group; a clerk whose group has no rule is refused. */
public class T03AskTaskTest {
    @Test
    public void clerkGetsTheOldestMatchingTask() {
        Scenario run = Scenario.run("T03_asktask");
        assertEquals(Arrays.asList(11), run.result(0).getJSONArray("value").toJavaList(Integer.class));
        JSONObject changed = run.effects(0, "update").get(0).getJSONObject("changed");
        assertEquals(1L, changed.getLongValue("personid"));
        assertEquals("1", changed.getString("pooltype"));
        assertEquals("error", run.result(1).getString("effect"));
        assertEquals("找不到适合当前用户的分配规则，请检查分配规则设置", run.result(1).getString("message"));
    }
}
