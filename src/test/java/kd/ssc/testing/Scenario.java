/*
 * Runs a scenario through Runner into an in-memory buffer and turns each printed line into one
 * JSON object, kept in print order. After that, step, effects and result only filter those stored
 * objects by step number and effect kind, so they can be called any number of times.
 */
package kd.ssc.testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import stubhost.runner.Runner;

/** Runs a scenario through the host runner, as the README command does, and keeps the lines it printed. */
public final class Scenario {
    private final List<JSONObject> lines = new ArrayList<>();

    private Scenario() {
    }

    /** Runs src/test/resources/scenarios/{name}.json. */
    public static Scenario run(String name) {
        // The leading slash looks the name up from the classpath root; a missing file gives null,
        // which becomes an IllegalArgumentException naming the scenario.
        try (InputStream in = Scenario.class.getResourceAsStream("/scenarios/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no scenario " + name);
            }
            return runText(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Scenario runText(String scenarioJson) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on, and the stream is closed before the buffer is read, so all of Runner's
        // output is in buf; any exception from Runner is rethrown unchecked.
        try (PrintStream out = new PrintStream(buf, true, "UTF-8")) {
            new Runner(out).run(scenarioJson);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Scenario s = new Scenario();
        for (String line : new String(buf.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().isEmpty()) {
                s.lines.add(JSON.parseObject(line));
            }
        }
        return s;
    }

    /** The lines of one step. */
    public List<JSONObject> step(int step) {
        // getIntValue gives 0 when a line has no step, so such lines count as step 0.
        return lines.stream().filter(l -> l.getIntValue("step") == step).collect(Collectors.toList());
    }

    /** The lines of one step with this effect kind. */
    public List<JSONObject> effects(int step, String kind) {
        return step(step).stream().filter(l -> kind.equals(l.getString("effect"))).collect(Collectors.toList());
    }

    /** The step's last line: its return value or its error. */
    public JSONObject result(int step) {
        List<JSONObject> s = step(step);
        // A step that printed no lines makes this read index -1 and throw
        // IndexOutOfBoundsException.
        return s.get(s.size() - 1);
    }

    public List<JSONObject> lines() {
        return lines;
    }

    @Override
    public String toString() {
        return lines.stream().map(l -> l.toJSONString()).collect(Collectors.joining("\n"));
    }
}
