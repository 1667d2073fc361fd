/* Stand-in for the host platform: a loopback replacement of the outside satisfaction-survey site this project calls, written from this project's callers. */
// Usage: a scenario step {"call": "stubhost.servers.SurveyServer#start", "args": ["platformCode", "platformAesKey"]} registers that platform, starts the site and points the setting satisfiedmanageurl (task_paramcontrol row, and a bos_appparameter row if one holds it) at it; SurveyServer#survey(instanceId, title, endTime) puts a questionnaire on it; SurveyServer#data shows its state.
package stubhost.servers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import stubhost.Effects;
import stubhost.Store;

/**
 * A small satisfaction-survey site on loopback (port 0) holding platforms, their organizations (tenants) and tokens.
 * <ul>
 * <li>POST /api/open/v1/organization/{platform} {"encrypt": AES(platform key, {email, mobile, instance_id})}: creates
 * an organization; answers {"code": "0", "encrypt": AES(platform key, {"data": {org_id, username, mobile, email,
 * instance_id, status, secret_key, aes_key, url, expire_dt}})}, or code "204" when the instance already has one;</li>
 * <li>GET the same path ?instance_id=: the instance's organization, same answer;</li>
 * <li>PUT the same path {"encrypt": AES({org_id, email, mobile, instance_id})}: updates mobile and email;</li>
 * <li>POST /api/open/v1/auth/platform/ {org_id, secret_key}: {"code": "0", "data": {"access_token"}};</li>
 * <li>POST /api/open/v1/project/copy/ {survey_id, title} with "authorization: Bearer token": copies one of the token
 * organization's questionnaires under the new title (new ids, no answers); answers {"code": "0", "encrypt":
 * AES(organization aes_key, {"code": "0", "data": project})}.</li>
 * </ul>
 * The platform code in the path must match the platformcode header and a registered platform (else code "403");
 * a body that does not decrypt with the platform key gives code "400". AES is the site's wire scheme:
 * AES/GCM, 16-byte random IV first, key = first 16 bytes of SHA-256 of the password, Base64.
 * SurveyServer#survey puts a questionnaire on the site for an instance's organization (as its users would).
 * Every call is recorded as a "service" effect (server survey, method, path, code).
 */
public final class SurveyServer {
    private static final Object LOCK = new Object();
    private static final String ORG_PATH = "/api/open/v1/organization/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    private static String base;
    private static final Map<String, String> platforms = new LinkedHashMap<>();
    private static final Map<String, JSONObject> orgs = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new LinkedHashMap<>();
    private static final Map<String, JSONObject> surveys = new LinkedHashMap<>();

    private SurveyServer() {
    }

    /** Starts the site (once per JVM), empties it, registers the platform, points satisfiedmanageurl at it; returns its base url. */
    public static String start(String platformCode, String aesKey) throws Exception {
        synchronized (LOCK) {
            platforms.clear();
            orgs.clear();
            tokens.clear();
            surveys.clear();
            platforms.put(platformCode, aesKey);
            if (server == null) {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                s.createContext("/", SurveyServer::handle);
                Thread t = new Thread(s::start, "survey-server-start");
                t.setDaemon(true);
                t.start();
                t.join();
                server = s;
                base = "http://" + s.getAddress().getAddress().getHostAddress() + ":" + s.getAddress().getPort();
            }
            pointSettingAt(base);
            return base;
        }
    }

