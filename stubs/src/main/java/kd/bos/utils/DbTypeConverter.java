/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.utils;

import stubhost.expr.Values;

public class DbTypeConverter {
    private DbTypeConverter() {
    }

    /** The value converted to the Java type of a java.sql.Types code; null or blank stays null. */
    public static Object safeConvert(int dbType, String value) {
        if (value == null) {
            return null;
        }
        switch (dbType) {
            case java.sql.Types.BIGINT:
                return value.trim().isEmpty() ? null : Values.toLong(value);
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return value.trim().isEmpty() ? null : Values.toInteger(value);
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return value.trim().isEmpty() ? null : Values.toDecimal(value);
            case java.sql.Types.DATE:
            case java.sql.Types.TIMESTAMP:
                return value.trim().isEmpty() ? null : Values.toTimestamp(value);
            default:
                return value;
        }
    }
}
