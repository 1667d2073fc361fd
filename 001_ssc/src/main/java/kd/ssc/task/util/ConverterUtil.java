package kd.ssc.task.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

/**
 * Turns collections into text for select lists and log records.
 */
public class ConverterUtil {

    private ConverterUtil() {
    }

    /**
     * The map as JSON; null gives an empty string.
     */
    public static String mapConvertToString(Map<String, Object> map) {
        if (map == null) {
            return "";
        }
        return SerializationUtils.toJsonString(map);
    }

    /**
     * The items joined by commas, e.g. a select list "id,billno".
     */
    public static String listConvertToString(List<String> list) {
        if (list == null) {
            return "";
        }
        return list.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * The filters' text, one after another joined by " and "; null gives an empty string.
     */
    public static String arrayConvetToString(QFilter[] filters) {
        if (filters == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append(" and ");
            }
            text.append(filter.toString());
        }
        return text.toString();
    }
}
