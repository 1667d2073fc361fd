package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T3: with the rebuilt engine on, a clerk fetches the oldest task his group's rule matches; in a centre with no rule for him he is refused. */
public class T03AskTaskTest {
    @Test
    public void clerkGetsTheOldestMatchingTask() {
        Scenario run = Scenario.run("T03_asktask");
        JSONObject update = run.effects(0, "update").get(0);
        assertEquals(11L, update.getLongValue("id"));
        assertEquals(1L, update.getJSONObject("changed").getLongValue("personid"));
        assertEquals("1", update.getJSONObject("changed").getString("pooltype"));
        assertEquals("成功获取1条任务。", run.effects(0, "close").get(0).getJSONObject("returnData").getString("success"));
        assertEquals("找不到适合当前用户的分配规则，请检查分配规则设置",
                run.effects(1, "close").get(0).getJSONObject("returnData").getString("parent"));
    }
}
