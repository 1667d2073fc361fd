/* Stand-in for the host platform: a replacement of the outside AI chatbot platform (app ai/cbp, CbpService) this project calls, written from this project's callers. */
// Usage: a scenario step {"call": "stubhost.servers.CbpPlatform#start", "args": []} empties it; DispatchServiceHelper.invokeBizService("ai", "cbp", "CbpService", "adminOperate", op, json) reaches adminOperate; CbpPlatform#ask puts a chat question to it and CbpPlatform#data shows its state.
package stubhost.servers;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import stubhost.expr.Values;

/**
 * The chatbot platform's admin interface: one call adminOperate(operation, json) answering
 * {"code": 0 | error code, "msg": text, "traceId": id, "data": ...}. It keeps, per tenant, a robot;
 * skills (FAQ libraries, each with its QA id) linked to robots; domains (areas) of a skill; categories
 * (subjects) of a domain; question groups (questions, answer, keyword) of a category; keywords of a QA
 * library; guide words of a skill; and the log of chat questions put to it with {@link #ask(Map)}, each
 * answered by the question group whose titles share the most words with the input.
 * <p>
 * Operations: GET_TOKEN, GET_ROBOT, ADD_FAQSKILL, GET_ROBOT_SKILL_LIST, ADD_SKILL2ROBOT, ADD_DOMAIN,
 * GET_DOMAIN_LIST, EDIT_DOMAIN, DEL_DOMAIN, ADD_CATEGORY, EDIT_CATEGORY, DEL_CATEGORY, ADD_QUESTIONGROUP,
 * EDIT_QUESTIONGROUP, DEL_QUESTIONGROUP, GET_KEYWORD, ADD_KEYWORD, ADD_SKILLGUIDE, DEL_SKILLGUIDE,
 * GET_SKILLGUIDE_LIST, GET_SKILLLOG. Unknown ids, blank names and duplicate numbers are refused with
 * code 400 and a message.
 */
public final class CbpPlatform {
    private static final Object LOCK = new Object();
    private static long seq;
    private static int traceSeq;
    private static final Map<Long, JSONObject> robots = new LinkedHashMap<>();
    private static final Map<Long, JSONObject> skills = new LinkedHashMap<>();
    private static final Map<Long, JSONObject> domains = new LinkedHashMap<>();
    private static final Map<Long, JSONObject> categories = new LinkedHashMap<>();
    private static final Map<Long, JSONObject> groups = new LinkedHashMap<>();
    private static final Map<Long, JSONObject> keywords = new LinkedHashMap<>();
    private static final Map<Long, JSONObject> guides = new LinkedHashMap<>();
    private static final List<JSONObject> logs = new ArrayList<>();

    private CbpPlatform() {
    }

    /** Empties the platform. */
    public static String start() {
        synchronized (LOCK) {
            seq = 880000L;
            traceSeq = 0;
            robots.clear();
            skills.clear();
            domains.clear();
            categories.clear();
            groups.clear();
            keywords.clear();
            guides.clear();
            logs.clear();
            return "cbp";
        }
    }

