/*
 * Copies one user's leave and overtime settings to every user group that each selected user
 * belongs to, and reports progress through a distributed cache. The form constructs it with a task
 * id and the panel data, runs it on a thread, and polls getProgress and isInterruption with the
 * same id. doExecute looks up each user's groups, then for every user and group pair checks the
 * interruption flag, records progress and calls syncSetting, which saves the setting and publishes
 * a queue message. A thrown exception sets the interruption flag, and a shared marker holding the
 * service center id is removed when run ends, whatever the outcome.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.enums.workcalendar.SscTimeOp;
import kd.ssc.task.common.workcalendar.WorkCalendarServiceHelper;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;

public class SscWorkCalendarUserSyncProcess implements Runnable{

    private final static Log log = LogFactory.getLog(SscWorkCalendarUserSyncProcess.class);
    /**
     * Static and shared by all instances, so the form's polling and this thread see the same
     * progress and interruption values for the same task id.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    // 日期格式化
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Suffix of the cache region for this task; it must match the id the form polls with.
     */
    private String taskId;
    private String sscId;
    private Map<String, Object> panelData;
    private String offFlag;
    private String overFlag;
    /**
     * Users whose groups are looked up in doExecute; each user's groups are processed separately.
     */
    private List<Long> userIds;

    public SscWorkCalendarUserSyncProcess(String taskId, String sscId, Map<String, Object> panelData, String offFlag, String overFlag, List<Long> userIds) {
        this.taskId = taskId;
        this.sscId = sscId;
        this.panelData = panelData;
        this.offFlag = offFlag;
        this.overFlag = overFlag;
        this.userIds = userIds;
    }

    public SscWorkCalendarUserSyncProcess() {
    }

    @Override
    public void run() {
        try {
            doExecute();
        } catch (Exception e) {
            // The interruption flag is how the polling form learns of the failure, because
            // progress alone would stay below 100.
            setInterruption(taskId, true);
            log.error("sync date error :" + e.getMessage(), e);
        } finally {
            // 移除正在同步其它用户组标识
            SscDistributeCache.remove("work_calendar_sync_other_group");
        }
    }

    /**
     * 具体执行
     */
    private void doExecute() throws ParseException {
        log.info("update runtime data begin taskId = " + taskId);
        // 查询所选用户所在的用户组
        Map<Long, List<Long>> userIdAndUserGroupMap = WorkCalendarServiceHelper.batchQueryUserGroupIdByUseId(userIds, Long.parseLong(sscId));
        // 标记正在同步其它用户组
        SscDistributeCache.put("work_calendar_sync_other_group", sscId);
        // Created after the lookup and the marker. One publisher serves every syncSetting call and
        // is closed in the finally below, including on an early return.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
        try {
            // 计算总迭代次数
            int totalIterations = getTotalIterations(userIdAndUserGroupMap);
            // getTotalIterations counts user and group pairs, so a group shared by two users
            // counts twice; that count is the denominator for progress.
            int currentIteration = 0;
            int progress = 0;

            for (Map.Entry<Long, List<Long>> entry : userIdAndUserGroupMap.entrySet()) {
                Long userId = entry.getKey();
                List<Long> userGroupIds = entry.getValue();

                for (Long userGroupId : userGroupIds) {
                    // A termination confirmed in the dialog stops the sync here.
                    if (isInterruption(taskId)) {
                        // Returning here skips the final 100, so the form sees only the
                        // interruption flag.
                        return;
                    }
                    // 计算当前进度
                    progress = (int) (((double) currentIteration / totalIterations) * 100);
                    // Progress is written before each pair is synced, so it reflects work already
                    // done. With 4 pairs the values are 0, 25, 50 and 75, and 100 is written after
                    // the loop. With no pairs the loop never divides, and 100 is written at once.
                    setProgress(taskId, progress);

                    syncSetting(userId, userGroupId, pub);
                    currentIteration++;
                }
            }
        } catch (Exception e) {
            // Rethrown unchanged so run can set the interruption flag, while the finally still
            // closes the publisher.
            throw e;
        } finally {
            pub.close();
        }
        setProgress(taskId, 100); //进度100
        log.info("update runtime data end taskId = " + taskId);
    }

    // 辅助方法来计算总的迭代次数
    private int getTotalIterations(Map<Long, List<Long>> userIdAndUserGroupMap) {
        Collection<List<Long>> values = userIdAndUserGroupMap.values();
        int totalSize = 0;
        for (List<Long> value : values) {
            totalSize += value.size();
        }
        return totalSize;
    }

    public static int getProgress(String taskId) {
        String progress = (String) CACHE.get(buildCacheType(taskId), "progress");
        // A missing entry reads as 0, and a non-numeric value throws NumberFormatException to the
        // caller.
        return StringUtils.isBlank(progress) ? 0 : Integer.parseInt(progress);
    }

    public static void setProgress(String taskId, int progress) {
        CACHE.put(buildCacheType(taskId), "progress", String.valueOf(progress));
    }

    public static boolean isInterruption(String taskId) {
        String interruption = (String) CACHE.get(buildCacheType(taskId), "interruption");
        // Only a stored value that parses to true counts, so a missing entry or "false" lets the
        // task continue.
        return !StringUtils.isBlank(interruption) && Boolean.parseBoolean(interruption);
    }

    public static void setInterruption(String taskId, boolean interruption) {
        CACHE.put(buildCacheType(taskId), "interruption", String.valueOf(interruption));
    }

    private static String buildCacheType(String taskId) {
        // Each task gets its own cache region: task id abc uses
        // SscWorkCalendarUserSyncProcess_abc, so concurrent syncs keep separate progress.
        return "SscWorkCalendarUserSyncProcess_" + taskId;
    }

    private void syncSetting(Long userId, Long userGroupId, MessagePublisher pub) throws ParseException {
        // Only the flag's presence matters, not its value. The leave block and the overtime block
        // below are independent, so both may save and publish for the same pair.
        if (StringUtils.isNotEmpty(offFlag)) { //和我有相同组的人，需要也存入设置好的数据
            // 从 panelData 中获取离岗设置的日期范围
            String offStartDateStr = (String) panelData.get("offstartdate");
            // If either date string is empty, the leave part is skipped for this pair without
            // error.
            String offEndDateStr = (String) panelData.get("offenddate");
            // 检查日期字符串是否为空
            if (StringUtils.isNotEmpty(offStartDateStr) && StringUtils.isNotEmpty(offEndDateStr)) {
                // 解析日期字符串
                Date offStartDate = dateFormat.parse(offStartDateStr);
                // Both strings must match the yyyy-MM-dd HH:mm:ss pattern of dateFormat; a
                // ParseException aborts the whole sync through run.
                Date offEndDate = dateFormat.parse(offEndDateStr);

                // 从 panelData 中获取离岗设置的时间段
                String offStartTime = (String) panelData.get("offstarttime");
                String offEndTime = (String) panelData.get("offendtime");

                // The start and end times are combined into one interval string, which becomes the
                // only interval saved for this date range.
                String timeInterval = StringUtils.join(new String[]{offStartTime, "-", offEndTime});
                // The save and the queue message that follow cover one user, one group and this
                // same date range.
                List<String> timeIntervals = Collections.singletonList(timeInterval);

                // 保存离岗设置到数据库
                WorkCalendarServiceHelper.saveDb(Long.parseLong(sscId), userGroupId, userId, offStartDate, offEndDate, SscTimeOp.ASKFORLEAVE, timeIntervals);

                // 发布消息到消息队列用于异步处理
                pub.publish(new WorkCalendarTaskMessage(sscId, String.valueOf(userGroupId), Collections.singletonList(userId), offStartDate, offEndDate, "user"));
            }
        }

        // Mirrors the leave block, using the overtime keys and SscTimeOp.OVERTIME.
        if (StringUtils.isNotEmpty(overFlag)) { //和我有相同组的人，需要也存入设置好的数据
            // 从 panelData 中获取加班设置的日期范围
            String overworkStartDateStr = (String) panelData.get("overworkstartdate");
            // Empty dates here skip only the overtime part; any leave setting saved above stays.
            String overworkEndDateStr = (String) panelData.get("overworkenddate");

            // 检查日期字符串是否为空
            if (StringUtils.isNotEmpty(overworkStartDateStr) && StringUtils.isNotEmpty(overworkEndDateStr)) {
                // 解析日期字符串
                Date overworkStartDate = dateFormat.parse(overworkStartDateStr);
                Date overworkEndDate = dateFormat.parse(overworkEndDateStr);

                // 从 panelData 中获取加班设置的时间段
                String overworkTimeStart = (String) panelData.get("overworktimestart");
                String overworkTimeEnd = (String) panelData.get("overworktimeend");

                // Same single-interval form as the leave block, built from the overtime start and
                // end times.
                String timeInterval = StringUtils.join(new String[]{overworkTimeStart, "-", overworkTimeEnd});
                List<String> timeIntervals = Collections.singletonList(timeInterval);

                // 保存加班设置到数据库
                WorkCalendarServiceHelper.saveDb(Long.parseLong(sscId), userGroupId, userId, overworkStartDate, overworkEndDate, SscTimeOp.OVERTIME, timeIntervals);

                // 发布消息到消息队列用于异步处理
                pub.publish(new WorkCalendarTaskMessage(sscId, String.valueOf(userGroupId), Collections.singletonList(userId), overworkStartDate, overworkEndDate, "user"));
            }
        }



    }
}
