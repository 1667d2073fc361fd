/*
 * Formats and parses dates for form plugins by handing each call unchanged to the task module's
 * shared DateUtil.
 */
package kd.ssc.task.formplugin.util;

import java.text.ParseException;
import java.util.Date;

/**
 * 表单插件用的日期格式化与解析。与任务公共的 kd.ssc.task.util.DateUtil 是同一套规则，这里只转交给它，
 * 保证两边对同一格式给出同样的结果。
 */
public class DateUtil {

    /**
     * Private constructor: only the static methods are meant to be used.
     */
    private DateUtil() {
    }

    /**
     * 按格式（SimpleDateFormat 写法，如 "yyyyMM"）把日期转成文本。
     */
    public static String format(Date date, String pattern) {
        return kd.ssc.task.util.DateUtil.format(date, pattern);
    }

    /**
     * 按格式把文本解析成日期；文本与格式不符时抛 ParseException。
     */
    public static Date parse(String text, String pattern) throws ParseException {
        return kd.ssc.task.util.DateUtil.parse(text, pattern);
    }
}
