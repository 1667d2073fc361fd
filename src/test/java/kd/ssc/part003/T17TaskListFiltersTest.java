package kd.ssc.part003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T17: the admin and my-task lists' common filters are filled by the filter services from the centre's data. */
public class T17TaskListFiltersTest {
    @Test
    public void adminFiltersGetCentreDefaultsAndTheCentresTaskTypes() {
        Scenario run = Scenario.run("T17_filters");
        Map<String, JSONObject> f = run.effects(0, "filter").stream()
                .collect(Collectors.toMap(l -> l.getString("field"), l -> l));
        assertEquals(Arrays.asList("100"), f.get("sscid.name").getJSONArray("default").toJavaList(String.class));
        assertTrue(f.get("sscid.name").getBooleanValue("mustInput"));
        assertEquals("3", f.get("pooltype").getJSONArray("items").getString(0));
        assertEquals(Arrays.asList("0"), f.get("pooltype").getJSONArray("default").toJavaList(String.class));
        // quality-check types and other centres' types are left out
        assertEquals(Arrays.asList("7"), f.get("tasktypeid.id").getJSONArray("items").toJavaList(String.class));
        assertTrue(!f.containsKey("expirestate"));
        // my tasks: no waiting or image-upload pools, processing by default, quality types offered too
        Map<String, JSONObject> my = run.effects(1, "filter").stream()
                .collect(Collectors.toMap(l -> l.getString("field"), l -> l));
        assertEquals(Arrays.asList("1", "2", "4"), my.get("pooltype").getJSONArray("items").toJavaList(String.class));
        assertEquals(Arrays.asList("1"), my.get("pooltype").getJSONArray("default").toJavaList(String.class));
        assertEquals(Arrays.asList("7", "8"), my.get("tasktypeid.id").getJSONArray("items").toJavaList(String.class));
    }
}
