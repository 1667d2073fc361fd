/*
 * Sends RPC-style SOAP calls through Axis2. Each call builds a fresh RPCServiceClient, points it
 * at the given URL and sets a connection timeout property, then adds a session header only when a
 * session id is given. The first method blocks for one typed result; the second expects no result.
 * The two methods share no state beyond the logger.
 */
package kd.ssc.task.eas;

import javax.xml.namespace.QName;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.rpc.client.RPCServiceClient;

public class Axis2RpcCallInterface {
	private static final Log log = LogFactory.getLog(Axis2RpcCallInterface.class);
	/**
	 * Returns the first element of the blocking response, cast to T without a check, so a wrong
	 * returnType only fails where the caller uses the value. Service faults propagate as
	 * AxisFault.
	 */
	public static <T> T invoke(String url , Object[] params, String namespaceURI, String localPart, Class<T> returnType,String sessionId) throws AxisFault{
		log.info(String.format("发起调用的参数：url: %s ,params: %s,return type: %s", url,params,returnType));
		RPCServiceClient serviceClient = new RPCServiceClient();
		Options options = serviceClient.getOptions();
	 
		EndpointReference er = new EndpointReference(url);
 
		options.setTo(er);
     		options.setProperty("CONNECTION_TIMEOUT",
				60000);
      
		@SuppressWarnings("rawtypes")
		Class[] classes = new Class[]{ returnType };
		QName qname = new QName(namespaceURI, localPart);
			// A null or empty sessionId sends the call without any header from HeaderOMElement.
			if(!StringUtils.isEmpty(sessionId))
				serviceClient.addHeader(HeaderOMElement.createHeaderOMElement(sessionId));
		Object[] response = serviceClient.invokeBlocking(qname, params,
		classes);
 
		return (T) response[0];
		}
	/**
	 * Variant for operations that return nothing. invokeRobust still reports a fault as AxisFault
	 * but reads no return value.
	 */
	public static void invoke(String url
			, Object[] params, String namespaceURI, String localPart,String sessionId) throws AxisFault{
		log.info(String.format("发起调用的参数：url: %s ,params: %s", url,params));
		RPCServiceClient serviceClient = new RPCServiceClient();
		Options options = serviceClient.getOptions();
	 
		EndpointReference er = new EndpointReference(url);
 
		options.setTo(er);
     		options.setProperty("CONNECTION_TIMEOUT",
				60000);
	 
		QName qname = new QName(namespaceURI, localPart);
			if(!StringUtils.isEmpty(sessionId))
				serviceClient.addHeader(HeaderOMElement.createHeaderOMElement(sessionId));
			 
		serviceClient.invokeRobust(qname, params);
		}
}
