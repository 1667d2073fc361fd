package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** F23: a checkpoint a scheme of its centre uses keeps its name locked; saving it takes the creating org as its centre. */
public class F23CheckpointsTest {
    @Test
    public void usedCheckpointIsLockedAndSavedUnderItsCreatingOrg() {
        Scenario run = Scenario.run("F23_checkpoints");
        List<String> locked = run.effects(0, "control").stream().filter(c -> Boolean.FALSE.equals(c.getBoolean("enable")))
                .map(c -> c.getString("key")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("ssccenter", "number", "name", "description"), locked);
        assertEquals(200L, run.effects(0, "update").get(0).getJSONObject("changed").getLongValue("ssccenter"));
    }
}
