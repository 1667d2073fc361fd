package kd.ssc.task.eas.axis;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

import kd.ssc.task.util.HttpClientUtils;
import kd.ssc.task.util.XmlParseUtil;

/**
 * EAS登录服务（EASLogin）的客户端桩：向构造时给出的服务地址发送SOAP登录请求，
 * 返回登录上下文（会话id等）。服务地址取自EAS配置（bas_easconfig的ip、port）。
 */
public class EASLoginProxyServiceStub {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String LOGIN_NS = "http://login.webservice.bos.kingdee.com";
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 30000;

    private final String targetEndpoint;

    /**
     * @param targetEndpoint 登录服务地址，如 http://ip:port/ormrpc/services/EASLogin
     */
    public EASLoginProxyServiceStub(String targetEndpoint) {
        this.targetEndpoint = targetEndpoint;
    }

    /**
     * 登录EAS，返回登录上下文；服务无应答内容时返回null。
     */
    public WSContext login(String userName, String password, String slnName, String dcName, String language,
            int dbType) throws IOException, DocumentException {
        String request = buildLoginEnvelope(userName, password, slnName, dcName, language, dbType);
        HttpPost post = new HttpPost(targetEndpoint);
        post.addHeader("SOAPAction", "");
        post.setEntity(new StringEntity(request, ContentType.create("text/xml", "UTF-8")));
        String response = null;
        try (CloseableHttpResponse rsp = HttpClientUtils.createHttpClient(CONNECTION_TIMEOUT, READ_TIMEOUT).execute(post)) {
            HttpEntity entity = rsp.getEntity();
            if (entity != null) {
                response = EntityUtils.toString(entity, "UTF-8");
            }
        }
        if (response == null || response.isEmpty()) {
            return null;
        }
        return XmlParseUtil.getWSContext(response);
    }

    private static String buildLoginEnvelope(String userName, String password, String slnName, String dcName,
            String language, int dbType) {
        Document doc = DocumentHelper.createDocument();
        Namespace soapenv = new Namespace("soapenv", SOAP_ENV);
        Element envelope = doc.addElement("soapenv:Envelope", SOAP_ENV);
        envelope.addNamespace("xsi", XSI);
        envelope.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
        envelope.addElement("soapenv:Header", SOAP_ENV);
        Element body = envelope.addElement("soapenv:Body", SOAP_ENV);
        Element login = body.addElement("log:login", LOGIN_NS);
        login.addAttribute(org.dom4j.QName.get("encodingStyle", soapenv), "http://schemas.xmlsoap.org/soap/encoding/");
        addParam(login, "userName", "xsd:string", userName);
        addParam(login, "password", "xsd:string", password);
        addParam(login, "slnName", "xsd:string", slnName);
        addParam(login, "dcName", "xsd:string", dcName);
        addParam(login, "language", "xsd:string", language);
        addParam(login, "dbType", "xsd:int", String.valueOf(dbType));
        addParam(login, "authPattern", "xsd:string", "BaseDB");
        return doc.asXML();
    }

    private static void addParam(Element parent, String name, String type, String value) {
        Element e = parent.addElement(name);
        e.addAttribute(org.dom4j.QName.get("type", new Namespace("xsi", XSI)), type);
        if (value != null) {
            e.setText(value);
        }
    }

    /**
     * 登录上下文
     */
    public static class WSContext implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private String userName;
        private String password;
        private String slnName;
        private String dcName;
        private String sessionId;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getSlnName() {
            return slnName;
        }

        public void setSlnName(String slnName) {
            this.slnName = slnName;
        }

        public String getDcName() {
            return dcName;
        }

        public void setDcName(String dcName) {
            this.dcName = dcName;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }
    }
}