    /** What the platform holds, by kind. */
    public static Map<String, Object> data() {
        synchronized (LOCK) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("robots", new ArrayList<>(robots.values()));
            m.put("skills", new ArrayList<>(skills.values()));
            m.put("domains", new ArrayList<>(domains.values()));
            m.put("categories", new ArrayList<>(categories.values()));
            m.put("questionGroups", new ArrayList<>(groups.values()));
            m.put("keywords", new ArrayList<>(keywords.values()));
            m.put("guides", new ArrayList<>(guides.values()));
            m.put("logs", new ArrayList<>(logs));
            return JSON.parseObject(JSON.toJSONString(m));
        }
    }

    /**
     * A chat question put to the platform: {userId, userName, openId, entranceType, input, time?, feedback?}.
     * Answered by the question group sharing the most words with the input (none: no answer) and logged.
     */
    public static Map<String, Object> ask(Map<String, Object> question) {
        synchronized (LOCK) {
            JSONObject q = new JSONObject(question);
            String input = q.getString("input");
            JSONObject best = null;
            int bestScore = 0;
            for (JSONObject g : groups.values()) {
                int score = 0;
                for (Object t : g.getJSONArray("questions")) {
                    String title = t instanceof Map ? String.valueOf(((Map<?, ?>) t).get("title")) : String.valueOf(t);
                    score = Math.max(score, common(words(input), words(title)));
                }
                if (score > bestScore) {
                    bestScore = score;
                    best = g;
                }
            }
            JSONObject log = new JSONObject();
            log.put("id", ++seq);
            log.put("entranceType", q.getString("entranceType"));
            log.put("userId", q.get("userId"));
            log.put("userName", q.getString("userName"));
            log.put("openId", q.getString("openId"));
            log.put("input", input);
            Date time = q.get("time") == null ? new Date() : Values.toDate(q.get("time"));
            log.put("time", time);
            log.put("feedback", q.getString("feedback"));
            if (best != null) {
                log.put("intentionId", best.getLong("id"));
                JSONObject answer = best.getJSONObject("answer");
                log.put("replay", answer == null ? "" : answer.getString("content"));
                JSONObject kw = best.getLong("keywordId") == null ? null : keywords.get(best.getLong("keywordId"));
                log.put("keywordString", kw == null ? "" : kw.getString("keyword"));
                log.put("skillId", domains.get(best.getLong("domainId")).getLong("skillId"));
            } else {
                log.put("replay", "");
            }
            logs.add(log);
            return log;
        }
    }

    /** The admin interface: the operation code and its JSON input; answers JSON text. */
    public static String adminOperate(String operation, String input) {
        synchronized (LOCK) {
            JSONObject in = input == null || input.trim().isEmpty() ? new JSONObject() : JSON.parseObject(input);
            Object data;
            try {
                data = operate(operation, in);
            } catch (Refused r) {
                return answer(400, r.getMessage(), null);
            }
            return answer(0, "success", data);
        }
    }

    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String msg) {
            super(msg);
        }
    }

    private static String answer(int code, String msg, Object data) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("msg", msg);
        o.put("traceId", "cbp-" + (++traceSeq));
        if (data != null) {
            o.put("data", data);
        }
        return JSON.toJSONString(o);
    }

    private static Object operate(String op, JSONObject in) {
        JSONObject obj = in.getJSONObject("obj");
        switch (String.valueOf(op)) {
            case "GET_TOKEN": {
                JSONObject d = new JSONObject();
                d.put("token", "token-" + (++seq));
                return d;
            }
            case "GET_ROBOT": {
                // one robot per AI tenant; the first call opens both
                if (robots.isEmpty()) {
                    JSONObject r = new JSONObject();
                    r.put("id", ++seq);
                    r.put("tenantId", ++seq);
                    r.put("skillIds", new JSONArray());
                    robots.put(r.getLong("id"), r);
                }
                JSONObject r = robots.values().iterator().next();
                JSONObject d = new JSONObject();
                d.put("id", r.getLong("id"));
                d.put("tenantId", r.getLong("tenantId"));
                return d;
            }
            case "ADD_FAQSKILL": {
                need(obj, "obj");
                Long tenantId = obj.getLong("tenantId");
                if (robotOfTenant(tenantId) == null) {
                    throw new Refused("unknown tenant " + tenantId);
                }
                JSONObject s = new JSONObject();
                s.put("id", ++seq);
                s.put("qaId", ++seq);
                s.put("tenantId", tenantId);
                s.put("name", obj.getString("name"));
                s.put("number", obj.getString("number"));
                s.put("type", obj.get("type"));
                skills.put(s.getLong("id"), s);
                return pick(s, "id", "number", "name");
            }
            case "GET_ROBOT_SKILL_LIST": {
                JSONObject r = robots.get(in.getLong("robotId"));
                if (r == null) {
                    throw new Refused("unknown robot " + in.get("robotId"));
                }
                JSONArray list = new JSONArray();
                for (Object id : r.getJSONArray("skillIds")) {
                    list.add(pick(skills.get(((Number) id).longValue()), "id", "number", "name"));
                }
                return listOf(list);
            }
            case "ADD_SKILL2ROBOT": {
                JSONArray ids = in.getJSONArray("skillId");
                if (ids == null || ids.isEmpty()) {
                    throw new Refused("no skill given");
                }
                for (int i = 0; i < ids.size(); i++) {
                    JSONObject s = skill(ids.getLong(i));
                    JSONObject r = robotOfTenant(s.getLong("tenantId"));
                    if (!r.getJSONArray("skillIds").contains(s.getLong("id"))) {
                        r.getJSONArray("skillIds").add(s.getLong("id"));
                    }
                }
                return null;
            }
            case "ADD_DOMAIN": {
                JSONObject s = skill(in.getLong("skillId"));
                need(obj, "obj");
                named(obj);
                unique(domains, "skillId", s.getLong("id"), obj.getString("number"), null);
                JSONObject d = new JSONObject();
                d.put("id", ++seq);
                d.put("skillId", s.getLong("id"));
                d.put("qaId", s.getLong("qaId"));
                copy(obj, d, "name", "number", "desc", "permissionOrgans");
                domains.put(d.getLong("id"), d);
                return pick(d, "id", "qaId", "name", "number");
            }
            case "GET_DOMAIN_LIST": {
                JSONArray list = new JSONArray();
                for (JSONObject d : domains.values()) {
                    if (in.get("skillId") == null || d.getLong("skillId").equals(in.getLong("skillId"))) {
                        list.add(pick(d, "id", "qaId", "name", "number", "desc"));
                    }
                }
                return listOf(list);
            }
            case "EDIT_DOMAIN": {
                skill(in.getLong("skillId"));
                JSONObject d = domain(in.getLong("id"));
                named(in);
                unique(domains, "skillId", d.getLong("skillId"), in.getString("number"), d.getLong("id"));
                copy(in, d, "name", "number", "desc", "permissionOrgans");
                return null;
            }
            case "DEL_DOMAIN": {
                skill(in.getLong("skillId"));
                for (Long id : ids(in)) {
                    domain(id);
                }
                for (Long id : ids(in)) {
                    for (JSONObject c : new ArrayList<>(categories.values())) {
                        if (id.equals(c.getLong("domainId"))) {
                            deleteCategory(c.getLong("id"));
                        }
                    }
                    domains.remove(id);
                }
                return null;
            }
            case "ADD_CATEGORY": {
                need(obj, "obj");
                JSONObject d = domain(obj.getLong("domainId"));
                named(obj);
                unique(categories, "domainId", d.getLong("id"), obj.getString("number"), null);
                JSONObject c = new JSONObject();
                c.put("id", ++seq);
                c.put("domainId", d.getLong("id"));
                copy(obj, c, "name", "number");
                categories.put(c.getLong("id"), c);
                return pick(c, "id", "name", "number");
            }
            case "EDIT_CATEGORY": {
                need(obj, "obj");
                JSONObject c = category(obj.getLong("id"));
                JSONObject d = domain(obj.getLong("domainId"));
                named(obj);
                unique(categories, "domainId", d.getLong("id"), obj.getString("number"), c.getLong("id"));
                c.put("domainId", d.getLong("id"));
                copy(obj, c, "name", "number");
                return null;
            }
            case "DEL_CATEGORY": {
                domain(in.getLong("domainId"));
                for (Long id : ids(in)) {
                    JSONObject c = category(id);
                    if (!c.getLong("domainId").equals(in.getLong("domainId"))) {
                        throw new Refused("category " + id + " is not in domain " + in.get("domainId"));
                    }
                }
                for (Long id : ids(in)) {
                    deleteCategory(id);
                }
                return null;
            }
            case "ADD_QUESTIONGROUP":
            case "EDIT_QUESTIONGROUP": {
                need(obj, "obj");
                JSONObject d = domain(obj.getLong("domainId"));
                JSONObject c = category(obj.getLong("cateId"));
                if (!c.getLong("domainId").equals(d.getLong("id"))) {
                    throw new Refused("category " + c.get("id") + " is not in domain " + d.get("id"));
                }
                JSONArray qs = obj.getJSONArray("questions");
                if (qs == null || qs.isEmpty()) {
                    throw new Refused("a question group needs at least one question");
                }
                Long keywordId = obj.getLong("keywordId");
                if (keywordId != null && !keywords.containsKey(keywordId)) {
                    throw new Refused("unknown keyword " + keywordId);
                }
                JSONObject g;
                if ("EDIT_QUESTIONGROUP".equals(op)) {
                    g = group(obj.getLong("id"));
                } else {
                    g = new JSONObject();
                    g.put("id", ++seq);
                    groups.put(g.getLong("id"), g);
                }
                g.put("domainId", d.getLong("id"));
                g.put("cateId", c.getLong("id"));
                copy(obj, g, "questions", "answer", "keywordId", "enableLinkCard", "linkCardTitle", "linkCardLink", "attachments");
                JSONObject out = new JSONObject();
                out.put("id", g.getLong("id"));
                return out;
            }
            case "DEL_QUESTIONGROUP": {
                for (Long id : ids(in)) {
                    JSONObject g = group(id);
                    if (in.get("faqCategoryId") != null && !g.getLong("cateId").equals(in.getLong("faqCategoryId"))) {
                        throw new Refused("question group " + id + " is not in category " + in.get("faqCategoryId"));
                    }
                }
                for (Long id : ids(in)) {
                    groups.remove(id);
                }
                return null;
            }
            case "GET_KEYWORD": {
                need(obj, "obj");
                JSONArray list = new JSONArray();
                for (JSONObject k : keywords.values()) {
                    if (k.getLong("qaId").equals(obj.getLong("qaId")) && k.getString("keyword").equals(obj.getString("keyword"))) {
                        list.add(k);
                    }
                }
                return listOf(list);
            }
            case "ADD_KEYWORD": {
                need(obj, "obj");
                Long qaId = obj.getLong("qaId");
                boolean known = false;
                for (JSONObject s : skills.values()) {
                    known |= s.getLong("qaId").equals(qaId);
                }
                if (!known) {
                    throw new Refused("unknown QA library " + qaId);
                }
                String kw = obj.getString("keyword");
                if (kw == null || kw.trim().isEmpty()) {
                    throw new Refused("keyword is empty");
                }
                for (JSONObject k : keywords.values()) {
                    if (k.getLong("qaId").equals(qaId) && k.getString("keyword").equals(kw)) {
                        throw new Refused("keyword " + kw + " exists");
                    }
                }
                JSONObject k = new JSONObject();
                k.put("id", ++seq);
                k.put("qaId", qaId);
                k.put("keyword", kw);
                keywords.put(k.getLong("id"), k);
                return pick(k, "id");
            }
            case "ADD_SKILLGUIDE": {
                need(obj, "obj");
                JSONObject s = skill(obj.getLong("skillId"));
                String guide = obj.getString("guide");
                if (guide == null || guide.trim().isEmpty()) {
                    throw new Refused("guide is empty");
                }
                JSONObject g = new JSONObject();
                g.put("id", ++seq);
                g.put("skillId", s.getLong("id"));
                g.put("guide", guide);
                guides.put(g.getLong("id"), g);
                return pick(g, "id");
            }
            case "DEL_SKILLGUIDE": {
                skill(in.getLong("skillId"));
                for (Long id : ids(in)) {
                    JSONObject g = guides.get(id);
                    if (g == null || !g.getLong("skillId").equals(in.getLong("skillId"))) {
                        throw new Refused("unknown guide " + id);
                    }
                }
                for (Long id : ids(in)) {
                    guides.remove(id);
                }
                return null;
            }
            case "GET_SKILLGUIDE_LIST": {
                skill(in.getLong("skillId"));
                List<JSONObject> all = new ArrayList<>();
                for (JSONObject g : guides.values()) {
                    if (g.getLong("skillId").equals(in.getLong("skillId"))) {
                        all.add(g);
                    }
                }
                return page(all, in.getJSONObject("pagination"));
            }
            case "GET_SKILLLOG": {
                Date from = in.get("startTime") == null ? null : Values.toDate(in.get("startTime"));
                Date to = in.get("endTime") == null ? null : Values.toDate(in.get("endTime"));
                JSONObject r = in.get("robotId") == null ? null : robots.get(in.getLong("robotId"));
                if (r == null) {
                    throw new Refused("unknown robot " + in.get("robotId"));
                }
                List<JSONObject> all = new ArrayList<>();
                for (JSONObject l : logs) {
                    Date t = l.getDate("time");
                    boolean inSkill = in.get("skillId") == null || in.getLong("skillId").equals(l.getLong("skillId"));
                    if (inSkill && (from == null || t.after(from)) && (to == null || !t.after(to))) {
                        all.add(l);
                    }
                }
                return page(all, in.getJSONObject("pagination"));
            }
            default:
                throw new Refused("unknown operation " + op);
        }
    }

    // ------------------------------------------------------------------ helpers
    private static void need(Object o, String what) {
        if (o == null) {
            throw new Refused(what + " is missing");
        }
    }

    private static void named(JSONObject o) {
        if (o.getString("name") == null || o.getString("name").trim().isEmpty()) {
            throw new Refused("name is empty");
        }
    }

    private static void unique(Map<Long, JSONObject> rows, String parentKey, Long parent, String number, Long self) {
        if (number == null || number.isEmpty()) {
            return;
        }
        for (JSONObject r : rows.values()) {
            if (parent.equals(r.getLong(parentKey)) && number.equals(r.getString("number")) && !r.getLong("id").equals(self)) {
                throw new Refused("number " + number + " exists");
            }
        }
    }

    private static JSONObject robotOfTenant(Long tenantId) {
        for (JSONObject r : robots.values()) {
            if (r.getLong("tenantId").equals(tenantId)) {
                return r;
            }
        }
        return null;
    }

    private static JSONObject skill(Long id) {
        return known(skills, id, "skill");
    }

    private static JSONObject domain(Long id) {
        return known(domains, id, "domain");
    }

    private static JSONObject category(Long id) {
        return known(categories, id, "category");
    }

    private static JSONObject group(Long id) {
        return known(groups, id, "question group");
    }

    private static JSONObject known(Map<Long, JSONObject> rows, Long id, String what) {
        JSONObject r = id == null ? null : rows.get(id);
        if (r == null) {
            throw new Refused("unknown " + what + " " + id);
        }
        return r;
    }

    private static void deleteCategory(Long id) {
        groups.values().removeIf(g -> id.equals(g.getLong("cateId")));
        categories.remove(id);
    }

    private static List<Long> ids(JSONObject in) {
        JSONArray a = in.getJSONArray("ids");
        if (a == null) {
            throw new Refused("ids are missing");
        }
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            out.add(a.getLong(i));
        }
        return out;
    }

    private static void copy(JSONObject from, JSONObject to, String... keys) {
        for (String k : keys) {
            if (from.containsKey(k)) {
                to.put(k, from.get(k));
            }
        }
    }

    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject();
        copy(from, o, keys);
        return o;
    }

    private static JSONObject listOf(JSONArray list) {
        JSONObject d = new JSONObject();
        d.put("list", list);
        return d;
    }

    private static JSONObject page(List<JSONObject> all, JSONObject pagination) {
        int current = pagination == null ? 1 : Math.max(1, pagination.getIntValue("current", 1));
        int size = pagination == null ? all.size() : Math.max(1, pagination.getIntValue("pageSize", 10));
        JSONArray list = new JSONArray();
        for (int i = (current - 1) * size; i < all.size() && i < current * size; i++) {
            list.add(all.get(i));
        }
        JSONObject d = listOf(list);
        JSONObject p = new JSONObject();
        p.put("total", all.size());
        p.put("current", current);
        p.put("pageSize", size);
        d.put("pagination", p);
        d.put("current", current);
        return d;
    }

    private static Set<String> words(String s) {
        Set<String> w = new LinkedHashSet<>();
        if (s == null) {
            return w;
        }
        for (String p : s.toLowerCase().split("[\\s\\p{Punct}，。？！、]+")) {
            if (p.isEmpty()) {
                continue;
            }
            if (p.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)) {
                // Chinese text has no spaces: compare by pairs of characters
                for (int i = 0; i + 1 < p.length(); i++) {
                    w.add(p.substring(i, i + 2));
                }
            } else {
                w.add(p);
            }
        }
        return w;
    }

    private static int common(Set<String> a, Set<String> b) {
        int n = 0;
        for (String x : a) {
            if (b.contains(x)) {
                n++;
            }
        }
        return n;
    }
}
