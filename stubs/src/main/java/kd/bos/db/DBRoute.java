/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.db;

/** A database route; every route reaches the same in-memory database here. */
public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute workflow = new DBRoute("wf");
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
