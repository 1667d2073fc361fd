/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import stubhost.Effects;

/** Message-centre messages are recorded ("service" effect, service messagecenter). */
public class MessageCenterServiceHelper {
    public static long sendMessage(MessageInfo info) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("service", "messagecenter");
        m.put("method", "sendMessage");
        m.putAll(info.toMap());
        Effects.record("service", m);
        return stubhost.Ids.next();
    }
}
