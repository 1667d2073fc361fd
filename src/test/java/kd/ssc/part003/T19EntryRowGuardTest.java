package kd.ssc.part003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T19: saving the embedded expense bill is refused when an entry that had rows has none left. */
public class T19EntryRowGuardTest {
    @Test
    public void emptiedEntryIsRefusedKeptEntryPasses() {
        Scenario run = Scenario.run("T19_entryguard");
        JSONObject err = run.result(1);
        assertEquals("error", err.getString("effect"));
        assertTrue(err.getString("message").contains("初始行数： 2， 当前行数： 0"));
        assertEquals("return", run.result(3).getString("effect"));
    }
}
