/* Stand-in for the host platform: the runner that starts the project's classes from a scenario file, as the host would. */
package stubhost.runner;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mq.MessageConsumer;
import stubhost.Context;
import stubhost.Effects;
import stubhost.Mq;
import stubhost.Sql;
import stubhost.Store;
import stubhost.views.Views;

/**
 * Runs a scenario file: sets the context, loads data rows and SQL, then runs each step (form,
 * list or bill; schedule; consume; report; call) and prints, one JSON line each, the effects the
 * step had and its return value. Usage: java stubhost.runner.Runner scenario.json [more.json ...]
 * <p>
 * Scenario conventions besides those of the README: "${today}", "${now-2h}", "${today-1d}", "${today-1M:yyyyMM}"
 * in data, SQL, args and messages are dates relative to the run (a value that is exactly one of them, with no
 * pattern, is a date); integral values of id-named data fields (id, billid, sourcetaskid...) are longs. Form
 * steps: "pageCache" {key: value} (a value may name "${page:N}", the page id of form step N; params may too), no
 * "plugin" to open a page alone, "filterColumns" / "fastFilterColumns" / "schemeFilterColumns" {field: [items]
 * or {"items", "defaults"}} (printed back as "filter" lines), list steps "billFormId". Call steps: "new" [ctor
 * args]; {"entity", "id"} args are loaded rows, lists/arrays of them too. Consume steps: "messageClass". Report
 * steps: "qfilters" [[prop, cp, value]], filter items {"value", "compareType"} (a list of them: several items). Work handed to thread pools ends
 * before a step's effects are printed.
 */
public final class Runner {
    private final PrintStream out;
    private int step;
    /** The view each form step opened, by step index (a later step names one as ${page:N}). */
    private final Map<Integer, IFormView> stepViews = new LinkedHashMap<>();

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Runner scenario.json [...]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        for (String file : args) {
            new Runner(out).run(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        }
    }

    public void run(String scenarioText) throws Exception {
        reset();
        stepViews.clear();
        JSONObject sc = JSON.parseObject(scenarioText);
        JSONObject ctx = sc.getJSONObject("context");
        if (ctx != null) {
            Context.set(ctx.getLongValue("userId", 1L), ctx.getLongValue("orgId", 100L), ctx.getString("tenant"));
        }
        JSONObject data = sc.getJSONObject("data");
        if (data != null) {
            for (Map.Entry<String, Object> e : data.entrySet()) {
                for (Object row : (List<?>) e.getValue()) {
                    Store.load(e.getKey(), longIds(plain((JSONObject) row)));
                }
            }
        }
        JSONArray sql = sc.getJSONArray("sql");
        if (sql != null) {
            try (Statement st = Sql.connection().createStatement()) {
                for (Object s : sql) {
                    st.execute(relativeDates(String.valueOf(s)));
                }
            }
        }
        Effects.drain(); // loading the scenario is not a step
        JSONArray steps = sc.getJSONArray("steps");
        if (steps == null) {
            return;
        }
        for (int i = 0; i < steps.size(); i++) {
            step = i;
            JSONObject s = steps.getJSONObject(i);
            Object ret = null;
            Throwable err = null;
            try {
                ret = runStep(s);
            } catch (Throwable t) {
                err = t;
            }
            awaitPools();
            for (Map<String, Object> effect : Effects.drain()) {
                print(effect);
            }
            Map<String, Object> last = new LinkedHashMap<>();
            if (err != null) {
                Throwable t = err;
                while ((t instanceof java.lang.reflect.InvocationTargetException || t instanceof java.lang.reflect.UndeclaredThrowableException
                        || t instanceof Reflect.Rethrown) && t.getCause() != null) {
                    t = t.getCause();
                }
                last.put("effect", "error");
                last.put("type", t.getClass().getName());
                last.put("message", t.getMessage());
                StackTraceElement[] st = t.getStackTrace();
                if (st.length > 0) {
                    last.put("at", st[0].toString());
                }
            } else {
                last.put("effect", "return");
                last.put("value", ret);
            }
            print(last);
        }
    }

