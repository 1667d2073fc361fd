/* Stand-in for the host platform: builds DataSets from rows or from a JDBC result set. */
package stubhost;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import stubhost.expr.ListDataSet;

public final class DataSets {
    private DataSets() {
    }

    /** Field types are inferred from the values. */
    public static DataSet of(List<String> fieldNames, List<Object[]> rows) {
        return ListDataSet.of(fieldNames, rows);
    }

    /** Reads every row of the result set (column labels become field names). */
    public static DataSet fromResultSet(ResultSet rs) {
        try {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            Field[] fields = new Field[n];
            for (int i = 0; i < n; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1), DataType.fromSqlType(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] v = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object o = rs.getObject(i + 1);
                    if (o instanceof Clob) {
                        Clob c = (Clob) o;
                        o = c.getSubString(1, (int) c.length());
                    } else if (o instanceof java.time.LocalDateTime) {
                        o = java.sql.Timestamp.valueOf((java.time.LocalDateTime) o);
                    } else if (o instanceof java.time.LocalDate) {
                        o = java.sql.Date.valueOf((java.time.LocalDate) o);
                    }
                    v[i] = o;
                }
                rows.add(v);
            }
            return new ListDataSet(new RowMeta(fields), rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
