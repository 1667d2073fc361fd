/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mvc.list;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/** A user's list settings (rows per page), stored per user and key for the session. */
public class ListUserConfig {
    private static final Map<String, ListUserConfig> STORED = new ConcurrentHashMap<>();
    private int pageRows;

    private static String id(String key) {
        return RequestContext.get().getCurrUserId() + "/" + key;
    }

    public static ListUserConfig retrieve(String key) {
        ListUserConfig c = STORED.get(id(key));
        if (c == null) {
            return null;
        }
        ListUserConfig copy = new ListUserConfig();
        copy.pageRows = c.pageRows;
        return copy;
    }

    public void store(String key) {
        ListUserConfig copy = new ListUserConfig();
        copy.pageRows = pageRows;
        STORED.put(id(key), copy);
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }
}
