/*
 * Checks the opinion-copy scenario. Step 0 must delete the target centre's existing opinion and
 * insert four copied rows. Step 1 must cancel the save of a second default opinion and show its
 * message.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F20: copying common opinions to another centre keeps the tree; one default opinion per operation. */
public class F20ApprovalOpinionCopyTest {
    private final Scenario run = Scenario.run("F20_copyopinions");

    @Test
    public void copyReplacesTargetAndRemapsParents() {
        assertEquals(5000000409L, run.effects(0, "delete").get(0).getLongValue("id"));
        List<JSONObject> ins = run.effects(0, "insert");
        assertEquals(4, ins.size());
        // The first insert is taken as the copied parent. The fourth row, numbered 01.01, must
        // point at that new id rather than the source parent's id, and must carry target centre
        // 5000000200.
        long newParent = ins.get(0).getLongValue("id");
        JSONObject child = ins.get(3).getJSONObject("row");
        assertEquals("01.01", child.getString("number"));
        assertEquals(newParent, child.getLongValue("parent"));
        assertEquals(5000000200L, child.getLongValue("sscid"));
        assertEquals("success", run.effects(0, "message").get(0).getString("kind"));
    }

    @Test
    public void secondDefaultOpinionForAnOperationIsNotSaved() {
        assertEquals("当前审批操作已存在默认展示项，请勿重复配置。", run.effects(1, "message").get(0).getString("text"));
        assertEquals(true, run.effects(1, "operation").get(0).getBooleanValue("cancelled"));
    }
}
