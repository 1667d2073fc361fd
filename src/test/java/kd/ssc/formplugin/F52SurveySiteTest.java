/*
 * Runs F52_tenantcreate and cross-checks its steps against one another rather than against fixed
 * values. Step 6's result value holds the organizations and surveys arrays. Steps 2 and 3 each
 * insert one tenant row, and step 5 inserts the questionnaire copy and closes the form. Every
 * saved column is compared to the matching field of the organization or survey it came from.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Survey site: the tenant form saves the organization the site created; a questionnaire copy is saved with the site's copy ids. */
public class F52SurveySiteTest {
    @Test
    public void createdTenantIsSavedWithTheSitesOrganization() {
        Scenario run = Scenario.run("F52_tenantcreate");
        assertTrue(run.effects(2, "message").get(0).getString("text").contains("11"));
        JSONArray orgs = run.result(6).getJSONObject("value").getJSONArray("organizations");
        assertEquals(2, orgs.size());
        // Pairs organization i with the insert of step 2 + i: organization 0 goes to step 2 with
        // sscid 100, and organization 1 goes to step 3 with sscid 200.
        for (int i = 0; i < 2; i++) {
            JSONObject org = orgs.getJSONObject(i);
            JSONObject row = run.effects(2 + i, "insert").get(0).getJSONObject("row");
            assertEquals(org.getString("org_id"), row.getString("thirdorgid"));
            assertEquals(org.getString("secret_key"), row.getString("secretkey"));
            assertEquals(org.getString("aes_key"), row.getString("aeskey"));
            assertEquals(org.getString("instance_id"), row.getString("instanceid"));
            assertEquals(org.getString("mobile"), row.getString("mobile"));
            assertEquals(i == 0 ? "100" : "200", row.getString("sscid"));
        }
        assertEquals("13800138000", orgs.getJSONObject(0).getString("mobile"));
        // Step 3 must record a service call whose code is "0".
        assertEquals("0", run.effects(3, "service").get(0).getString("code"));
        // the questionnaire copy, fetched with the first tenant's keys, is saved with the copy's ids
        JSONObject copy = run.result(6).getJSONObject("value").getJSONArray("surveys").getJSONObject(1);
        // The copy is taken from index 1 of surveys, and its row must carry the first
        // organization's org_id as thirdorgid.
        JSONObject question = run.effects(5, "insert").get(0).getJSONObject("row");
        assertEquals(copy.getString("survey_id"), question.getString("bestcemqid"));
        assertEquals("Service survey 2027", question.getString("name"));
        assertEquals(orgs.getJSONObject(0).getString("org_id"), question.getString("thirdorgid"));
        // The form closes with returnData "success" once the copy is saved.
        assertEquals("success", run.effects(5, "close").get(0).getString("returnData"));
    }
}
