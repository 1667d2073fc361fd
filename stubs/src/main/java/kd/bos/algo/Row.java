/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import stubhost.expr.Values;

/** One row of a DataSet; getters convert the stored value. */
public interface Row {
    RowMeta getRowMeta();

    Object get(int index);

    default Object get(String field) {
        return get(getRowMeta().getFieldIndex(field));
    }

    default boolean containsField(String field) {
        return getRowMeta().getFieldIndex(field, false) >= 0;
    }

    default String getString(String field) {
        return Values.toStr(get(field));
    }

    default String getString(int index) {
        return Values.toStr(get(index));
    }

    default Long getLong(String field) {
        return Values.toLong(get(field));
    }

    default Long getLong(int index) {
        return Values.toLong(get(index));
    }

    default Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    default Integer getInteger(int index) {
        return Values.toInteger(get(index));
    }

    default BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    default BigDecimal getBigDecimal(int index) {
        return Values.toDecimal(get(index));
    }

    default Double getDouble(String field) {
        return Values.toDouble(get(field));
    }

    default Double getDouble(int index) {
        return Values.toDouble(get(index));
    }

    default Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    default Boolean getBoolean(int index) {
        return Values.toBoolean(get(index));
    }

    default Date getDate(String field) {
        return Values.toDate(get(field));
    }

    default Date getDate(int index) {
        return Values.toDate(get(index));
    }

    default Timestamp getTimestamp(String field) {
        return Values.toTimestamp(get(field));
    }

    default Timestamp getTimestamp(int index) {
        return Values.toTimestamp(get(index));
    }
}
