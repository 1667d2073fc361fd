/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package stubhost;

/** What RequestContext answers: user, org, tenant of the current run (set by the runner). */
public final class Context {
    private static volatile long userId = 1L;
    private static volatile long orgId = 100L;
    private static volatile String tenant = "tenant";
    private static volatile String accountId = "account";
    private static volatile String userName = "user";
    private static volatile String lang = "zh_CN";

    private Context() {
    }

    public static void set(long userId, long orgId, String tenant) {
        Context.userId = userId;
        Context.orgId = orgId;
        if (tenant != null) {
            Context.tenant = tenant;
        }
    }

    public static void setAccount(String accountId) {
        Context.accountId = accountId;
    }

    public static void setUserName(String userName) {
        Context.userName = userName;
    }

    public static void setLang(String lang) {
        Context.lang = lang;
    }

    public static long userId() {
        return userId;
    }

    public static long orgId() {
        return orgId;
    }

    public static String tenant() {
        return tenant;
    }

    public static String accountId() {
        return accountId;
    }

    public static String userName() {
        return userName;
    }

    public static String lang() {
        return lang;
    }
}