    /** Work a step handed to thread pools finishes before the step's effects are printed (ThreadPools.awaitIdle when present). */
    private static void awaitPools() {
        try {
            Method m = Class.forName("kd.bos.threads.ThreadPools").getMethod("awaitIdle", long.class);
            m.invoke(null, 30000L);
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            // no pools to wait for
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each scenario starts on an empty host: store, database, views, caches and workflow. */
    private static void reset() {
        Store.clear();
        Sql.reset();
        Views.clear();
        kd.bos.cache.CacheFactory.clearAll();
        kd.bos.servicehelper.workflow.WorkflowServiceHelper.reset();
        Effects.drain();
    }

    private Object runStep(JSONObject s) throws Exception {
        if (s.containsKey("form")) {
            return new FormStep(s, this).run();
        }
        if (s.containsKey("schedule")) {
            Object task = newInstance(s.getString("schedule"));
            Object rc = Class.forName("kd.bos.context.RequestContext").getMethod("get").invoke(null);
            Method exec = null;
            for (Method m : task.getClass().getMethods()) {
                if (m.getName().equals("execute") && m.getParameterCount() == 2) {
                    exec = m;
                }
            }
            if (exec == null) {
                throw new IllegalArgumentException(s.getString("schedule") + " has no execute(RequestContext, Map)");
            }
            Map<String, Object> params = s.containsKey("params") ? plain(s.getJSONObject("params")) : new LinkedHashMap<>();
            exec.invoke(task, rc, params);
            return null;
        }
        if (s.containsKey("consume")) {
            MessageConsumer consumer = (MessageConsumer) newInstance(s.getString("consume"));
            Object message = plainValue(s.get("message"));
            if (message instanceof Map) {
                message = JSON.parseObject(JSON.toJSONString(message));
            }
            String messageClass = s.getString("messageClass");
            if (messageClass != null && message != null) {
                // the object the publisher sent, e.g. a message bean or a map
                Class<?> mc = Class.forName(messageClass);
                message = message instanceof String && mc != String.class
                        ? JSON.parseObject((String) message, mc) : JSON.parseObject(JSON.toJSONString(message), mc);
                if (message instanceof Map && !(message instanceof JSONObject)) {
                    message = plainMap((Map<?, ?>) message);
                } else if (message instanceof JSONObject) {
                    message = plain((JSONObject) message);
                }
            } else if (message instanceof JSONObject) {
                message = ((JSONObject) message).toJSONString();
            }
            return Mq.consume(consumer, s.getString("queue"), message);
        }
        if (s.containsKey("report")) {
            return report(s);
        }
        if (s.containsKey("call")) {
            return call(s.getString("call"), s.getJSONArray("args"), s.getJSONArray("new"));
        }
        throw new IllegalArgumentException("unknown step: " + s.keySet());
    }

    // ---------------------------------------------------------------- report
    private Object report(JSONObject s) throws Exception {
        Object plugin = newInstance(s.getString("report"));
        Class<?> paramType = Class.forName("kd.bos.entity.report.ReportQueryParam");
        Object param = paramType.getConstructor().newInstance();
        JSONObject filter = s.getJSONObject("filter");
        Object filterInfo = Reflect.call(param, "getFilter");
        if (filterInfo == null) {
            filterInfo = Class.forName("kd.bos.entity.report.FilterInfo").getConstructor().newInstance();
            Reflect.call(param, "setFilter", filterInfo);
        }
        if (filter != null) {
            for (Map.Entry<String, Object> e : filter.entrySet()) {
                Object raw = plainValue(e.getValue());
                List<?> items = raw instanceof List && !((List<?>) raw).isEmpty() && ((List<?>) raw).get(0) instanceof Map
                    ? (List<?>) raw : java.util.Collections.singletonList(raw);
                if (items.get(0) instanceof Map && ((Map<?, ?>) items.get(0)).containsKey("compareType")) {
                    // {"value": v, "compareType": "in"}: an item with its compare type; a list of them: several items
                    for (Object item : items) {
                        Map<?, ?> m = (Map<?, ?>) item;
                        Reflect.call(filterInfo, "addFilterItem", e.getKey(), reportValue(m.get("value")),
                                String.valueOf(m.get("compareType")));
                    }
                    continue;
                }
                Object v = reportValue(raw);
                if (!Reflect.has(filterInfo, "addFilterItem", e.getKey(), v)) {
                    throw new IllegalStateException("FilterInfo has no addFilterItem(String, Object)");
                }
                Reflect.call(filterInfo, "addFilterItem", e.getKey(), v);
            }
        }
        JSONArray qfilters = s.getJSONArray("qfilters");
        if (qfilters != null) {
            // [property, compare, value] each, added to the filter's QFilters
            @SuppressWarnings("unchecked")
            List<Object> qs = (List<Object>) Reflect.call(filterInfo, "getQFilters");
            for (Object q : (List<?>) plainValue(qfilters)) {
                List<?> t = (List<?>) q;
                qs.add(new kd.bos.orm.query.QFilter(String.valueOf(t.get(0)), String.valueOf(t.get(1)),
                        reportValue(t.size() > 2 ? t.get(2) : null)));
            }
        }
        if (Reflect.has(plugin, "setQueryParam", param)) {
            Reflect.call(plugin, "setQueryParam", param);
        }
        Method query = null;
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals("query") && m.getParameterCount() == 2) {
                query = m;
            }
        }
        if (query == null) {
            throw new IllegalArgumentException(s.getString("report") + " has no query(ReportQueryParam, Object)");
        }
        return rows(query.invoke(plugin, param, null));
    }

