/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;
import stubhost.Context;

public class RequestContext {
    private static final ThreadLocal<String> TRACE = ThreadLocal.withInitial(() -> UUID.randomUUID().toString().replace("-", ""));

    public static RequestContext get() {
        return new RequestContext();
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public long getCurrUserId() {
        return Context.userId();
    }

    public String getUserId() {
        return String.valueOf(Context.userId());
    }

    public String getUserName() {
        return Context.userName();
    }

    public long getOrgId() {
        return Context.orgId();
    }

    public String getTenantId() {
        return Context.tenant();
    }

    public String getTenantCode() {
        return Context.tenant();
    }

    public String getAccountId() {
        return Context.accountId();
    }

    public Lang getLang() {
        return Lang.from(Context.lang());
    }

    public String getTraceId() {
        return TRACE.get();
    }

    /**
     * This stub always gives the loopback address and, below, a fixed "web" client, where the
     * platform reports the values of the actual login.
     */
    public String getLoginIP() {
        return "127.0.0.1";
    }

    public String getClient() {
        return "web";
    }
}
