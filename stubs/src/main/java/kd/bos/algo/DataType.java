/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class DataType {
    public static final DataType StringType = new DataType("String", java.sql.Types.VARCHAR);
    public static final DataType IntegerType = new DataType("Integer", java.sql.Types.INTEGER);
    public static final DataType LongType = new DataType("Long", java.sql.Types.BIGINT);
    public static final DataType BigDecimalType = new DataType("BigDecimal", java.sql.Types.DECIMAL);
    public static final DataType DoubleType = new DataType("Double", java.sql.Types.DOUBLE);
    public static final DataType BooleanType = new DataType("Boolean", java.sql.Types.BOOLEAN);
    public static final DataType DateType = new DataType("Date", java.sql.Types.DATE);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Types.TIMESTAMP);
    public static final DataType AnyType = new DataType("Any", java.sql.Types.OTHER);

    private final String name;
    private final int sqlType;

    protected DataType(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    /** The type a value of this class has. */
    public static DataType of(Object v) {
        if (v == null) {
            return AnyType;
        }
        if (v instanceof String || v instanceof Character) {
            return StringType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof BigDecimal) {
            return BigDecimalType;
        }
        if (v instanceof Double || v instanceof Float) {
            return DoubleType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof java.sql.Timestamp) {
            return TimestampType;
        }
        if (v instanceof Date) {
            return DateType;
        }
        return AnyType;
    }

    /** The type of a JDBC column type. */
    public static DataType fromSqlType(int t) {
        switch (t) {
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return IntegerType;
            case java.sql.Types.BIGINT:
                return LongType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return BigDecimalType;
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return DoubleType;
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return BooleanType;
            case java.sql.Types.DATE:
                return DateType;
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.CLOB:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.NCHAR:
                return StringType;
            default:
                return AnyType;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
