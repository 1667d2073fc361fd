package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F19: a new processing-opinion card takes the dimensions of its task and bill type, and the bound bill's field tree. */
public class F19OpinionChildTest {
    private final Scenario run = Scenario.run("F19_opinionchild");

    @Test
    public void opinionsOfTheTypeAndBoundBillTree() {
        List<String> opinions = run.effects(0, "model").stream().filter(m -> "dealopinion".equals(m.getString("field")))
            .map(m -> m.getString("value")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("Check the invoice", "Pass"), opinions);
        JSONObject form = run.effects(0, "form").get(0);
        assertEquals("task_proptree", form.getString("formId"));
        assertEquals("er_dailybill", form.getJSONObject("params").getString("entityKey"));
        List<JSONObject> model = run.effects(0, "model");
        assertEquals("Amount", model.get(model.size() - 1).getString("value"));
        // a bill type without a bound bill asks for one
        assertEquals("请先选择绑定单据！", run.effects(3, "message").get(0).getString("text"));
    }

    @Test
    public void comparingValuesOfAComboFieldAndThePickedOneReturns() {
        JSONObject ret = run.effects(1, "close").get(0).getJSONObject("returnData");
        assertEquals("2", ret.getString("itemvalue"));
        assertEquals("Transfer", ret.getString("itemname"));
    }

    /** The opinion page saves the edited rows of the picked type: the stored row is kept, the new one added. */
    @Test
    public void opinionPageSavesTheDimensionRows() {
        com.alibaba.fastjson2.JSONArray rows = run.effects(2, "update").get(0).getJSONObject("changed")
            .getJSONArray("opiniontypeentry").getJSONObject(0).getJSONArray("dimensionentry");
        assertEquals(2, rows.size());
        assertEquals(70111L, rows.getJSONObject(0).getLongValue("id"));
        assertEquals(62L, rows.getJSONObject(1).getLongValue("expensetype"));
        assertEquals("Check meal receipts", rows.getJSONObject(1).getString("opinion"));
    }
}
