/* Stand-in for the host platform: reads the app's form and entity metadata that ships with the code. */
package stubhost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/**
 * The metadata of a form, list or entity: the classpath file metadata/&lt;id&gt;.json (the app's own under
 * src/main/resources, another app's under stubs/src/main/resources). Its keys: "plugins" [class names],
 * "refs" {field: entity, or "entity[]" for a multi-basedata field}, "entries" {entry: [fields],
 * "entry.sub": [fields]}, "types" {field: decimal|integer|long|text|boolean|date|mltext|combo},
 * "scales" {field: decimal scale}, "combos" {field: [item values]}, "controls" {key: control class},
 * "defaults" {field: value, entry: [rows]}, "tabs" {tab: page shown first}, "filterColumns" (as a list
 * step's), "operations" [{key, type, name, class}], "mainOrg" (the main business org field, whose default
 * is the user's org), "createTime" (the creation-time field, stamped on first save), "table" (the table of the
 * entity's rows in the raw-SQL database; its "_q"/"_u"/"_l" side tables go with it), "entryTables" {entry:
 * table}, "columns" {field: column, where the column is not "f" + the field}. A form with no file has empty
 * metadata.
 */
public final class Metadata {
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The whole metadata of the id (an empty object when none ships). */
    public static JSONObject of(String id) {
        if (id == null) {
            return new JSONObject();
        }
        return CACHE.computeIfAbsent(id, Metadata::read);
    }

    private static JSONObject read(String id) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            return JSON.parseObject(org.apache.commons.io.IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + id + ".json: " + e.getMessage(), e);
        }
    }

    /** One key as a map of its own (empty when absent); JSON objects are maps, arrays lists. */
    public static Map<String, Object> map(String id, String key) {
        JSONObject o = of(id).getJSONObject(key);
        return o == null ? new LinkedHashMap<>() : new LinkedHashMap<>(o);
    }

    /** The entries of the id: entry key ("entry.sub" for a sub entry) to its field names. */
    public static Map<String, List<String>> entries(String id) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        JSONObject o = of(id).getJSONObject("entries");
        if (o != null) {
            for (String k : o.keySet()) {
                out.put(k, o.getList(k, String.class));
            }
        }
        return out;
    }

    /** The plugin classes the form runs (for forms the host opens inside another). */
    public static List<String> plugins(String id) {
        List<String> p = of(id).getList("plugins", String.class);
        return p == null ? Collections.<String>emptyList() : p;
    }

    /** The form's own operations: maps of key, type, name and, for a custom one, class. */
    public static List<Map<String, Object>> operations(String id) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (of(id).getJSONArray("operations") != null) {
            for (Object o : of(id).getJSONArray("operations")) {
                Map<String, Object> m = new LinkedHashMap<>((JSONObject) o);
                m.putIfAbsent("type", m.get("key"));
                m.putIfAbsent("name", m.get("key"));
                out.add(m);
            }
        }
        return out;
    }

    /** The declared kind of a field (types, else combo when it has items), or null. */
    public static String typeOf(String id, String field) {
        String t = of(id).getJSONObject("types") == null ? null : of(id).getJSONObject("types").getString(field);
        if (t == null && of(id).getJSONObject("combos") != null && of(id).getJSONObject("combos").containsKey(field)) {
            t = "combo";
        }
        return t;
    }

    /** The ids of every metadata file on the classpath (directories only, as the build lays them out). */
    public static List<String> ids() {
        List<String> out = new ArrayList<>();
        try {
            java.util.Enumeration<java.net.URL> dirs = Metadata.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                java.net.URL u = dirs.nextElement();
                if (!"file".equals(u.getProtocol())) {
                    continue;
                }
                String[] names = new java.io.File(u.toURI()).list();
                for (String n : names == null ? new String[0] : names) {
                    if (n.endsWith(".json") && !out.contains(n.substring(0, n.length() - 5))) {
                        out.add(n.substring(0, n.length() - 5));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("metadata: " + e.getMessage(), e);
        }
        return out;
    }
}
