/*
 * Holds the task-management statistics of one shared service center and turns them into chart
 * payloads for the data screen. Counts sit in fixed-size int arrays indexed by the public
 * constants, and per-group counts sit in a map from group id to a three-slot array. toChart1005
 * turns the work-order counts into a four-bar chart with one drill-down URL per bar, each ending
 * in sscId, so sscId must be set first. toChart1006 looks up group names and builds one category
 * per named group across three series.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据大屏-任务管理所需数据
 *
 */
public class TaskTaskData {

    private static final Log log = LogFactory.getLog(TaskTaskData.class);

    // 共享中心id
    private long sscId;

    // 任务数统计[日,月,年]
    private int[] taskCount = new int[3];

    /**
     * DAILY, MONTHLY and YEARLY index the taskCount array.
     */
    public static final int DAILY = 0;

    public static final int MONTHLY = 1;

    public static final int YEARLY = 2;

    // 工单统计[待上传影像,待分配,处理中,已超期]
    private int[] sscData = new int[4];

    /**
     * Slots of sscData; their order matches the bar labels and the URL_PARAMS order used in
     * toChart1005.
     */
    public static final int TO_UPLOAD_IMAGE = 0;

    public static final int TO_BE_DIS = 1;

    public static final int PROCESSING = 2;

    public static final int EXPIRE = 3;

    // 各组实时工单数据[处理中,已超期,暂挂]
    private Map<Long, int[]> groupsData = new HashMap<>();


    /**
     * Slots of each groupsData array, in the same order as the three series built in toChart1006.
     */
    public static final int GROUP_PROCESSING = 0;

    public static final int GROUP_EXPIRE = 1;

    public static final int GROUP_PAUSE = 2;

    public long getSscId() {
        return sscId;
    }

    public void setSscId(long sscId) {
        this.sscId = sscId;
    }

    public int[] getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int[] taskCount) {
        this.taskCount = taskCount;
    }

    public int[] getSscData() {
        return sscData;
    }

    public void setSscData(int[] sscData) {
        this.sscData = sscData;
    }

    public Map<Long, int[]> getGroupsData() {
        return groupsData;
    }

    public void setGroupsData(Map<Long, int[]> groupsData) {
        this.groupsData = groupsData;
    }

    /**
     * Drill-down query strings, one per sscData slot in the same order; sscId is appended to each
     * when the chart is built. They are built as each object is constructed, so getCaption runs
     * four times per instance.
     */
    private final String[] URL_PARAMS = {
            "formId=task_administrate&billFormId=task_task&pooltype=3&sources=TaskBusinessManageIndexPlugin&usergroupid=-1"+ getCaption() +"&sscid=",
            "formId=task_administrate&billFormId=task_task&pooltype=0&sources=TaskBusinessManageIndexPlugin&usergroupid=-1"+ getCaption() +"&sscid=",
            "formId=task_administrate&billFormId=task_task&pooltype=1&sources=TaskBusinessManageIndexPlugin&usergroupid=-1"+ getCaption() +"&sscid=",
            "formId=task_administrate&billFormId=task_task&pooltype=1&expire=2&sources=TaskBusinessManageIndexPlugin&usergroupid=-1"+ getCaption() +"&sscid="
    };

    /**
     * Returns the caption parameter with the localized title URL-encoded as UTF-8; if encoding
     * fails, the error is logged and the unencoded text is used.
     */
    private String getCaption() {
        String encode = ResManager.loadKDString("任务管理", "TaskTaskData_7", "ssc-task-business", new Object[0]);
        try {
            encode = URLEncoder.encode(encode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
        return "&caption=" + encode;
    }

    public ChartData toChart1005() {
        ChartDataURL chartData = new ChartDataURL();
        chartData.setTitle( ResManager.loadKDString("待办任务", "TaskTaskData_0", "ssc-task-business", new Object[0]));

        List<String> xAxis = new ArrayList<>(4);
        chartData.setxAxis(xAxis);
        xAxis.add(ResManager.loadKDString("待上传影像", "TaskTaskData_1", "ssc-task-business", new Object[0]));
        xAxis.add( ResManager.loadKDString("待分配", "TaskTaskData_2", "ssc-task-business", new Object[0]));
        xAxis.add(ResManager.loadKDString("处理中", "TaskTaskData_3", "ssc-task-business", new Object[0]));
        xAxis.add(ResManager.loadKDString("已超期", "TaskTaskData_4", "ssc-task-business", new Object[0]));

        MulSeriesData mulSeriesData = new MulSeriesData();
        // Values follow sscData index order, matching the four labels above.
        for (int sscDatum : sscData) {
            mulSeriesData.addData(sscDatum);
        }
        chartData.addSeries(mulSeriesData);
        chartData.setUrl(Arrays.stream(URL_PARAMS).map(p -> p + sscId).collect(Collectors.toList()));
        return chartData;
    }

    public ChartData toChart1006() {
        ChartData chartData = new ChartData();
        chartData.setTitle(ResManager.loadKDString("各组实时任务处理情况", "TaskTaskData_5", "ssc-task-business", new Object[0]));

        List<String> xAxis = new ArrayList<>(4);
        chartData.setxAxis(xAxis);

        // 排除未设置组的工单
        Set<Long> groupIds = groupsData.keySet();
        // keySet is a view of groupsData, so this removes the null and 0 group entries from the
        // map itself, not just from the query filter.
        groupIds.removeIf(g -> g == null || g == 0);

        // task_usergroup data
        DynamicObjectCollection groups = QueryServiceHelper.query("task_usergroup", "id,name", new QFilter("id", "in", groupIds).toArray());

        // series name
        List<String> seriesName = Arrays.asList(
                ResManager.loadKDString("处理中", "TaskTaskData_3", "ssc-task-business", new Object[0]),
                ResManager.loadKDString("已超期", "TaskTaskData_4", "ssc-task-business", new Object[0]),
                ResManager.loadKDString("暂挂", "TaskTaskData_6", "ssc-task-business", new Object[0]));

        // init series
        for (int i = 0; i < 3; i++) {
            MulSeriesData mulSeriesData = new MulSeriesData();
            mulSeriesData.setName(seriesName.get(i));
            // 初始化空data
            List<Object> dataList = new ArrayList<>();
            mulSeriesData.setData(dataList);
            // 插入series
            chartData.addSeries(mulSeriesData);
        }

        // 遍历组并填充数据
        for (DynamicObject group : groups) {
            Long pkValue = group.getLong("id");
            String name = group.getString("name");
            // A group with a blank name is skipped entirely, adding neither a label nor values, so
            // each series keeps one value per x label. Category order follows the query result,
            // not the map.
            if (StringUtils.isBlank(name)) {
                continue;
            }
            xAxis.add(name);
            // The array's three slots feed the processing, expired and paused series in turn. For
            // example, group 5 named A with [3, 1, 0] adds label A, and 3, 1 and 0 to the three
            // series.
            int[] ints = groupsData.get(pkValue);
            for (int i = 0; i < 3; i++) {
                chartData.getSeries().get(i).addData(ints[i]);
            }
        }

        return chartData;
    }
}
