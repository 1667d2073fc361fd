package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Credit board configs: a delete is refused for several rows and for a config the board data refers to. */
public class F33CreditBoardTest {
    @Test
    public void onlyTheUnreferencedConfigIsDeleted() {
        Scenario run = Scenario.run("F33_creditboard");
        List<String> tips = run.effects(0, "message").stream().map(m -> m.getString("text")).collect(Collectors.toList());
        assertEquals("请选择一行数据。", tips.get(0));
        assertEquals("存在引用关系不能被删除。", tips.get(1));
        List<JSONObject> deletes = run.effects(0, "delete");
        assertEquals(1, deletes.size());
        assertEquals(702L, deletes.get(0).getLongValue("id"));
        assertEquals("[701]", run.result(0).getString("value"));
    }
}
