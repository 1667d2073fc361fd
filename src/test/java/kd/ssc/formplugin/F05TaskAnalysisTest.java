/*
 * Takes the value of the result at index 1, a table with a column index and rows, and checks the
 * second row's subject, state and expiry cells.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F05: the analysis data provider answers the tasks the list's filter selects, with states and expiry named. */
public class F05TaskAnalysisTest {
    private final Scenario run = Scenario.run("F05_qinganalysis");

    @Test
    public void providerAnswersFilteredTasksWithNamedStates() {
        JSONObject data = run.result(1).getJSONObject("value");
        // dataindex maps each column name to its position in a row, so cells are read by name
        // rather than by fixed position.
        JSONObject index = data.getJSONObject("dataindex");
        JSONArray rows = data.getJSONArray("rows");
        assertEquals(2, rows.size());
        JSONArray second = rows.getJSONArray(1);
        assertEquals("Hotel", second.getString(index.getIntValue("subject")));
        assertEquals("暂挂", second.getString(index.getIntValue("state")));
        assertEquals("超期", second.getString(index.getIntValue("expirestate")));
    }
}
