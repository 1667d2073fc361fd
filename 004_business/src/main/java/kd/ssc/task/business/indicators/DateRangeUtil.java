/*
 * Turns a named relative date range into concrete start and end instants, based on the current
 * time in the default time zone. Each branch formats a calendar day and keeps the first ten
 * characters, the date part of the pattern. It then parses that date back with a midnight time,
 * which drops the time of day.
 */
package kd.ssc.task.business.indicators;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.enums.indicators.DateRangeEnum;

/**
 * @Description 日期工具类
 **/
public class DateRangeUtil {

    private static final Log log = LogFactory.getLog(DateRangeUtil.class);

    /**
     * 根据日期范围类型获取日期范围具体值
     * @param dateRangeType 日期范围类型
     * @return  Map : start(起始时间) end(结束时间)
     */
    public static Map<String, Date> getDateRange(String dateRangeType){
        Map<String, Date> result = new HashMap<>(2);
        //获取当天日期
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        if (dateRangeType.equals(DateRangeEnum.TODAY.getType())){
            // Today runs from today's midnight to the next day's midnight.
            String begin = simpleDateFormat.format(calendar.getTime()).substring(0, 10) + " 00:00:00";
            calendar.add(Calendar.DATE, 1);
            String end = simpleDateFormat.format(calendar.getTime()).substring(0, 10) + " 00:00:00";
            try {
                result.put("start", simpleDateFormat.parse(begin));
                result.put("end", simpleDateFormat.parse(end));
            } catch (ParseException e) {
                log.error("获取今日日期区间异常", e);
            }
        } else if (dateRangeType.equals(DateRangeEnum.LAST_THIRTY_DAY.getType())){
            // Going back 29 days and then forward 30 puts the start 29 days before today and the
            // end at tomorrow's midnight. The range therefore covers today plus the 29 days before
            // it.
            calendar.add(Calendar.DATE, -29);
            String begin = simpleDateFormat.format(calendar.getTime()).substring(0, 10) + " 00:00:00";
            calendar.add(Calendar.DATE, 30);
            String end = simpleDateFormat.format(calendar.getTime()).substring(0, 10) + " 00:00:00";
            try {
                result.put("start", simpleDateFormat.parse(begin));
                result.put("end", simpleDateFormat.parse(end));
            } catch (ParseException e) {
                log.error("获取近三十天区间异常", e);
            }
        }

        // Any other type returns an empty map. A parse failure is only logged, so a key can be
        // missing and read as null.
        return result;
    }
}
