/* Stand-in for the host platform's SOAP RPC client (loaded by name by this project's EasWebServiceClient): written from that caller. */
package org.apache.axis.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An rpc/encoded SOAP call over HTTP: invoke(args) posts the operation with its arguments
 * (arg0..argN, typed by xsi:type) and the added headers to the target endpoint, and returns the
 * first element of the response body's operation element, typed by its xsi:type. A SOAP fault
 * or an HTTP failure throws {@link AxisFault}.
 */
public class Call {
    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private String operationName;
    private String endpoint;
    private final List<SOAPHeaderElement> headers = new ArrayList<>();
    private boolean maintainSession;
    private String sessionCookie;
    private int timeout = 60000;

    public Call(Service service) {
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setTargetEndpointAddress(String endpoint) {
        this.endpoint = endpoint;
    }

    public void addHeader(SOAPHeaderElement header) {
        headers.add(header);
    }

    public void setMaintainSession(boolean maintainSession) {
        this.maintainSession = maintainSession;
    }

    public void setTimeout(Integer timeout) {
        if (timeout != null) {
            this.timeout = timeout;
        }
    }

    public Object invoke(Object[] args) throws java.rmi.RemoteException {
        if (endpoint == null || operationName == null) {
            throw new AxisFault("no target endpoint or operation set");
        }
        String request = envelope(args);
        String response;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            con.setRequestProperty("SOAPAction", "\"\"");
            if (maintainSession && sessionCookie != null) {
                con.setRequestProperty("Cookie", sessionCookie);
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            String cookie = con.getHeaderField("Set-Cookie");
            if (cookie != null) {
                sessionCookie = cookie.split(";", 2)[0];
            }
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            response = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            if (code >= 400 && !response.contains("Fault")) {
                throw new AxisFault("HTTP " + code + " from " + endpoint);
            }
        } catch (IOException e) {
            throw new AxisFault(e.getMessage(), e);
        }
        return parse(response);
    }

    private String envelope(Object[] args) {
        StringBuilder b = new StringBuilder();
        b.append("<soapenv:Envelope xmlns:soapenv=\"").append(SOAP_ENV)
                .append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"").append(XSI).append("\">");
        b.append("<soapenv:Header>");
        int n = 1;
        for (SOAPHeaderElement h : headers) {
            String p = "ns" + n++;
            b.append('<').append(p).append(':').append(h.getName()).append(" xmlns:").append(p).append("=\"")
                    .append(escape(h.getNamespace())).append("\" soapenv:mustUnderstand=\"0\" xsi:type=\"xsd:string\">")
                    .append(escape(String.valueOf(h.getObjectValue()))).append("</").append(p).append(':')
                    .append(h.getName()).append('>');
        }
        b.append("</soapenv:Header><soapenv:Body>");
        b.append('<').append(operationName)
                .append(" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
        Object[] a = args == null ? new Object[0] : args;
        for (int i = 0; i < a.length; i++) {
            String tag = "arg" + i;
            Object v = a[i];
            if (v == null) {
                b.append('<').append(tag).append(" xsi:nil=\"true\"/>");
                continue;
            }
            b.append('<').append(tag).append(" xsi:type=\"").append(xsdType(v)).append("\">")
                    .append(escape(String.valueOf(v))).append("</").append(tag).append('>');
        }
        b.append("</").append(operationName).append("></soapenv:Body></soapenv:Envelope>");
        return b.toString();
    }

    private static String xsdType(Object v) {
        if (v instanceof Boolean) {
            return "xsd:boolean";
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return "xsd:int";
        }
        if (v instanceof Long) {
            return "xsd:long";
        }
        if (v instanceof java.math.BigDecimal || v instanceof Double || v instanceof Float) {
            return "xsd:decimal";
        }
        return "xsd:string";
    }

    private Object parse(String response) throws AxisFault {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new AxisFault("unreadable SOAP response: " + e.getMessage(), e);
        }
        Element body = child(doc.getDocumentElement(), "Body");
        if (body == null) {
            throw new AxisFault("SOAP response without a body");
        }
        Element op = firstElement(body);
        if (op == null) {
            return null;
        }
        if ("Fault".equals(op.getLocalName())) {
            Element fs = child(op, "faultstring");
            throw new AxisFault(fs == null ? "SOAP fault" : fs.getTextContent());
        }
        Element ret = firstElement(op);
        if (ret == null || "true".equals(ret.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        String type = ret.getAttributeNS(XSI, "type");
        String text = ret.getTextContent();
        String local = type.indexOf(':') >= 0 ? type.substring(type.indexOf(':') + 1) : type;
        switch (local) {
            case "boolean":
                return Boolean.valueOf(text.trim());
            case "int":
                return Integer.valueOf(text.trim());
            case "long":
                return Long.valueOf(text.trim());
            case "decimal":
                return new java.math.BigDecimal(text.trim());
            default:
                return text;
        }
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

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