    /** A report filter value: {"entity": name, "id": pk} is the stored row, a list converts item by item. */
    static Object reportValue(Object v) {
        if (v instanceof Map && ((Map<?, ?>) v).containsKey("entity") && ((Map<?, ?>) v).containsKey("id")) {
            Map<?, ?> m = (Map<?, ?>) v;
            DynamicObject row = Store.find(String.valueOf(m.get("entity")), m.get("id"));
            if (row == null) {
                throw new IllegalArgumentException("no stored row " + m);
            }
            return row;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : (List<?>) v) {
                out.add(reportValue(x));
            }
            return out;
        }
        return v;
    }

    /** The rows of a data set (or any iterable of rows) as maps of field name to value. */
    static Object rows(Object ds) {
        if (ds == null || !(ds instanceof Iterable || Reflect.has(ds, "iterator"))) {
            return ds;
        }
        List<String> names = new ArrayList<>();
        Object meta = Reflect.call(ds, "getRowMeta");
        Object fn = Reflect.call(meta, "getFieldNames");
        if (fn instanceof String[]) {
            for (String n : (String[]) fn) {
                names.add(n);
            }
        }
        List<Object> rows = new ArrayList<>();
        Iterator<?> it = (Iterator<?>) Reflect.call(ds, "iterator");
        while (it != null && it.hasNext()) {
            Object row = it.next();
            if (names.isEmpty()) {
                rows.add(row);
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                m.put(names.get(i), Reflect.call(row, "get", i));
            }
            rows.add(m);
        }
        return rows;
    }

    // ---------------------------------------------------------------- call
    private Object call(String target, JSONArray args, JSONArray ctorArgs) throws Exception {
        int hash = target.indexOf('#');
        if (hash < 0) {
            throw new IllegalArgumentException("call must be Class#method: " + target);
        }
        Class<?> type = Class.forName(target.substring(0, hash));
        String name = target.substring(hash + 1);
        @SuppressWarnings("unchecked")
        List<Object> given = args == null ? new ArrayList<>() : (List<Object>) plainValue(args);
        List<Method> candidates = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == given.size() && !m.isBridge()) {
                    candidates.add(m);
                }
            }
        }
        if (candidates.isEmpty()) {
            throw new NoSuchMethodException(target + " with " + given.size() + " argument(s)");
        }
        IllegalArgumentException last = null;
        for (Method m : candidates) {
            Object[] converted;
            try {
                converted = convertArgs(m.getGenericParameterTypes(), m.getParameterTypes(), given);
            } catch (RuntimeException e) {
                last = new IllegalArgumentException("arguments do not fit " + m + ": " + e.getMessage());
                continue;
            }
            m.setAccessible(true);
            Object self = Modifier.isStatic(m.getModifiers()) ? null
                    : ctorArgs == null ? newInstance(type.getName()) : construct(type, ctorArgs);
            try {
                return m.invoke(self, converted);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw Reflect.rethrow(e.getCause());
            }
        }
        throw last;
    }

    static Object[] convertArgs(Type[] generic, Class<?>[] raw, List<Object> given) {
        Object[] out = new Object[raw.length];
        for (int i = 0; i < raw.length; i++) {
            out[i] = convert(given.get(i), raw[i], generic[i]);
        }
        return out;
    }

    /** A JSON value as the parameter type; {"entity": name, "id": pk} stands for a stored row. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object v, Class<?> raw, Type generic) {
        if (v == null) {
            if (raw.isPrimitive()) {
                throw new IllegalArgumentException("null for " + raw);
            }
            return null;
        }
        if (DynamicObject.class.isAssignableFrom(raw) && v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            DynamicObject row = Store.find(String.valueOf(m.get("entity")), m.get("id"));
            if (row == null) {
                throw new IllegalArgumentException("no stored row " + m);
            }
            // the row as the host hands it to code: loaded, so changes show only when saved
            return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(row.getPkValue(), String.valueOf(m.get("entity")));
        }
        if (raw.isArray() && DynamicObject.class.isAssignableFrom(raw.getComponentType()) && v instanceof List) {
            List<?> l = (List<?>) v;
            Object arr = Array.newInstance(raw.getComponentType(), l.size());
            for (int i = 0; i < l.size(); i++) {
                Array.set(arr, i, convert(l.get(i), raw.getComponentType(), raw.getComponentType()));
            }
            return arr;
        }
        if (Collection.class.isAssignableFrom(raw) && v instanceof List && generic instanceof java.lang.reflect.ParameterizedType
                && ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0] instanceof Class
                && DynamicObject.class.isAssignableFrom((Class<?>) ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0])) {
            // stored rows ({"entity", "id"} each) as the list the method takes
            Class<?> item = (Class<?>) ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0];
            Collection<Object> c = java.util.Set.class.isAssignableFrom(raw) ? new java.util.LinkedHashSet<>() : new ArrayList<>();
            for (Object x : (List<?>) v) {
                c.add(convert(x, item, item));
            }
            return c;
        }
        if (raw == Class.class) {
            try {
                return Class.forName(String.valueOf(v));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class) raw, String.valueOf(v));
        }
        if (raw == Object.class) {
            return v instanceof JSONObject ? plain((JSONObject) v) : v;
        }
        if (Reflect.box(raw).isInstance(v) && !(v instanceof JSONObject) && !(v instanceof JSONArray)) {
            return v;
        }
        if (raw == String.class) {
            return v instanceof Map || v instanceof List ? JSON.toJSONString(v) : String.valueOf(v);
        }
        return JSON.parseObject(JSON.toJSONString(v), generic);
    }

    /** An instance made with the constructor whose parameters the given JSON values fit ("new" of a call step). */
    @SuppressWarnings("unchecked")
    static Object construct(Class<?> type, JSONArray ctorArgs) throws Exception {
        List<Object> given = (List<Object>) plainValue(ctorArgs);
        RuntimeException last = null;
        for (Constructor<?> k : type.getDeclaredConstructors()) {
            if (k.getParameterCount() != given.size()) {
                continue;
            }
            Object[] converted;
            try {
                converted = convertArgs(k.getGenericParameterTypes(), k.getParameterTypes(), given);
            } catch (RuntimeException e) {
                last = e;
                continue;
            }
            k.setAccessible(true);
            try {
                return k.newInstance(converted);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw Reflect.rethrow(e.getCause());
            }
        }
        throw new IllegalArgumentException("no constructor of " + type.getName() + " fits " + given
                + (last == null ? "" : ": " + last.getMessage()));
    }

    // ---------------------------------------------------------------- helpers
    static Object newInstance(String className) throws Exception {
        Class<?> c = Class.forName(className);
        Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }

    private static Map<String, Object> plainMap(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            out.put(String.valueOf(e.getKey()), plainValue(e.getValue()));
        }
        return out;
    }

    /**
     * Data rows: an integral value of a field named like an id (id, taskid, sourcetaskid, billid...)
     * is a long, as id fields hold them (JSON gives small numbers as Integer); nested rows too.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> longIds(Map<String, Object> row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            String k = e.getKey().toLowerCase(java.util.Locale.ROOT);
            if ((v instanceof Integer || v instanceof Short) && (k.endsWith("id") || k.endsWith("_id"))) {
                e.setValue(((Number) v).longValue());
            } else if (v instanceof Map) {
                longIds((Map<String, Object>) v);
            } else if (v instanceof List) {
                for (Object x : (List<?>) v) {
                    if (x instanceof Map) {
                        longIds((Map<String, Object>) x);
                    }
                }
            }
        }
        return row;
    }

    /** A JSON object as plain maps and lists (nested objects as maps, arrays as lists). */
    static Map<String, Object> plain(JSONObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.entrySet()) {
            m.put(e.getKey(), plainValue(e.getValue()));
        }
        return m;
    }

    static Object plainValue(Object v) {
        if (v instanceof String && ((String) v).contains("${")) {
            java.util.regex.Matcher m = RELATIVE.matcher((String) v);
            if (m.matches() && m.group(4) == null) {
                // a value that is one relative date is a date, as a date field holds it
                try {
                    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(relativeDates((String) v));
                } catch (java.text.ParseException e) {
                    throw new IllegalStateException(e);
                }
            }
            return relativeDates((String) v);
        }
        if (v instanceof JSONObject) {
            return plain((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (Object x : (JSONArray) v) {
                l.add(plainValue(x));
            }
            return l;
        }
        return v;
    }

    private static final java.util.regex.Pattern PAGE_REF = java.util.regex.Pattern.compile("\\$\\{page:(\\d+)\\}");

    /** ${page:N} in a value: the page id of the view that form step N opened. */
    String pageRefs(String text) {
        java.util.regex.Matcher m = PAGE_REF.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            IFormView v = stepViews.get(Integer.parseInt(m.group(1)));
            if (v == null) {
                throw new IllegalArgumentException("step " + m.group(1) + " opened no view");
            }
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(v.getPageId()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static final java.util.regex.Pattern RELATIVE =
            java.util.regex.Pattern.compile("\\$\\{(today|now)(?:([+-]\\d+)([dhmM]))?(?::([^}]+))?\\}");

    /**
     * Scenario text may name dates relative to the run, as schedules work on the current day:
     * ${today} (midnight), ${now}, ${today-1d}, ${now+2h}, ${now-30m}, ${today-1M} (a month); written as
     * yyyy-MM-dd HH:mm:ss, or in the pattern after a colon: ${today:yyyyMM}, ${now-1d:d}.
     */
    static String relativeDates(String text) {
        java.util.regex.Matcher m = RELATIVE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            java.time.LocalDateTime t = "today".equals(m.group(1)) ? java.time.LocalDate.now().atStartOfDay()
                    : java.time.LocalDateTime.now().withNano(0);
            if (m.group(2) != null) {
                long n = Long.parseLong(m.group(2));
                String unit = m.group(3);
                t = "d".equals(unit) ? t.plusDays(n) : "h".equals(unit) ? t.plusHours(n)
                        : "M".equals(unit) ? t.plusMonths(n) : t.plusMinutes(n);
            }
            String pattern = m.group(4) == null ? "yyyy-MM-dd HH:mm:ss" : m.group(4);
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(
                    t.format(java.time.format.DateTimeFormatter.ofPattern(pattern))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private void print(Map<String, Object> effect) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("step", step);
        for (Map.Entry<String, Object> e : effect.entrySet()) {
            line.put(e.getKey(), jsonable(e.getValue(), 0));
        }
        out.println(JSON.toJSONString(line, JSONWriter.Feature.WriteMapNullValue));
    }

    /** Values as JSON can hold them: stored rows as their entity and id, objects without text as their class. */
    static Object jsonable(Object v, int depth) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Number
                || v instanceof Character) {
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v;
        }
        if (depth > 8) {
            return String.valueOf(v);
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            Object type = Reflect.call(d, "getDataEntityType");
            m.put("entity", type == null ? null : Reflect.call(type, "getName"));
            m.put("id", jsonable(d.getPkValue(), depth + 1));
            return m;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), jsonable(e.getValue(), depth + 1));
            }
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Collection<?>) v) {
                l.add(jsonable(x, depth + 1));
            }
            return l;
        }
        if (v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(jsonable(Array.get(v, i), depth + 1));
            }
            return l;
        }
        if (v instanceof Class) {
            return ((Class<?>) v).getName();
        }
        if (v instanceof Throwable) {
            return v.getClass().getName() + ": " + ((Throwable) v).getMessage();
        }
        String text = String.valueOf(v);
        if (text.equals(v.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(v)))
                || text.equals(v.getClass().getName() + "@" + Integer.toHexString(v.hashCode()))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("class", v.getClass().getName());
            // a plain bean: its properties too
            try {
                Object props = JSON.toJSON(v);
                if (props instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) props).entrySet()) {
                        m.put(String.valueOf(e.getKey()), jsonable(e.getValue(), depth + 1));
                    }
                }
            } catch (RuntimeException e) {
                m.put("properties", "unreadable: " + e.getMessage());
            }
            return m;
        }
        return text;
    }

    // ---------------------------------------------------------------- form, list and bill steps
    /** One form step: the view, the plugin attached to it, the open lifecycle, then the events. */
    private static final class FormStep {
        private final JSONObject s;
        private final String kind;
        private final Runner runner;
        private IFormView view;
        private Object plugin;

        FormStep(JSONObject s, Runner runner) {
            this.s = s;
            this.runner = runner;
            this.kind = s.getString("kind") == null ? "form" : s.getString("kind");
        }

        Object run() throws Exception {
            Map<String, Object> params = s.containsKey("params") ? plain(s.getJSONObject("params")) : new LinkedHashMap<>();
            for (Map.Entry<String, Object> p : params.entrySet()) {
                if (p.getValue() instanceof String && ((String) p.getValue()).contains("${page:")) {
                    p.setValue(runner.pageRefs((String) p.getValue()));
                }
            }
            Map<String, List<String>> entries = new LinkedHashMap<>();
            JSONObject je = s.getJSONObject("entries");
            if (je != null) {
                for (String k : je.keySet()) {
                    entries.put(k, je.getList(k, String.class));
                }
            }
            view = Views.create(s.getString("form"), kind, params, entries);
            runner.stepViews.put(runner.step, view);
            JSONObject cache = s.getJSONObject("pageCache");
            if (cache != null) {
                // what the page held before the plugin ran (set by an earlier page of the host)
                for (Map.Entry<String, Object> e : cache.entrySet()) {
                    view.getPageCache().put(e.getKey(), runner.pageRefs(String.valueOf(e.getValue())));
                }
            }
            // a step without a plugin opens the page alone (e.g. a bill page another page embeds)
            plugin = s.containsKey("plugin") ? newInstance(s.getString("plugin")) : null;
            if (plugin != null) {
                attach();
            }
            if ("list".equals(kind) && plugin != null) {
                ListSteps.attachTree(view, plugin);
            }
            if (!open()) {
                return null;
            }
            JSONArray events = s.getJSONArray("events");
            if (events != null) {
                for (int i = 0; i < events.size(); i++) {
                    fire(plain(events.getJSONObject(i)));
                }
            }
            return "list".equals(kind) ? ListSteps.listedRows(view) : null;
        }

        /** Hands the plugin to the view (Views.attach, or the view's addPlugin, else the plugin's setView). */
        private void attach() {
            if (Reflect.find(Views.class, "attach", view, plugin) != null) {
                invokeStatic("attach", view, plugin);
            } else if (Reflect.has(view, "addPlugin", plugin)) {
                Reflect.call(view, "addPlugin", plugin);
            } else if (Reflect.has(plugin, "setView", view)) {
                Reflect.call(plugin, "setView", view);
            } else {
                throw new IllegalStateException("no way to attach a plugin to the view (Views.attach missing)");
            }
        }

        /** Runs the open lifecycle of the kind; false when the plugin cancelled the opening. */
        private boolean open() throws Exception {
            EventObject e = new EventObject(view);
            hook("initialize");
            hook("registerListener", e);
            Object showParameter = Reflect.call(view, "getFormShowParameter");
            Object pre = tryConstruct("kd.bos.form.events.PreOpenFormEventArgs", view, showParameter);
            if (pre != null) {
                hook("preOpenForm", pre);
                if (Boolean.TRUE.equals(Reflect.call(pre, "isCancel"))) {
                    Effects.record("form", "action", "cancelOpen", "formId", s.getString("form"), "message",
                            Reflect.call(pre, "getCancelMessage"));
                    return false;
                }
            }
            if ("list".equals(kind)) {
                // a list's model is new data too: its plugins hear afterCreateNewData before the
                // filter panel is built (list plugins rely on it, e.g. TaskAdministrateListPlugin:2770, :993)
                Views.openData(view);
                hook("afterCreateNewData", e);
                ListSteps.openList(view, plugin, s.getString("form"), s.getString("billFormId"),
                        columns("filterColumns"), columns("fastFilterColumns"), columns("schemeFilterColumns"));
            } else {
                Views.openData(view);
                Object pk = Reflect.call(showParameter, "getPkId");
                if ("bill".equals(kind) && pk != null && Reflect.has(plugin, "afterLoadData", e)) {
                    hook("afterLoadData", e);
                } else {
                    hook("afterCreateNewData", e);
                }
                if (columns("filterColumns") != null) {
                    // a form's own filter panel, with the columns its design declares
                    List<kd.bos.filter.FilterColumn> cols = ListSteps.filterColumns(columns("filterColumns"), s.getString("form"));
                    ListSteps.initFilterContainer(view, cols);
                    ListSteps.recordFilterColumns(cols);
                } else {
                    ListSteps.initFilterContainer(view);
                }
            }
            hook("beforeBindData", e);
            hook("afterBindData", e);
            return true;
        }

        /**
         * The filter columns of the form's metadata (stubhost.Metadata), or the step's; a list whose form
         * has none (bos_list) takes those of the bill it lists; null with neither.
         */
        private Map<String, Object> columns(String key) {
            if (s.containsKey(key)) {
                return plain(s.getJSONObject(key));
            }
            JSONObject m = stubhost.Metadata.of(s.getString("form")).getJSONObject(key);
            if (m == null && "list".equals(kind)) {
                Object bill = s.containsKey("billFormId") ? s.getString("billFormId")
                        : Reflect.call(view.getFormShowParameter(), "getBillFormId");
                m = bill == null ? null : stubhost.Metadata.of(String.valueOf(bill)).getJSONObject(key);
            }
            return m == null ? null : plain(m);
        }

        private void fire(Map<String, Object> event) {
            String on = String.valueOf(event.get("on"));
            IFormView view = event.containsKey("view") ? inside(String.valueOf(event.get("view"))) : this.view;
            if ("list".equals(kind) && view == this.view && ListSteps.fire(view, plugin, on, event)) {
                return;
            }
            if ("filterContainerSearchClick".equals(on)) {
                ListSteps.searchFilterContainer(view, event);
            }
            Method fire = null;
            for (Method m : Views.class.getMethods()) {
                if (m.getName().equals("fire") && m.getParameterCount() == 3) {
                    fire = m;
                }
            }
            if (fire == null) {
                Effects.record("event", "on", on, "key", event.get("key"), "handled", false, "reason",
                        "the view has no event dispatcher (Views.fire)");
                return;
            }
            Object handled;
            try {
                handled = fire.invoke(null, view, on, event);
            } catch (java.lang.reflect.InvocationTargetException ex) {
                throw Reflect.rethrow(ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
            if (Boolean.FALSE.equals(handled)) {
                Effects.record("event", "on", on, "key", event.get("key"), "handled", false, "reason",
                        "no listener registered");
            }
        }

        /** The open view of the form that the step's view (or a view it opened) last opened inside itself. */
        private IFormView inside(String formId) {
            IFormView found = inside(view, formId);
            if (found == null) {
                throw new IllegalArgumentException("no open view of " + formId + " inside " + s.getString("form"));
            }
            return found;
        }

        private static IFormView inside(IFormView parent, String formId) {
            List<kd.bos.form.FormShowParameter> shown = ((kd.bos.mvc.base.BaseView) parent).getShownForms();
            for (int i = shown.size() - 1; i >= 0; i--) {
                IFormView v = Views.find(shown.get(i).getPageId());
                if (v != null && formId.equals(shown.get(i).getFormId())) {
                    return v;
                }
            }
            for (int i = shown.size() - 1; i >= 0; i--) {
                IFormView v = Views.find(shown.get(i).getPageId());
                IFormView deeper = v == null || v == parent ? null : inside(v, formId);
                if (deeper != null) {
                    return deeper;
                }
            }
            return null;
        }

        private void hook(String name, Object... args) {
            if (plugin != null && Reflect.has(plugin, name, args)) {
                Reflect.call(plugin, name, args);
            }
        }

        private static Object invokeStatic(String name, Object... args) {
            Method m = Reflect.find(Views.class, name, args);
            try {
                return m.invoke(null, args);
            } catch (java.lang.reflect.InvocationTargetException ex) {
                throw Reflect.rethrow(ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Creates an event argument of a host class when it has a constructor for these values; else null. */
    static Object tryConstruct(String className, Object... args) {
        try {
            return Reflect.construct(Class.forName(className), args);
        } catch (ClassNotFoundException | IllegalStateException e) {
            return null;
        }
    }
}