    /** What the site holds: its organizations by id and the number of tokens issued. */
    public static Map<String, Object> data() {
        synchronized (LOCK) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("organizations", new ArrayList<>(orgs.values()));
            m.put("tokens", tokens.size());
            m.put("surveys", new ArrayList<>(surveys.values()));
            return m;
        }
    }

    /** Puts a questionnaire (status 1, published) on the site for the organization of the instance; returns its survey id. */
    public static String survey(String instanceId, String title, String endTime) {
        synchronized (LOCK) {
            JSONObject org = byInstance(instanceId);
            if (org == null) {
                throw new IllegalArgumentException("no organization for instance " + instanceId);
            }
            JSONObject attr = new JSONObject();
            attr.put("end_time", endTime);
            return project(org.getString("org_id"), title, 1, attr.toJSONString()).getString("survey_id");
        }
    }

    private static JSONObject project(String orgId, String title, int status, String customAttr) {
        int n = surveys.size() + 1;
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        JSONObject p = new JSONObject();
        p.put("uid", "pj" + n);
        p.put("survey_id", "sv" + n);
        p.put("survey_name", title);
        p.put("status", status);
        p.put("fcount", 0);
        p.put("deliver_types", new ArrayList<String>());
        p.put("preview_link", base + "/preview/sv" + n);
        p.put("edit_link", base + "/edit/sv" + n);
        p.put("response_link", base + "/answer/sv" + n);
        p.put("customAttr", customAttr);
        p.put("createDT", now);
        p.put("updateDT", now);
        p.put("org_id", orgId);
        surveys.put("sv" + n, p);
        return p;
    }

    private static void pointSettingAt(String url) {
        boolean found = false;
        for (DynamicObject row : Store.rows("task_paramcontrol")) {
            if ("satisfiedmanageurl".equals(row.getString("paramname"))) {
                row.set("paramvalue", url);
                found = true;
            }
        }
        if (!found) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("paramname", "satisfiedmanageurl");
            row.put("paramvalue", url);
            Store.load("task_paramcontrol", row);
        }
        for (DynamicObject row : Store.rows("bos_appparameter")) {
            if ("satisfiedmanageurl".equals(row.getString("key"))) {
                row.set("value", url);
            }
        }
    }

    // ------------------------------------------------------------------ HTTP
    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        JSONObject answer;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject req = text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
            synchronized (LOCK) {
                if (path.startsWith(ORG_PATH)) {
                    answer = organization(method, path.substring(ORG_PATH.length()).replace("/", ""),
                            ex.getRequestHeaders().getFirst("platformcode"), query(ex.getRequestURI().getRawQuery()), req);
                } else if (path.equals("/api/open/v1/auth/platform/") && "POST".equals(method)) {
                    answer = auth(req);
                } else if (path.equals("/api/open/v1/project/copy/") && "POST".equals(method)) {
                    answer = copy(ex.getRequestHeaders().getFirst("authorization"), req);
                } else {
                    answer = err("404", "no service at " + method + " " + path);
                }
            }
        } catch (RuntimeException e) {
            answer = err("400", "bad request: " + e.getMessage());
        }
        Effects.record("service", "server", "survey", "method", method, "path", path, "code", answer.getString("code"));
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int i = part.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    private static JSONObject err(String code, String msg) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("msg", msg);
        return o;
    }

    // ------------------------------------------------------------------ organizations
    private static JSONObject organization(String method, String platform, String header, Map<String, String> query, JSONObject req) {
        String key = platforms.get(platform);
        if (key == null || !platform.equals(header)) {
            return err("403", "unknown platform " + platform);
        }
        if ("GET".equals(method)) {
            JSONObject org = byInstance(query.get("instance_id"));
            return org == null ? err("404", "no organization for instance " + query.get("instance_id")) : sealed(org, key);
        }
        JSONObject sent;
        try {
            sent = JSON.parseObject(decrypt(req.getString("encrypt"), key));
        } catch (Exception e) {
            return err("400", "body does not decrypt with the platform key");
        }
        String mobile = sent.getString("mobile");
        String email = sent.getString("email");
        String instance = sent.getString("instance_id");
        if ("POST".equals(method)) {
            if (instance == null || instance.isEmpty()) {
                return err("400", "instance_id is required");
            }
            if (byInstance(instance) != null) {
                return err("204", "instance " + instance + " already has an organization");
            }
            String orgId = "org" + (orgs.size() + 1);
            Calendar expire = Calendar.getInstance();
            expire.add(Calendar.YEAR, 1);
            JSONObject org = new JSONObject();
            org.put("org_id", orgId);
            org.put("username", "admin@" + orgId);
            org.put("mobile", mobile);
            org.put("email", email);
            org.put("instance_id", instance);
            org.put("status", "1");
            org.put("secret_key", randomHex(16));
            org.put("aes_key", randomHex(16));
            org.put("url", base + "/manage/" + orgId);
            org.put("expire_dt", new SimpleDateFormat("yyyy/MM/dd").format(expire.getTime()));
            orgs.put(orgId, org);
            return sealed(org, key);
        }
        if ("PUT".equals(method)) {
            JSONObject org = orgs.get(sent.getString("org_id"));
            if (org == null || (instance != null && !instance.equals(org.getString("instance_id")))) {
                return err("404", "no organization " + sent.getString("org_id"));
            }
            org.put("mobile", mobile);
            org.put("email", email);
            return sealed(org, key);
        }
        return err("405", method + " not allowed");
    }

    private static JSONObject byInstance(String instance) {
        for (JSONObject org : orgs.values()) {
            if (org.getString("instance_id").equals(instance)) {
                return org;
            }
        }
        return null;
    }

    private static JSONObject sealed(JSONObject org, String key) {
        JSONObject data = new JSONObject();
        data.put("data", org);
        JSONObject o = err("0", "ok");
        try {
            o.put("encrypt", encrypt(data.toJSONString(), key));
        } catch (Exception e) {
            return err("500", "encryption failed: " + e.getMessage());
        }
        return o;
    }

    private static JSONObject auth(JSONObject req) {
        JSONObject org = orgs.get(req.getString("org_id"));
        if (org == null || !org.getString("secret_key").equals(req.getString("secret_key"))) {
            return err("401", "wrong organization or secret key");
        }
        String token = randomHex(24);
        tokens.put(token, org.getString("org_id"));
        JSONObject data = new JSONObject();
        data.put("access_token", token);
        JSONObject o = err("0", "ok");
        o.put("data", data);
        return o;
    }

    private static JSONObject copy(String authorization, JSONObject req) {
        String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
        JSONObject org = orgs.get(tokens.get(token));
        if (org == null) {
            return err("401", "no valid access token");
        }
        JSONObject source = surveys.get(req.getString("survey_id"));
        if (source == null || !org.getString("org_id").equals(source.getString("org_id"))) {
            return err("404", "no questionnaire " + req.getString("survey_id"));
        }
        String title = req.getString("title");
        if (title == null || title.trim().isEmpty()) {
            return err("400", "title is required");
        }
        JSONObject copy = project(org.getString("org_id"), title, source.getIntValue("status"), source.getString("customAttr"));
        copy.put("deliver_types", new ArrayList<>(source.getJSONArray("deliver_types").toJavaList(String.class)));
        JSONObject inner = err("0", "ok");
        inner.put("data", copy);
        JSONObject o = err("0", "ok");
        try {
            o.put("encrypt", encrypt(inner.toJSONString(), org.getString("aes_key")));
        } catch (Exception e) {
            return err("500", "encryption failed: " + e.getMessage());
        }
        return o;
    }

    // ------------------------------------------------------------------ wire encryption
    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static SecretKeySpec keyOf(String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        byte[] k = new byte[16];
        System.arraycopy(digest, 0, k, 0, 16);
        return new SecretKeySpec(k, "AES");
    }

    private static String encrypt(String text, String password) throws Exception {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, keyOf(password), new GCMParameterSpec(128, iv));
        byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static String decrypt(String base64, String password) throws Exception {
        byte[] in = Base64.getDecoder().decode(base64);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, keyOf(password), new GCMParameterSpec(128, in, 0, 16));
        return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
