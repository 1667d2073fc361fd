/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper;

import java.util.Arrays;

import stubhost.Effects;
import stubhost.Services;

/**
 * Cross-application calls. The ssc/task services go through the project's own service factory and
 * run; the AI chatbot platform's admin service (ai/cbp CbpService.adminOperate) is answered by its
 * working replacement stubhost.servers.CbpPlatform; every other application's service is recorded and
 * answers what the scenario states (else null).
 */
public class DispatchServiceHelper {
    private static final String PROJECT_FACTORY = "kd.ssc.task.servicehelper.ServiceFactory";

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("ssc".equalsIgnoreCase(cloudId) && "task".equalsIgnoreCase(appId)) {
            Object service;
            try {
                service = Class.forName(PROJECT_FACTORY).getMethod("getService", String.class).invoke(null, serviceName);
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable c = e.getCause();
                throw c instanceof RuntimeException ? (RuntimeException) c : new IllegalStateException(c);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot reach " + PROJECT_FACTORY, e);
            }
            Effects.record("service", "cloud", cloudId, "app", appId, "service", serviceName, "method", methodName,
                    "args", describe(params));
            return Services.invoke(service, methodName, params);
        }
        Effects.record("service", "cloud", cloudId, "app", appId, "service", serviceName, "method", methodName,
                "args", describe(params));
        if ("ai".equalsIgnoreCase(cloudId) && "cbp".equalsIgnoreCase(appId) && "CbpService".equals(serviceName)
                && "adminOperate".equals(methodName) && params != null && params.length == 2) {
            // the chatbot platform's admin interface: its working replacement answers
            return stubhost.servers.CbpPlatform.adminOperate(params[0] == null ? null : String.valueOf(params[0]),
                    params[1] == null ? null : String.valueOf(params[1]));
        }
        return Services.reply(appId, serviceName, methodName);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        Effects.record("service", "cloud", "bos", "app", appId, "service", serviceName, "method", methodName,
                "args", describe(params));
        // The reply is chosen only by app, service and method name, so the arguments are recorded
        // but never change the answer, whereas the platform passes them to the service method it
        // calls.
        return Services.reply(appId, serviceName, methodName);
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... params) {
        return invokeBOSService("bos", serviceName, methodName, params);
    }

    public static Object invokeService(String factoryName, String appId, String serviceName, String methodName, Object... params) {
        Effects.record("service", "factory", factoryName, "app", appId, "service", serviceName, "method", methodName,
                "args", describe(params));
        // The factory name and the arguments are only recorded here; the reply comes from the
        // scenario by app, service and method, while the platform runs the method with these
        // arguments.
        return Services.reply(appId, serviceName, methodName);
    }

    private static String describe(Object[] params) {
        if (params == null) {
            return "[]";
        }
        Object[] shown = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            shown[i] = p instanceof Object[] ? Arrays.deepToString((Object[]) p) : p;
        }
        return Arrays.toString(shown);
    }
}
