/*
 * Sends SOAP requests to a remote web service in two ways: a reflectively built Axis Call that
 * carries a session id as a SOAP header, and hand-written SOAP envelopes posted with Apache
 * HttpClient. The login path builds an envelope from an EASConfig, posts it through
 * sendHttpsRequestByPost and parses the reply into a WSContext. ImageReady wraps its body in an
 * envelope and posts it through sendHttpsRequestByPost2, which also sends the session id as a
 * JSESSIONID cookie. Instances hold no fields, and the caller supplies every session id; nothing
 * here stores one.
 */
package kd.ssc.task.eas;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;
import kd.ssc.task.util.HttpClientUtils;
import kd.ssc.task.util.XmlParseUtil;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class EasWebServiceClient {

	private static final Log log = LogFactory.getLog(EasWebServiceClient.class);
	public static final String key = "EAS";

	/**
	 * Namespace of the SessionId SOAP header element added in callMethodForEasService.
	 */
	private static final String HTTP_LOGIN_WEBSERVICE_BOS_KINGDEE_COM = "http://login.webservice.bos.kingdee.com";
	private static final String SESSION_ID = "SessionId";
	/**
	 * Milliseconds passed to the Axis Call timeout; kept as Integer to match the reflective lookup
	 * by Integer.class.
	 */
	private static final Integer TIME_OUT = 50000;
	/**
	 * Connect timeout of 5 s and read timeout of 30 s, in milliseconds, for each HttpClient built
	 * by the POST methods.
	 */
	private static final int CONNECTIONTIMEOUT = 5000;
	private static final int READTIMEOUT = 30000;

	/**
	 * Returns a new object on every call, which is harmless because the class keeps no instance
	 * state.
	 */
	public static EasWebServiceClient getInstance() {
	    return new EasWebServiceClient();
	 }


	// 通过反射调用axis的Call，带上SessionId头
	public <T> T callMethodForEasService(Object[] params, String namespaceURI, String methodName, String sessionId) throws Exception {
		log.info("请求方法:" + methodName + ";请求参数params:" + java.util.Arrays.toString(params) + ";sessionId:" + sessionId);
		// Axis classes are loaded by name, so a missing Axis library surfaces only at runtime as
		// ClassNotFoundException.
		Class<?> clazzService = Class.forName("org.apache.axis.client.Service");
		Class<?> clazz = Class.forName("org.apache.axis.client.Call");
		// The Call is bound to a fresh Service made with its no-argument constructor.
		Object obj = clazz.getConstructor(clazzService).newInstance(clazzService.newInstance());
		// 增加session
		Class<?> element = Class.forName("org.apache.axis.message.SOAPHeaderElement");
		Constructor<?> constructor = element.getConstructor(java.lang.String.class, java.lang.String.class,
				java.lang.Object.class);
		Object soapHeaderElement = constructor.newInstance(HTTP_LOGIN_WEBSERVICE_BOS_KINGDEE_COM, SESSION_ID, sessionId);

		Method setOperationName = clazz.getMethod("setOperationName", new Class[] { String.class });
		setOperationName.invoke(obj, methodName);

		Method setTargetEndpointAddress = clazz.getMethod("setTargetEndpointAddress", new Class[] { String.class });
		// namespaceURI is used as the endpoint address, so callers must pass the service URL in
		// this parameter.
		setTargetEndpointAddress.invoke(obj, namespaceURI);

		Method addHeader = clazz.getMethod("addHeader", new Class[] { element });
		addHeader.invoke(obj, soapHeaderElement);

		Method setMaintainSession = clazz.getMethod("setMaintainSession", new Class[] { boolean.class });
		setMaintainSession.invoke(obj, Boolean.TRUE);
		//设置超过50秒返回
		Method setTimeout = clazz.getMethod("setTimeout", new Class[] { Integer.class });
		setTimeout.invoke(obj, TIME_OUT);
		Method invoke = clazz.getMethod("invoke", new Class[] { Object[].class });
		// params is wrapped in a one-element array so reflection passes it as the single Object[]
		// argument; three params still arrive as one array, not three arguments.
		Object result = invoke.invoke(obj, new Object[] {params});
		log.info("调用EAS接口" + methodName + "返回结果：" + result);
		// Unchecked cast: a wrong T fails with ClassCastException where the caller assigns the
		// result, not here.
		return (T) result;
	}

	public EASLoginProxyServiceStub.WSContext callMethodForEASLogin(EASConfig eas) throws Exception {
		String userName = eas.getUserName();
		String password = eas.getPassword();
		String slnName = eas.getSolution();
		String dcName = eas.getDataCenter();
		String language = eas.getLanguage();
		int dbType = eas.getDbType();
		// The password is replaced by asterisks so it never reaches the log.
		log.info("登录EAS传入参数："+userName+'~'+"******"+'~'+slnName+'~'+dcName+'~'+language+'~'+dbType);
		String rspXml = null;
		EASLoginProxyServiceStub.WSContext result = null;
		String url = "http://" + eas.getIP() + ":" + eas.getPort() + "/ormrpc/services/EASLogin?wsdl";
		// String fields are escaped before insertion, so a password a<b is sent as a&lt;b; dbType
		// is inserted as a number and authPattern is fixed to BaseDB.
		String json = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:log=\"http://login.webservice.bos.kingdee.com\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <log:login soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n         <userName xsi:type=\"xsd:string\">"+escapeXml(userName)+"</userName>\n         <password xsi:type=\"xsd:string\">"+escapeXml(password)+"</password>\n         <slnName xsi:type=\"xsd:string\">"+escapeXml(slnName)+"</slnName>\n         <dcName xsi:type=\"xsd:string\">"+escapeXml(dcName)+"</dcName>\n         <language xsi:type=\"xsd:string\">"+escapeXml(language)+"</language>\n         <dbType xsi:type=\"xsd:int\">"+dbType+"</dbType>\n         <authPattern xsi:type=\"xsd:string\">BaseDB</authPattern>\n      </log:login>\n   </soapenv:Body>\n</soapenv:Envelope>";
		rspXml = this.sendHttpsRequestByPost(url,json);
		log.info("登录EAS返回结果报文："+rspXml);
		// A null or empty reply skips parsing and returns null, so callers must handle a null
		// context.
		if (rspXml != null && !rspXml.isEmpty()) {
			result = XmlParseUtil.getWSContext(rspXml);
		}
		return result;
	}

	// 转义XML特殊字符，null原样返回
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// Ampersands are replaced first; otherwise "<" would become "&lt;" and then "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}


	public final String sendHttpsRequestByPost(String url, String json) throws Exception {
		String responseContent = null;
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;

		try {
			// A new client is created for each request, using the connect and read timeouts above.
			httpClient = HttpClientUtils.createHttpClient(CONNECTIONTIMEOUT,READTIMEOUT);
			HttpPost httpPost = new HttpPost(url);
			//准备包含HTTP主体的请求数据设置字符集
			StringEntity se = new StringEntity(json, ContentType.APPLICATION_SOAP_XML);
			httpPost.addHeader("SOAPAction","");
            httpPost.setEntity(se);
            response = httpClient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// The body is decoded as UTF-8; with no entity the method returns null.
				responseContent = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (Exception e) {
			log.error("发送HTTP POST出错：" + e.getMessage(),e);
			// The exception is logged and rethrown unchanged, so the caller sees the original
			// failure.
			throw e;
		} finally {
			if (response != null){
				try {
					response.close();
				} catch (IOException e) {
					log.error("关闭连接报错"+e.getMessage(),e);
				}
			}
		}
		return responseContent;
	}

	/**
	 * Identical to sendHttpsRequestByPost except for the added session cookie.
	 */
	public final String sendHttpsRequestByPost2(String url, String json,String sessionId) throws Exception {
		String responseContent = null;
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;

		try {
			httpClient = HttpClientUtils.createHttpClient(CONNECTIONTIMEOUT,READTIMEOUT);
			HttpPost httpPost = new HttpPost(url);
			//准备包含HTTP主体的请求数据设置字符集
			StringEntity se = new StringEntity(json, ContentType.APPLICATION_SOAP_XML);
			httpPost.addHeader("SOAPAction","");
			// The session id travels as a JSESSIONID cookie rather than a SOAP header.
			httpPost.addHeader("Cookie", "JSESSIONID="+sessionId);
			httpPost.setEntity(se);
			response = httpClient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				responseContent = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (Exception e) {
			log.error("发送HTTP POST出错：" + e.getMessage(),e);
			throw e;
		} finally {
			if (response != null){
				try {
					response.close();
				} catch (IOException e) {
					log.error("关闭连接报错"+e.getMessage(),e);
				}
			}
		}
		return responseContent;
	}

	public String ImageReady(Object[] body,String url,String sessionId) throws Exception {
		String result="";
		// The body array is rendered with Arrays.toString, so {"a","b"} becomes "[a, b]", and it
		// is wrapped in CDATA so characters such as < need no escaping.
		String xml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.app.wssc.base.eas.kingdee.com\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <web:imageReady soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n         <inputXml xsi:type=\"xsd:string\"><![CDATA["+java.util.Arrays.toString(body)+"]]></inputXml>\n      </web:imageReady>\n   </soapenv:Body>\n</soapenv:Envelope>";
		// The raw response XML is returned unparsed, or null if the reply had no body.
		result = sendHttpsRequestByPost2(url,xml,sessionId);
		log.info("登录EAS返回结果："+result);
		return result;

	}

}
