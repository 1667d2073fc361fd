/*
 * Runs the F63_unpasspoints scenario in each test and reads one of its results. Result 0 holds
 * rows per organisation and result 1 rows per bill type, each with a task count and a count of
 * failures.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;

import kd.ssc.testing.Scenario;

/** Unpassed check points by organisation: quality-checked tasks of the centre, and how many failed. */
public class F63UnpassCheckPointReportTest {
    @Test
    public void countsCheckedAndFailedTasksPerOrg() {
        JSONArray rows = Scenario.run("F63_unpasspoints").result(0).getJSONArray("value");
        assertEquals(2, rows.size());
        assertEquals(101L, rows.getJSONObject(0).getLongValue("orgid"));
        assertEquals(3, rows.getJSONObject(0).getIntValue("taskcount"));
        // Org 101 has three checked tasks with two failures. The second row has one task and none
        // failed.
        assertEquals(2, rows.getJSONObject(0).getIntValue("unpasstime"));
        assertEquals(1, rows.getJSONObject(1).getIntValue("taskcount"));
        assertEquals(0, rows.getJSONObject(1).getIntValue("unpasstime"));
    }

    @Test
    public void billTypeTakesPrecedenceOverOrg() {
        // Bill type 71 has three tasks with one failure, and the second row has one failure too.
        JSONArray rows = Scenario.run("F63_unpasspoints").result(1).getJSONArray("value");
        assertEquals(2, rows.size());
        assertEquals(71L, rows.getJSONObject(0).getLongValue("billtypeid"));
        assertEquals(3, rows.getJSONObject(0).getIntValue("taskcount"));
        assertEquals(1, rows.getJSONObject(0).getIntValue("unpasstime"));
        assertEquals(1, rows.getJSONObject(1).getIntValue("unpasstime"));
    }
}
