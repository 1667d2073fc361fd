/*
 * Checks the operation card scenario through two steps of one shared run. Step 0 must fill
 * operationnumber rows with the stored operations in order and open the task_operationlist picker,
 * and step 1 must fill no such rows and show the manual-entry message instead.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F14: a bill type's operation card lists its stored operations and takes a picked one into a new row. */
public class F14OperationDefinitionTest {
    private final Scenario run = Scenario.run("F14_operationdef");

    /**
     * Turns the step's model writes into "row:value" strings, so the row index and the order are
     * compared together.
     */
    private List<String> ops(int step) {
        return run.effects(step, "model").stream().filter(m -> "operationnumber".equals(m.getString("field")))
            .map(m -> m.getIntValue("row") + ":" + m.getString("value")).collect(Collectors.toList());
    }

    @Test
    public void storedOperationsThenPickedOne() {
        assertEquals(java.util.Arrays.asList("0:submit", "1:audit", "2:unaudit"), ops(0));
        assertEquals("task_operationlist", run.effects(0, "form").get(0).getString("formId"));
    }

    @Test
    public void billTypeWithoutEntityAsksForManualEntry() {
        assertEquals(0, ops(1).size());
        JSONObject msg = run.effects(1, "message").get(0);
        assertEquals("此单据不存在实体,请手工录入", msg.getString("text"));
    }
}
