package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** F39: a recount of on-duty hours takes at most 31 days and replaces each chosen day's hours from the work calendar. */
public class F39OnDutyTimeTest {
    @Test
    public void recountReplacesTheChosenDays() {
        Scenario run = Scenario.run("F39_ondutytime");
        assertEquals("选择的日期范围不能超过31天", run.effects(0, "message").get(0).getString("text"));
        List<Long> deleted = run.effects(0, "delete").stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList(51L), deleted);
        // two days, two users: the centre's morning-only day, then its full day
        List<Double> hours = run.effects(0, "insert").stream()
                .map(i -> i.getJSONObject("row").getDoubleValue("ondutytime")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList(3.0, 3.0, 7.0, 7.0), hours);
        assertEquals(1, run.effects(0, "close").size());
    }
}
