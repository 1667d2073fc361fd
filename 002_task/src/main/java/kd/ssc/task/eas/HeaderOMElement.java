/*
 * Builds an Axiom Authentication header element holding one SessionId child whose text is the
 * given session id. Both elements are in the login web-service namespace that EasWebServiceClient
 * also uses.
 */
package kd.ssc.task.eas;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * 构建携带SessionId的SOAP头元素
 */
public class HeaderOMElement {
	public static OMElement createHeaderOMElement(String sessionId) {
		OMFactory factory = OMAbstractFactory.getOMFactory();
		// The empty prefix makes this the default namespace, so both elements serialize without a
		// prefix.
		OMNamespace SecurityElementNamespace = factory.createOMNamespace("http://login.webservice.bos.kingdee.com", "");
		OMElement authenticationOM = factory.createOMElement("Authentication", SecurityElementNamespace);
		OMElement usernameOM = factory.createOMElement("SessionId", SecurityElementNamespace);
		usernameOM.setText(sessionId);
		authenticationOM.addChild(usernameOM);
		return authenticationOM;
	}
	
}
