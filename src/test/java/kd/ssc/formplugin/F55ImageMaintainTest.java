/*
 * Runs F55_imagesync and splits step 0's service effects by method name. The SynEasImageMap calls
 * and the deleteImage calls each yield a list of imageNumber values. The two lists must be equal,
 * so every synced image is deleted and in the same order. A success message must also appear among
 * the step's messages.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Image maintenance sends each selected image record to EAS and, once confirmed, deletes each image. */
public class F55ImageMaintainTest {
    @Test
    public void syncsAndDeletesTheSelectedImages() {
        Scenario run = Scenario.run("F55_imagesync");
        List<JSONObject> calls = run.effects(0, "service");
        List<String> sync = calls.stream().filter(c -> "SynEasImageMap".equals(c.getString("method")))
            .map(c -> c.getString("imageNumber")).collect(Collectors.toList());
        List<String> deleted = calls.stream().filter(c -> "deleteImage".equals(c.getString("method")))
            .map(c -> c.getString("imageNumber")).collect(Collectors.toList());
        assertEquals("[IMG-1, IMG-2]", sync.toString());
        assertEquals(sync, deleted);
        // calls.get(1) is the second service effect in recorded order, whatever its method; its
        // JSON message must carry bill number BX-2.
        assertTrue(calls.get(1).getString("message").contains("\"billnumber\":\"BX-2\""));
        assertTrue(run.effects(0, "message").stream().anyMatch(m -> "同步成功。".equals(m.getString("text"))));
    }
}
