package kd.ssc.part001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** S14: the shared-service centres and roles of a chatbot user, by terminal. */
public class S14SmartcsPermTest {
    private final Scenario run = Scenario.run("S14_smartcsperm");

    @Test
    public void centresAndRolesOfTheUserWithoutBusinessRoles() {
        JSONObject pc = run.result(0).getJSONObject("value");
        assertEquals(Arrays.asList("200"), pc.getJSONArray("share_center").toJavaList(String.class));
        assertEquals(Arrays.asList("R-AUDIT", "1MDO9B9H4ED+"), pc.getJSONArray("role").toJavaList(String.class));
        assertEquals(pc, run.result(1).getJSONObject("value")); // same user through the open id
    }

    @Test
    public void unmappedUsersAndTerminals() {
        assertEquals(0, run.result(2).getJSONObject("value").getJSONArray("share_center").size()); // no main org
        assertNull(run.result(3).get("value"));  // unknown open id
        assertNull(run.result(4).get("value"));  // unsupported terminal
    }
}
