/*
 * Pulls an EAS attachment onto a bill. Step 1 writes a 16-byte file and inserts the attachment row
 * and a row carrying its EAS id. Step 2 inserts nothing for a file already on the bill, yet still
 * acks.
 */
package kd.ssc.part002;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

public class E5EasAttachmentRequestTest {
    @Test
    public void pullsEasAttachmentOntoTheBillOnce() {
        Scenario s = Scenario.run("E5_easattachment");
        assertEquals(16, s.effects(1, "file").get(0).getIntValue("size")); // bytes served by EAS
        JSONObject att = s.effects(1, "insert").get(0).getJSONObject("row");
        assertEquals("inv.pdf", att.getString("fattachmentname"));
        assertEquals("AT1", s.effects(1, "insert").get(1).getJSONObject("row").getString("trdsystemid"));
        assertEquals(0, s.effects(2, "insert").size()); // old.pdf already on the bill
        assertEquals(1, s.effects(2, "ack").size());
    }
}
