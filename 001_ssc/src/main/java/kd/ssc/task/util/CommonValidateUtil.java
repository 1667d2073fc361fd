package kd.ssc.task.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Shared checks for form input and messages.
 */
public class CommonValidateUtil {

    private CommonValidateUtil() {
    }

    /**
     * A message whose last sentence ends with a separator (；, ; or ，) ends with a full stop "。"
     * instead; other text is returned unchanged, null stays null.
     */
    public static String replaceEnding(String message) {
        if (message == null || message.isEmpty()) {
            return message;
        }
        char last = message.charAt(message.length() - 1);
        if (last == '；' || last == ';' || last == '，' || last == ',') {
            return message.substring(0, message.length() - 1) + "。";
        }
        return message;
    }

    /**
     * Whether a row of the entity has both properties at the given values.
     */
    public static boolean checkPropertyIfExisted(String entityName, String property1, Object value1,
                                                 String property2, Object value2) {
        QFilter[] filters = new QFilter[]{new QFilter(property1, "=", value1), new QFilter(property2, "=", value2)};
        return QueryServiceHelper.exists(entityName, filters);
    }
}
