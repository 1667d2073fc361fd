/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The log of a data import: messages per source row, and the count of failed rows. */
public class ImportLogger {
    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();
    private int failed;

    public ImportLogger log(Integer rowIndex, String message) {
        messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        stubhost.Effects.record("log", "import", "row", rowIndex, "message", message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public int getFailed() {
        return failed;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }
}
