/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.db;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import stubhost.DataSets;
import stubhost.Effects;
import stubhost.Ids;
import stubhost.Sql;
import stubhost.store.Tables;

/**
 * Raw SQL on the one in-memory database (stubhost.Sql); writes are recorded as "sql" effects. The entity tables a
 * statement names hold the store's rows (stubhost.store.Tables).
 */
public class DB {
    private DB() {
    }

    /** The value a parameter carries (plain values, or a SqlParameter's value). */
    static Object paramValue(Object p) {
        if (p != null && "kd.bos.dataentity.SqlParameter".equals(p.getClass().getName())) {
            try {
                Method m = p.getClass().getMethod("getValue");
                p = m.invoke(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("SqlParameter has no getValue()", e);
            }
        }
        if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) p).getTime());
        }
        if (p instanceof Boolean) {
            return ((Boolean) p) ? "1" : "0";
        }
        return p;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, paramValue(params[i]));
        }
    }

    private static List<Object> shown(Object[] params) {
        List<Object> out = new ArrayList<>();
        if (params != null) {
            for (Object p : params) {
                out.add(paramValue(p));
            }
        }
        return out;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        // The route is ignored here: every query and write uses the one connection from
        // Sql.connection(). The host platform's DB runs the statement on the database the DBRoute
        // names.
        Connection c = Sql.connection();
        synchronized (c) {
            Tables.fill(c, sql);
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage() + " sql: " + sql, e);
            }
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSets::fromResultSet);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** True when the statement ran. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        Connection c = Sql.connection();
        synchronized (c) {
            List<String> tables = Tables.fill(c, sql);
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                ps.execute();
                int n = Math.max(ps.getUpdateCount(), 0);
                Effects.record("sql", "route", String.valueOf(route), "sql", sql, "params", shown(params), "rows", n);
                Tables.takeBack(c, tables);
                return n;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " sql: " + sql, e);
            }
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Connection c = Sql.connection();
        synchronized (c) {
            List<String> tables = Tables.fill(c, sql);
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                List<List<Object>> shown = new ArrayList<>();
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                    shown.add(shown(params));
                }
                int[] n = paramsList.isEmpty() ? new int[0] : ps.executeBatch();
                Effects.record("sql", "route", String.valueOf(route), "sql", sql, "batch", shown, "rows", Arrays.stream(n).sum());
                Tables.takeBack(c, tables);
                return n;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " sql: " + sql, e);
            }
        }
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "select count(*) from information_schema.tables where lower(table_name) = lower(?)",
                new Object[] {tableName}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static long genLongId(String tableName) {
        return Ids.next();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Ids.next();
        }
        return ids;
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(Ids.next());
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Ids.next();
    }
}
