/* Stand-in for the host platform: a loopback replacement of the outside EAS web services this project calls, written from this project's callers. */
package stubhost.servers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import stubhost.Effects;
import stubhost.Store;

/**
 * A small EAS server on loopback (port 0). {@link #start(Map)} gives it its data and points the
 * stored bas_easconfig rows (ip, port: the setting the code reads) at it. It answers:
 * <ul>
 * <li>POST /ormrpc/services/EASLogin: SOAP login; a session id when userName/password match
 * "users", else an empty context;</li>
 * <li>POST /ormrpc/services/{facade}: rpc/encoded SOAP calls with a valid SessionId header
 * (dealTaskResult, getApprove, getAttachmentSize, syncAttachment, updateAssignmentPerformer,
 * imageRescan, imageCancelRescan, getAcctAmount, getLoanData), computed on its data;</li>
 * <li>GET /easportal/eip/webAPI/login: a token for matching credentials;</li>
 * <li>GET /easportal/eip/getAttachment?id&amp;token: the attachment's bytes.</li>
 * </ul>
 * Data (all optional): users {name: password}; assignments {assignId: {performer, bill}};
 * attachments {id: text}; bills {billId: {acctAmount, imagestate}}; loans {easUserId: [loan rows]}.
 * Each call it serves is recorded as a "service" effect (server eas, method, args).
 */
public final class EasServer {
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private static HttpServer server;
    private static final Object LOCK = new Object();
    private static JSONObject data = new JSONObject();
    private static final Map<String, String> SESSIONS = new LinkedHashMap<>();
    private static final Map<String, String> TOKENS = new LinkedHashMap<>();
    private static int attachmentSeq;

    private EasServer() {
    }

    /** Starts the server (once per JVM), replaces its data and points bas_easconfig at it; returns the port. */
    public static int start(Map<String, Object> given) throws Exception {
        synchronized (LOCK) {
            data = given == null ? new JSONObject() : JSON.parseObject(JSON.toJSONString(given));
            SESSIONS.clear();
            TOKENS.clear();
            attachmentSeq = 0;
            if (server == null) {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                s.createContext("/", EasServer::handle);
                // started from a daemon thread so that its dispatcher thread does not keep the JVM alive
                Thread t = new Thread(s::start, "eas-server-start");
                t.setDaemon(true);
                t.start();
                t.join();
                server = s;
            }
        }
        int port = server.getAddress().getPort();
        for (DynamicObject row : Store.rows("bas_easconfig")) {
            row.set("ip", server.getAddress().getAddress().getHostAddress());
            row.set("port", String.valueOf(port));
        }
        return port;
    }

    /** The server's data as it stands (assignments, bills and attachments change with the calls). */
    public static Map<String, Object> data() {
        synchronized (LOCK) {
            return JSON.parseObject(data.toJSONString());
        }
    }

