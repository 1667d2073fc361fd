/*
 * Checks the recorded run of the B7_knowledge_delete scenario, index by index. A robot-use item
 * sends its question id to the platform service and then deletes one local row. An item without
 * robot use only loses its row. Refused or disallowed deletes run no SQL, and an item already
 * removed reads as false and cannot be deleted again.
 */
package kd.ssc.part004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** B7: deleting a knowledge Q&A removes its question at the AI platform (robot use only) and its detail row. */
public class B7KnowledgeDeleteTest {
    /**
     * JUnit makes a new test instance for each test method, so Scenario.run is called once per
     * test.
     */
    private final Scenario run = Scenario.run("B7_knowledge_delete");

    @Test
    public void robotQuestionIsDeletedAtThePlatformThenLocally() {
        assertTrue(run.effects(6, "service").get(0).getString("args").contains("\"ids\":[880007]"));
        assertEquals(1, run.effects(6, "sql").get(0).getIntValue("rows"));
        assertEquals(601, run.effects(6, "delete").get(0).getIntValue("id"));
        assertTrue(run.result(11).getJSONObject("value").getJSONArray("questionGroups").isEmpty());
        // no robot use: only the local row goes
        assertTrue(run.effects(7, "service").isEmpty());
        assertEquals(1, run.effects(7, "sql").get(0).getIntValue("rows"));
    }

    @Test
    public void refusedPlatformDeleteSubjectsAndMissingEntriesKeepTheRows() {
        assertEquals("知识问答删除失败，请联系管理员。", run.result(8).getString("message"));
        // The platform refused the delete at index 8, so the local row must stay: no SQL effect at
        // all.
        assertTrue(run.effects(8, "sql").isEmpty());
        assertEquals("不能删除知识类目。", run.result(9).getString("message"));
        assertEquals("error", run.result(10).getString("effect"));
    }

    @Test
    public void aDeletedItemIsGoneForTheEntityAndCannotBeDeletedTwice() {
        assertEquals(false, run.result(12).getBoolean("value"));
        assertEquals("知识问答不存在或者被删除，请联系管理员。", run.result(13).getString("message"));
        assertTrue(run.effects(13, "sql").isEmpty());
    }
}
