/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.workflow.service.impl;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        return kd.bos.service.ServiceFactory.getService(type);
    }
}
