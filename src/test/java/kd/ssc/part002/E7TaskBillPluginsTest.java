package kd.ssc.part002;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

public class E7TaskBillPluginsTest {
    @Test
    public void loanBillRebalancesReceiptAndTripOrdersOpenTheirBill() {
        Scenario loan = Scenario.run("E7_dailyloanbill");
        // opened under the approval page: the loaded bill shows the task creator's picture and credit panel
        assertEquals(21, loan.effects(1, "form").get(0).getJSONObject("params").getIntValue("userid"));
        assertEquals("/img/ann.png", loan.effects(1, "control").stream().filter(c -> "imageap".equals(c.getString("key"))).findFirst().get().getString("url"));
        List<JSONObject> model = loan.effects(1, "model");
        assertEquals("280", model.get(1).getString("value")); // locapproved = 280 x rate 1
        assertEquals("380", model.get(2).getString("value")); // receipt 350 + the 30 added
        List<JSONObject> controls = loan.effects(1, "control");
        assertEquals("$380.00", controls.get(controls.size() - 1).getJSONObject("floatBottomData").getString("oriapproved"));

        Scenario trip = Scenario.run("E7_tripplane");
        List<JSONObject> forms = trip.effects(0, "form");
        assertEquals("er_staffhotelbill", forms.get(0).getString("formId")); // row 2 is the hotel order
        assertEquals("5201", forms.get(0).getString("pkId"));
        assertEquals("5102", forms.get(1).getString("pkId"));
        assertEquals(0, trip.effects(1, "form").size()); // PL-9: no such order, nothing opens
    }

    @Test
    public void tripLoanCheckUsesRateAndCurrencyOfTheSameExpenseRow() {
        Scenario trip = Scenario.run("E7_tripreimburse");
        // loaded under the approval page: the applicant's position shows, and the original check amount with several currencies
        assertEquals("Sales rep", trip.effects(1, "control").stream().filter(c -> "position".equals(c.getString("key"))).findFirst().get().getString("text"));
        assertEquals(true, trip.effects(1, "control").stream().filter(c -> "checkamountori".equals(c.getString("key"))).findFirst().get().getBoolean("visible"));
        JSONObject ori = trip.effects(1, "model").stream().filter(m -> "checkamountori".equals(m.getString("field"))).findFirst().get();
        assertEquals("33", ori.getString("value")); // 100 / row 0's rate 3 at row 0's precision 0
        List<JSONObject> oris = trip.effects(1, "model").stream().filter(m -> "checkamountori".equals(m.getString("field"))).collect(Collectors.toList());
        assertEquals("20", oris.get(oris.size() - 1).getString("value")); // a second edit is converted too: 60 / 3
    }
}
