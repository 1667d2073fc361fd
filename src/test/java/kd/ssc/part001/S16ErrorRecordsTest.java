/*
 * Reads the rows inserted in steps 0 to 2 of the error-record scenario and the deletions of step
 * 3. It checks the column cuts, the user id, the lower-cased app ids, the retry count and which
 * old record is cleared first.
 */
package kd.ssc.part001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** S16: error records are saved (texts cut to their columns, app ids lower-cased) and old ones cleared. */
public class S16ErrorRecordsTest {
    private final Scenario run = Scenario.run("S16_errorrecords");

    @Test
    public void errorsAreRecordedAndOldRecordsCleared() {
        JSONObject platform = run.effects(0, "insert").get(0).getJSONObject("row");
        // The stack trace column holds exactly 200 characters, while its tag column keeps a longer
        // text than that.
        assertEquals(200, platform.getString("stacktrace").length());
        assertTrue(platform.getString("stacktrace_tag").length() > 200);
        assertEquals(7, platform.getIntValue("userid"));
        JSONObject rec = run.effects(1, "insert").get(0).getJSONObject("row");
        assertEquals("ssc", rec.getString("appid"));
        assertEquals("{\"billId\":\"9001\"}", rec.getString("exceptparam"));
        JSONObject rec2 = run.effects(2, "insert").get(0).getJSONObject("row");
        assertEquals("eas", rec2.getString("appid"));
        assertEquals(1, rec2.getIntValue("retry"));
        assertEquals(2, run.effects(3, "delete").size());
        assertEquals(701, run.effects(3, "delete").get(0).getIntValue("id"));
    }
}
