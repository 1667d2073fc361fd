/*
 * Checks one recorded run of the AI platform synchronisation. Step 1 creates a knowledge area and
 * stores the robot and skill ids. Step 7 reuses the stored skill. Step 6 refuses a call with an
 * error message. Steps 8 and 9 read back a reply and the guide words. JUnit 4 builds a new
 * instance for each test method, so the field initializer runs the scenario again for each test.
 */
package kd.ssc.part001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** S13: knowledge areas, subjects, questions and guide words are synchronised with the AI chatbot platform. */
public class S13AiMetaSyncTest {
    private final Scenario run = Scenario.run("S13_aimetasync");

    @Test
    public void knowledgeIsCreatedOnThePlatform() {
        JSONObject area = run.result(1).getJSONObject("value");
        assertEquals(880005L, area.getLongValue("id"));
        // Step 1 inserts rows of more than one entity, so the global knowledge row is picked by
        // its entity name rather than by its position.
        JSONObject global = run.effects(1, "insert").stream().filter(l -> "som_knowledge_global".equals(l.getString("entity")))
                .findFirst().get().getJSONObject("row");
        assertEquals(880001L, global.getLongValue("robotid"));
        assertEquals(880003L, run.effects(1, "update").get(0).getJSONObject("changed").getLongValue("skillid"));
        // the second area reuses the stored skill
        assertTrue(run.effects(7, "service").stream().noneMatch(l -> l.getString("args").startsWith("[ADD_FAQSKILL")));
        JSONObject platform = run.result(9).getJSONObject("value");
        assertEquals(1, platform.getJSONArray("guides").size()); // the second save replaced the first
        assertEquals("Ask about invoices", platform.getJSONArray("guides").getJSONObject(0).getString("guide"));
        // The reply text comes from step 8's result, not from the platform snapshot of step 9.
        assertEquals("Up to 500 a night", run.result(8).getJSONObject("value").getString("replay"));
    }

    @Test
    public void refusedCallIsAnError() {
        assertEquals("unknown domain 999", run.result(6).getString("message"));
    }
}