    // ------------------------------------------------------------------ HTTP
    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "text/xml; charset=utf-8";
        byte[] body;
        try {
            synchronized (LOCK) {
                if (path.startsWith("/easportal/eip/webAPI/login")) {
                    type = "application/json; charset=utf-8";
                    body = webLogin(query(ex)).getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/easportal/eip/getAttachment")) {
                    Map<String, String> q = query(ex);
                    String text = attachment(q.get("id"), q.get("token"));
                    type = "application/octet-stream";
                    if (text == null) {
                        status = 404;
                        body = new byte[0];
                    } else {
                        body = text.getBytes(StandardCharsets.UTF_8);
                    }
                } else if (path.startsWith("/ormrpc/services/")) {
                    String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    body = soap(path.substring("/ormrpc/services/".length()), req).getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    body = ("no service at " + path).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (SoapFault f) {
            status = 500;
            body = fault(f.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = fault(String.valueOf(e)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                String v = eq < 0 ? "" : kv.substring(eq + 1);
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        return q;
    }

    // ------------------------------------------------------------------ web API
    private static String webLogin(Map<String, String> q) {
        String user = q.get("user");
        Effects.record("service", "server", "eas", "method", "webAPI/login", "args", list(user));
        JSONObject r = new JSONObject();
        if (!credentialsMatch(user, q.get("password"))) {
            r.put("code", 1);
            r.put("message", "invalid user or password");
            return r.toJSONString();
        }
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, user);
        r.put("code", 0);
        r.put("token", token);
        return r.toJSONString();
    }

    private static String attachment(String id, String token) {
        Effects.record("service", "server", "eas", "method", "getAttachment", "args", list(id));
        if (token == null || !TOKENS.containsKey(token)) {
            return null;
        }
        JSONObject atts = data.getJSONObject("attachments");
        return atts == null || id == null ? null : atts.getString(id);
    }

    private static boolean credentialsMatch(String user, String password) {
        JSONObject users = data.getJSONObject("users");
        return user != null && users != null && users.containsKey(user)
                && String.valueOf(users.get(user)).equals(password);
    }

    // ------------------------------------------------------------------ SOAP
    private static String soap(String service, String request) throws Exception {
        Document doc = parse(request);
        Element env = doc.getDocumentElement();
        Element body = child(env, "Body");
        Element op = body == null ? null : firstElement(body);
        if (op == null) {
            throw new SoapFault("no operation in request");
        }
        String method = op.getLocalName();
        List<String> args = new ArrayList<>();
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element a = (Element) n;
                String href = a.getAttribute("href");
                if (href.startsWith("#")) {
                    // an encoded argument sent apart, as a multiRef element of the body
                    a = byId(body, href.substring(1));
                }
                args.add(a == null || "true".equals(a.getAttributeNS(XSI, "nil")) ? null : a.getTextContent());
            }
        }
        if (service.startsWith("EASLogin")) {
            return login(args);
        }
        String session = null;
        Element header = child(env, "Header");
        Element sid = header == null ? null : child(header, "SessionId");
        if (sid != null) {
            session = sid.getTextContent().trim();
        }
        Effects.record("service", "server", "eas", "method", method, "args", args);
        if (session == null || !SESSIONS.containsKey(session)) {
            throw new SoapFault("session invalid or expired");
        }
        return response(method, call(method, args));
    }

    private static String login(List<String> args) {
        // userName, password, slnName, dcName, language, dbType, authPattern
        String user = arg(args, 0);
        Effects.record("service", "server", "eas", "method", "login", "args", list(user, arg(args, 2), arg(args, 3)));
        StringBuilder b = new StringBuilder();
        b.append("<soapenv:Envelope xmlns:soapenv=\"").append(SOAP_ENV).append("\" xmlns:xsi=\"").append(XSI)
                .append("\"><soapenv:Body><ns1:loginResponse xmlns:ns1=\"urn:eas-login\">");
        if (!credentialsMatch(user, arg(args, 1))) {
            b.append("<loginReturn xsi:nil=\"true\"/>");
        } else {
            String session = UUID.randomUUID().toString();
            SESSIONS.put(session, user);
            b.append("<loginReturn>");
            leaf(b, "userName", user);
            leaf(b, "slnName", arg(args, 2));
            leaf(b, "dcName", arg(args, 3));
            leaf(b, "sessionId", session);
            b.append("</loginReturn>");
        }
        b.append("</ns1:loginResponse></soapenv:Body></soapenv:Envelope>");
        return b.toString();
    }

    /** The operations: each reads and changes the server's data. */
    private static String call(String method, List<String> args) throws SoapFault {
        switch (method) {
            case "dealTaskResult": {
                // jobJson, handler {"id":..}, isPass, opinion, bizDataJson
                JSONObject job = JSON.parseObject(arg(args, 0));
                JSONObject assignment = assignment(job == null ? null : job.getString("assignId"));
                boolean pass = Boolean.parseBoolean(arg(args, 2));
                assignment.put("state", pass ? "passed" : "rejected");
                JSONObject record = new JSONObject();
                record.put("assignId", job.getString("assignId"));
                record.put("handler", JSON.parseObject(arg(args, 1)).getString("id"));
                record.put("pass", pass);
                record.put("opinion", arg(args, 3));
                record.put("level", job.getString("level"));
                JSONArray history = assignment.getJSONArray("history");
                if (history == null) {
                    history = new JSONArray();
                    assignment.put("history", history);
                }
                history.add(record);
                JSONObject r = new JSONObject();
                r.put("assignId", job.getString("assignId"));
                r.put("state", assignment.getString("state"));
                return r.toJSONString();
            }
            case "getApprove": {
                // billid, procinstId: the decisions recorded on the bill's assignments
                String bill = arg(args, 0);
                JSONArray out = new JSONArray();
                JSONObject assignments = section("assignments");
                for (String id : assignments.keySet()) {
                    JSONObject a = assignments.getJSONObject(id);
                    if (bill != null && bill.equals(a.getString("bill")) && a.getJSONArray("history") != null) {
                        out.addAll(a.getJSONArray("history"));
                    }
                }
                return out.toJSONString();
            }
            case "getAttachmentSize": {
                String text = section("attachments").getString(arg(args, 0));
                return text == null ? null : String.valueOf(text.getBytes(StandardCharsets.UTF_8).length);
            }
            case "syncAttachment": {
                JSONArray reqs = JSON.parseArray(arg(args, 0));
                JSONArray out = new JSONArray();
                JSONObject synced = section("synced");
                for (int i = 0; i < reqs.size(); i++) {
                    JSONObject req = reqs.getJSONObject(i);
                    JSONObject r = new JSONObject();
                    r.put("op", req.getString("op"));
                    r.put("ngAttachmentPK", req.get("ngAttachmentPK"));
                    if ("ADD".equals(req.getString("op"))) {
                        String easId = "EASATT" + (++attachmentSeq);
                        JSONObject a = new JSONObject();
                        a.put("bill", req.getString("easBillId"));
                        a.put("url", req.getString("downloadUrl"));
                        synced.put(easId, a);
                        r.put("easAttachmentId", easId);
                    } else {
                        String easId = req.getString("easAttachmentId");
                        if (easId == null || synced.remove(easId) == null) {
                            continue;
                        }
                        r.put("easAttachmentId", easId);
                    }
                    out.add(r);
                }
                return out.toJSONString();
            }
            case "updateAssignmentPerformer": {
                // solution, dataCenter, assignId, personId
                JSONObject assignment = assignment(arg(args, 2));
                if (arg(args, 3) == null) {
                    throw new SoapFault("no performer given");
                }
                assignment.put("performer", arg(args, 3));
                return "true";
            }
            case "imageRescan":
            case "imageCancelRescan": {
                // (unused), imageNumber, billid, userId
                JSONObject bill = section("bills").getJSONObject(arg(args, 2));
                if (bill == null) {
                    throw new SoapFault("bill " + arg(args, 2) + " not found");
                }
                bill.put("imagestate", "imageRescan".equals(method) ? "rescan" : "normal");
                bill.put("imagenumber", arg(args, 1));
                bill.put("operator", arg(args, 3));
                JSONObject r = new JSONObject();
                r.put("billId", arg(args, 2));
                r.put("imagestate", bill.getString("imagestate"));
                return r.toJSONString();
            }
            case "getAcctAmount": {
                JSONObject bill = section("bills").getJSONObject(arg(args, 0));
                if (bill == null || bill.get("acctAmount") == null) {
                    return "";
                }
                JSONObject r = new JSONObject();
                r.put("amount", bill.getString("acctAmount"));
                return r.toJSONString();
            }
            case "getLoanData": {
                JSONObject p = JSON.parseObject(arg(args, 0));
                JSONObject loans = section("loans");
                String applier = p.getString("applier");
                if (applier == null || !loans.containsKey(applier)) {
                    return "applierUserid not found Error";
                }
                JSONArray out = new JSONArray();
                JSONArray rows = loans.getJSONArray(applier);
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String kind = row.getString("sourceBillType");
                    if (kind == null || kind.equals(p.getString("sourceBillType"))) {
                        out.add(row);
                    }
                }
                return out.toJSONString();
            }
            default:
                throw new SoapFault("no operation " + method);
        }
    }

    private static JSONObject section(String name) {
        JSONObject s = data.getJSONObject(name);
        if (s == null) {
            s = new JSONObject();
            data.put(name, s);
        }
        return s;
    }

    private static JSONObject assignment(String assignId) throws SoapFault {
        JSONObject a = assignId == null ? null : section("assignments").getJSONObject(assignId);
        if (a == null) {
            throw new SoapFault("assignment " + assignId + " not found");
        }
        return a;
    }

    private static String response(String method, String value) {
        StringBuilder b = new StringBuilder();
        b.append("<soapenv:Envelope xmlns:soapenv=\"").append(SOAP_ENV).append("\" xmlns:xsi=\"").append(XSI)
                .append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soapenv:Body><ns1:").append(method)
                .append("Response xmlns:ns1=\"http://webservice.eas\">");
        if (value == null) {
            b.append('<').append(method).append("Return xsi:nil=\"true\"/>");
        } else {
            b.append('<').append(method).append("Return xsi:type=\"xsd:string\">").append(escape(value))
                    .append("</").append(method).append("Return>");
        }
        b.append("</ns1:").append(method).append("Response></soapenv:Body></soapenv:Envelope>");
        return b.toString();
    }

    private static String fault(String message) {
        return "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV + "\"><soapenv:Body><soapenv:Fault>"
                + "<faultcode>soapenv:Server</faultcode><faultstring>" + escape(message)
                + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
    }

    private static void leaf(StringBuilder b, String name, String value) {
        b.append('<').append(name).append('>').append(value == null ? "" : escape(value)).append("</").append(name).append('>');
    }

    private static String arg(List<String> args, int i) {
        return i < args.size() ? args.get(i) : null;
    }

    private static List<Object> list(Object... values) {
        List<Object> l = new ArrayList<>();
        for (Object v : values) {
            l.add(v);
        }
        return l;
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Element byId(Element parent, String id) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && id.equals(((Element) n).getAttribute("id"))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final class SoapFault extends Exception {
        private static final long serialVersionUID = 1L;

        SoapFault(String message) {
            super(message);
        }
    }
}
