package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T10: image-upload nodes whose bill has its images are completed, by the scanner or else the job's user. */
public class T10WfPassScheduleTest {
    @Test
    public void onlyNodesWithUploadedImagesArePushed() {
        List<JSONObject> done = Scenario.run("T10_wfpass").effects(0, "service");
        assertEquals(2, done.size());
        assertEquals(801L, done.get(0).getLongValue("taskId"));
        assertEquals(5L, done.get(0).getLongValue("user"));
        assertEquals(802L, done.get(1).getLongValue("taskId"));
        assertEquals(9L, done.get(1).getLongValue("user"));
    }
}
