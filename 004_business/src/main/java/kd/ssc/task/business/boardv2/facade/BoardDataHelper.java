/*
 * Assembles the data for a shared-service operations dashboard. getDefaultBoard resolves a
 * shared-center id, then fills the result's chart map under fixed chart codes, each entry built by
 * one private builder. Most builders read cached summary records through DataHelper using period
 * codes "1", "2" and "3", which c1004 labels as day, month and year. When a record or field is
 * missing, they fall back to 0 or "0.0". The resolved id is kept in the sscId field and read by
 * every builder, so the builders rely on getDefaultBoard having set it first.
 */
package kd.ssc.task.business.boardv2.facade;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.boardv2.helper.DateHelper;
import kd.ssc.task.business.boardv2.pojo.BoardResult;
import kd.ssc.task.business.boardv2.pojo.ChartData;
import kd.ssc.task.business.boardv2.pojo.MulSeriesData;
import kd.ssc.task.business.boardv2.pojo.RuleGroupData;
import kd.ssc.task.business.boardv2.pojo.TaskTaskData;
import kd.ssc.task.business.boardv2.query.TaskDataProcessor;
import kd.ssc.task.business.boardv2.query.WFDataProcessor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class BoardDataHelper {

    private static final Log log = LogFactory.getLog(BoardDataHelper.class);

    /**
     * Zero means no shared center was found. getDefaultBoard sets this field, and every chart
     * builder reads it.
     */
    private long sscId = 0;

    /**
     * Indexes 0..2 pair with period codes "1".."3" in c1004, and indexes 1 and 2 pair with codes
     * "2" and "3" in c2001.
     */
    private final String[] timeDimDesc = new String[]{
            ResManager.loadKDString("当日", "BoardDataHelper_9", "ssc-task-business"),
            ResManager.loadKDString("当月", "BoardDataHelper_10", "ssc-task-business"),
            ResManager.loadKDString("当年", "BoardDataHelper_11", "ssc-task-business")
    };

    /**
     * Index 0 is the first month. c2002 and c3001 use these labels as their x axis, and their
     * series put month m at position m-1.
     */
    private final String[] monthDesc = new String[]{
            ResManager.loadKDString("1月", "BoardDataHelper_19", "ssc-task-business"),
            ResManager.loadKDString("2月", "BoardDataHelper_20", "ssc-task-business"),
            ResManager.loadKDString("3月", "BoardDataHelper_21", "ssc-task-business"),
            ResManager.loadKDString("4月", "BoardDataHelper_22", "ssc-task-business"),
            ResManager.loadKDString("5月", "BoardDataHelper_23", "ssc-task-business"),
            ResManager.loadKDString("6月", "BoardDataHelper_24", "ssc-task-business"),
            ResManager.loadKDString("7月", "BoardDataHelper_25", "ssc-task-business"),
            ResManager.loadKDString("8月", "BoardDataHelper_26", "ssc-task-business"),
            ResManager.loadKDString("9月", "BoardDataHelper_27", "ssc-task-business"),
            ResManager.loadKDString("10月", "BoardDataHelper_28", "ssc-task-business"),
            ResManager.loadKDString("11月", "BoardDataHelper_29", "ssc-task-business"),
            ResManager.loadKDString("12月", "BoardDataHelper_30", "ssc-task-business")
    };

    /**
     * Gives one fractional digit, so 3.46 becomes "3.5" and 0 becomes "0.0".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    /**
     * If ssc is 0, findSscId picks the first shared center the user may see and also stores that
     * center list in result. If no center is found, the result goes back with no charts.
     */
    public BoardResult getDefaultBoard(long ssc) {
        BoardResult result = new BoardResult();
        // 只处理单共享中心场景
        sscId = findSscId(ssc, result);
        log.info("当前看板的共享中心id:" + sscId);
        if (sscId == 0) {
            // 无共享中心-什么都不用查直接返回
            return result;
        }
        Map<String, ChartData> data = result.getData();
        TaskDataProcessor taskDataProcessor = new TaskDataProcessor();
        // This one real-time query supplies both CHART1005 and CHART1006.
        TaskTaskData taskTaskData = taskDataProcessor.realTimeQuery(sscId);


        data.put("CHART0000", c0000());
        data.put("CHART1001", c1001());
        data.put("CHART1002", c1002());
        data.put("CHART1003", c1003());
        data.put("CHART1004", c1004());
        data.put("CHART1005", taskTaskData.toChart1005());
        data.put("CHART1006", taskTaskData.toChart1006());
        data.put("CHART1007", c1007());
        data.put("CHART2001", c2001());
        data.put("CHART2002", c2002());
        data.put("CHART3001", c3001());
        data.put("CHART3002", c3002());
        return result;
    }


    private ChartData c0000() {
        ChartData titleOnly = new ChartData();
        titleOnly.setTitle(ResManager.loadKDString("财务共享运营整体看板", "BoardDataHelper_0", "ssc-task-business"));
        return titleOnly;
    }


    /**
     * Builds one series with three points in x-axis order: business approval, image upload and
     * shared audit, each in hours per document.
     */
    private ChartData c1001() {
        // 本月单据流程时效数据绘制
        ChartData c1001 = new ChartData();
        c1001.setTitle(ResManager.loadKDString("本月单据流程时效（小时/单）", "BoardDataHelper_2", "ssc-task-business"));
        c1001.setxAxis(Arrays.asList(ResManager.loadKDString("业务审批", "BoardDataHelper_3", "ssc-task-business"), ResManager.loadKDString("影像上传", "BoardDataHelper_4", "ssc-task-business"), ResManager.loadKDString("共享审核", "BoardDataHelper_5", "ssc-task-business")));
        // The divisions below treat elements 0 and 2 as counts and elements 1 and 3 as total
        // durations in milliseconds.
        long[] data = WFDataProcessor.loadData(sscId);

        // The <= 0 guard avoids division by zero. The total is divided by 3,600,000 times the
        // count and rounded half-up to one place. For example, data[0]=4 and data[1]=36,000,000
        // give 36,000,000/14,400,000 = 2.5 hours.
        double auditAvg = data[0] <= 0 ? 0 : new BigDecimal(data[1]).divide(new BigDecimal(1000 * 60 * 60).multiply(new BigDecimal(data[0])), 1, RoundingMode.HALF_UP).doubleValue();
        double imageAvg = data[2] <= 0 ? 0 : new BigDecimal(data[3]).divide(new BigDecimal(1000 * 60 * 60).multiply(new BigDecimal(data[2])), 1, RoundingMode.HALF_UP).doubleValue();

        MulSeriesData mulSeriesData = new MulSeriesData();
        DynamicObject sscCurDyo = DataHelper.getSscCurDyoFromCache(sscId, "2");
        // The third point is the monthly record's stored aveaging value, passed on as stored. It
        // becomes "0.0" when the record is absent or the field is blank.
        mulSeriesData.setData(Arrays.asList(decimalFormat.format(auditAvg), decimalFormat.format(imageAvg), sscCurDyo ==null || StringUtils.isBlank(sscCurDyo.getString("aveaging")) ? "0.0" :  sscCurDyo.get("aveaging") ));
        c1001.addSeries(mulSeriesData);
        return c1001;
    }

    private ChartData c1002() {
        // 本月各组任务处理时效绘数据
        ChartData c1002 = new ChartData();
        c1002.setTitle(ResManager.loadKDString("本月各组任务处理时效（小时/单）", "BoardDataHelper_1", "ssc-task-business"));

        // Reads monthly ("2") group records with only the id, usergroup and aveaginggroup fields.
        List<DynamicObject> groupCurDyoList = DataHelper.getGroupCurDyoFromCache(sscId, "2", "id,usergroup,aveaginggroup");
        if (!groupCurDyoList.isEmpty()) {
            MulSeriesData mulSeriesData = new MulSeriesData();
            c1002.addSeries(mulSeriesData);
            Object aveaginggroup;
            for (DynamicObject dyo : groupCurDyoList) {
                aveaginggroup = dyo.get("aveaginggroup");
                // The label and its value are added in the same pass, so each x-axis position
                // matches the data at the same index.
                c1002.addxAxis(dyo.getDynamicObject("usergroup").getString("name"));
                mulSeriesData.addData(aveaginggroup);
            }
        } else {
            // 无数据时处理
            c1002 = ChartData.newEmpty(ResManager.loadKDString("本月各组任务处理时效（小时/单）", "BoardDataHelper_1", "ssc-task-business"), null, null, null);
        }
        return c1002;
    }

    private ChartData c1003() {
        // 本月任务处理量排行TOP3
        DynamicObject sscCurDyo = DataHelper.getSscCurDyoFromCache(sscId, "2");
        // The whole ranking chart is stored as JSON in the monthly record's taskrankjson field. A
        // missing record passes null text, which leads to the empty-chart fallback below.
        ChartData chartData = JSON.parseObject(sscCurDyo == null ? null :sscCurDyo.getString("taskrankjson"), ChartData.class);
        if (chartData == null) {
            String title = ResManager.loadKDString("本月任务处理量排行TOP3", "BoardDataHelper_35", "ssc-task-business");
            chartData = ChartData.newEmpty(title, null, null, null);
        }
        return chartData;
    }

    private ChartData c1004() {
        // 共享任务概览
        DynamicObject[] sscCurDyoArr = new DynamicObject[3];
        sscCurDyoArr[0] = DataHelper.getSscCurDyoFromCache(sscId, "1");
        sscCurDyoArr[1] = DataHelper.getSscCurDyoFromCache(sscId, "2");
        sscCurDyoArr[2] = DataHelper.getSscCurDyoFromCache(sscId, "3");

        ChartData c1004 = new ChartData();
        c1004.setTitle(ResManager.loadKDString("共享任务概览", "BoardDataHelper_6", "ssc-task-business"));
        c1004.setxAxis(Arrays.asList(ResManager.loadKDString("任务入池量", "BoardDataHelper_7", "ssc-task-business"), ResManager.loadKDString("任务处理量", "BoardDataHelper_8", "ssc-task-business")));
        // Each period becomes one series with two points, tasks entered and tasks processed. A
        // missing record contributes 0 for both.
        for (int i = 0; i < 3; ++i) {
            MulSeriesData mulSeriesData = new MulSeriesData();
            c1004.addSeries(mulSeriesData);
            mulSeriesData.setName(timeDimDesc[i]);
            mulSeriesData.addData(sscCurDyoArr[i] != null ? sscCurDyoArr[i].get("taskcntall") : 0);
            mulSeriesData.addData(sscCurDyoArr[i] != null ? sscCurDyoArr[i].get("taskcntdone") : 0);
        }
        return c1004;
    }


    private ChartData c1007() {
        // 本月自动审核自动化率
        ChartData c1007 = new ChartData();
        c1007.setTitle(ResManager.loadKDString("本月审核自动化率", "BoardDataHelper_12", "ssc-task-business"));
        c1007.addxAxis(ResManager.loadKDString("审核自动化率", "BoardDataHelper_13", "ssc-task-business"));
        MulSeriesData mulSeriesData = new MulSeriesData();
        c1007.addSeries(mulSeriesData);
        DynamicObject sscCurDyo = DataHelper.getSscCurDyoFromCache(sscId, "2");
        // The stored autoratio is used as is. A missing record or blank value gives "0.0".
        mulSeriesData.addData(sscCurDyo == null || StringUtils.isBlank(sscCurDyo.getString("autoratio")) ? "0.0" : sscCurDyo.get("autoratio"));
        return c1007;
    }

    private ChartData c2001() {
        // 质检不合格率（本月、本年）
        ChartData c2001 = new ChartData();
        c2001.setTitle(ResManager.loadKDString("质检不合格率", "BoardDataHelper_14", "ssc-task-business"));
        // Each series has three points in x-axis order: inspected count, failed count and failure
        // ratio. The month series ("2") comes first, then the year series ("3").
        c2001.setxAxis(Arrays.asList(ResManager.loadKDString("质检任务量", "BoardDataHelper_15", "ssc-task-business"), ResManager.loadKDString("质检不合格任务量", "BoardDataHelper_16", "ssc-task-business"), ResManager.loadKDString("质检不合格率", "BoardDataHelper_17", "ssc-task-business")));
        {
            // 本月
            MulSeriesData mulSeriesData2 = new MulSeriesData();
            c2001.addSeries(mulSeriesData2);
            mulSeriesData2.setName(timeDimDesc[1]);
            DynamicObject sscCurDyo2 = DataHelper.getSscCurDyoFromCache(sscId, "2");
            // A missing record yields 0 for both counts, while the ratio below falls back to the
            // string "0.0".
            mulSeriesData2.addData(sscCurDyo2 == null ? 0 : sscCurDyo2.get("qualitycnt"));
            mulSeriesData2.addData(sscCurDyo2 == null ? 0 : sscCurDyo2.get("unqualitycnt"));
            mulSeriesData2.addData(sscCurDyo2 == null || StringUtils.isBlank(sscCurDyo2.getString("unqualityratio")) ? "0.0" : sscCurDyo2.get("unqualityratio"));
        }
        {

            // 本年
            MulSeriesData mulSeriesData3 = new MulSeriesData();
            c2001.addSeries(mulSeriesData3);
            mulSeriesData3.setName(timeDimDesc[2]);
            DynamicObject sscCurDyo3 = DataHelper.getSscCurDyoFromCache(sscId, "3");
            mulSeriesData3.addData(sscCurDyo3 == null ? 0 : sscCurDyo3.get("qualitycnt"));
            mulSeriesData3.addData(sscCurDyo3 == null ? 0 : sscCurDyo3.get("unqualitycnt"));
            mulSeriesData3.addData(sscCurDyo3 == null || StringUtils.isBlank(sscCurDyo3.getString("unqualityratio")) ? "0.0" : sscCurDyo3.get("unqualityratio"));
        }
        return c2001;
    }

    private ChartData c2002() {
        // 单据质量趋势(去年12个月以及今年截至当月的质量)
        ChartData c2001 = new ChartData();
        c2001.setTitle(ResManager.loadKDString("单据质量趋势", "BoardDataHelper_18", "ssc-task-business"));
        {
            // The x axis always has all twelve months, even though this year's series stops at the
            // current month.
            for(int i = 0; i < 12; ++i) {
                c2001.addxAxis(monthDesc[i]);
            }
        }

        // Each record's querydate is formatted with this pattern and compared with the target
        // month string built in the loops.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        String month;
        {
            // 去年
            MulSeriesData mulSeriesData2 = new MulSeriesData();
            c2001.addSeries(mulSeriesData2);
            mulSeriesData2.setName(ResManager.loadKDString("去年", "BoardDataHelper_31", "ssc-task-business"));
            // The filter is sscId and the year concatenated with no separator, followed by "-%".
            // The second argument appends another "-%".
            String selectFilter = sscId + DateHelper.getLastYear() + "-%";
            List<DynamicObject> sscCurDyoList = DataHelper.getSscCurDyoFromCache(selectFilter, selectFilter + "-%");
            // Each of the twelve months scans the list for the first record whose querydate month
            // matches. A month with no match gets "0.0", so this series always has twelve points.
            for(int i = 0; i < 12; ++i) {
                boolean noData = true;
                month = DateHelper.getLastYear() +'-' + String.format("%02d", i+1);
                for (DynamicObject dyo : sscCurDyoList) {
                    if (month.equalsIgnoreCase(sdf.format(dyo.getDate("querydate")))) {
                        // 匹配成功
                        mulSeriesData2.addData(StringUtils.isBlank(dyo.getString("billquality")) ? "0.0" : dyo.get("billquality"));
                        noData = false;
                        break;
                    }
                }
                if(noData) {
                    mulSeriesData2.addData("0.0");
                }
            }
        }
        {
            // 今年
            MulSeriesData mulSeriesData3 = new MulSeriesData();
            c2001.addSeries(mulSeriesData3);
            mulSeriesData3.setName(ResManager.loadKDString("今年", "BoardDataHelper_32", "ssc-task-business"));
            String selectFilter = sscId + DateHelper.getCurYear() + "-%";
            List<DynamicObject> sscCurDyoList = DataHelper.getSscCurDyoFromCache(selectFilter, selectFilter + "-%");
            // Calendar.MONTH counts from zero, so the +1 gives the number of months elapsed this
            // year. In March, for example, MONTH is 2 and the series gets three points.
            int length = Calendar.getInstance().get(Calendar.MONTH) + 1; // 当前月份
            for(int i = 0; i < length; ++i) {
                boolean noData = true;
                month = DateHelper.getCurYear() +'-' + String.format("%02d", i+1);
                for (DynamicObject dyo : sscCurDyoList) {
                    if (month.equalsIgnoreCase(sdf.format(dyo.getDate("querydate")))) {
                        // 匹配成功
                        mulSeriesData3.addData(StringUtils.isBlank(dyo.getString("billquality")) ? "0.0" : dyo.get("billquality"));
                        noData = false;
                        break;
                    }
                }
                if(noData) {
                    mulSeriesData3.addData("0.0");
                }
            }
        }
        return c2001;
    }

    /**
     * 信用扣分趋势
     */
    private ChartData c3001() {
        // Uses the same filter strings as c2002, one for last year and one for this year.
        String lastYearFilter = sscId + DateHelper.getLastYear() + "-%";
        String thisYearFilter = sscId + DateHelper.getCurYear() + "-%";

        List<DynamicObject> lyList = DataHelper.getSscCurDyoFromCache(lastYearFilter, lastYearFilter + "-%");
        List<DynamicObject> tyList = DataHelper.getSscCurDyoFromCache(thisYearFilter, thisYearFilter + "-%");

        MulSeriesData lastYear = new MulSeriesData();
        lastYear.setName(ResManager.loadKDString("去年", "BoardDataHelper_31", "ssc-task-business"));
        // 月份从1-12
        setYearlyData(lyList, lastYear, dyo -> decimalFormat.format(dyo.getBigDecimal("subscoreratio").doubleValue()), 12);

        MulSeriesData thisYear = new MulSeriesData();
        thisYear.setName(ResManager.loadKDString("今年", "BoardDataHelper_32", "ssc-task-business"));
        // 月份从1到当前月份
        setYearlyData(tyList, thisYear, dyo -> decimalFormat.format(dyo.getBigDecimal("subscoreratio").doubleValue()), new Date().getMonth() + 1);

        ChartData result = new ChartData();
        result.setTitle(ResManager.loadKDString("信用扣分任务占比趋势", "BoardDataHelper_33", "ssc-task-business"));
        // The series order is fixed: last year first, then this year.
        result.setSeries(Arrays.asList(lastYear,thisYear));
        result.setxAxis(Arrays.stream(monthDesc).collect(Collectors.toList()));
        return result;
    }

    /**
     * Builds a list of largestMonth values, all "0.0" at first. Each record then overwrites one
     * slot, using the month read from its selectfilter text after the first hyphen. If two records
     * map to the same month, the later one in the list wins.
     */
    private static void setYearlyData(List<DynamicObject> yearData, MulSeriesData mulSeriesData, Function<DynamicObject, String> monthFunc, int largestMonth) {
        // 非当年默认都是12个月,当年视当前月份决定长度
        String[] data = new String[largestMonth];
        for (int i = 0; i < largestMonth; i++) {
            data[i] = "0.0";
        }
        for (DynamicObject monthData : yearData) {
            String selectFilter = monthData.getString("selectfilter");
            if (StringUtils.isBlank(selectFilter)) {
                // 不正常的
                continue;
            }
            // indexOf returns -1 when there is no hyphen, which makes monthIndex 0 and fails the
            // check below. The check also requires exactly two characters after the hyphen, so
            // "-07" passes and "-7" is skipped.
            int monthIndex = selectFilter.indexOf("-") + 1;
            if (monthIndex == 0 || monthIndex + 2 != selectFilter.length()) {
                // 不正常的月份
                continue;
            }
            // 月份从1开始，数组从0开始
            int index = NumberUtils.toInt(selectFilter.substring(monthIndex), -1) - 1;
            // The range check also drops months beyond largestMonth, such as future months in the
            // current year.
            if (index < 0 || index >= largestMonth) {
                // 不正常的区间
                continue;
            }
            // The value is taken only after all checks pass, so a rejected record never touches
            // the array.
            data[index] = monthFunc.apply(monthData);
        }
        mulSeriesData.setData(Arrays.stream(data).collect(Collectors.toList()));
    }

    /**
     * 本月信用扣分原因分析
     */
    private ChartData c3002() {
        ChartData c = new ChartData();
        c.setTitle(ResManager.loadKDString("本月信用扣分原因分析", "BoardDataHelper_34", "ssc-task-business"));
        // 从json中解析各规则组占比，按占比降序
        List<String> xAxis = new ArrayList<>(6);
        c.setxAxis(xAxis);
        DynamicObject dyo = DataHelper.getSscCurDyoFromCache(sscId, "2");
        String tag;
        // A missing record or a null or blank ruleratiojson_tag gives one series with no data and
        // an empty x axis.
        if (dyo == null || (tag = dyo.getString("ruleratiojson_tag")) == null || StringUtils.isBlank(tag)) {
            // 无
            MulSeriesData mulSeriesData = new MulSeriesData();
            c.addSeries(mulSeriesData);
            mulSeriesData.setData(new ArrayList<>());
            return c;
        }
        // Each parsed element carries a rule-group id and its ratio.
        List<RuleGroupData> groups = SerializationUtils.fromJsonStringToList(tag, RuleGroupData.class);
        // 查询类型名称
        List<Long> gIds = groups.stream().map(RuleGroupData::getGroupId).collect(Collectors.toList());
        // Looks up all group names in one query instead of one query per group.
        Map<Long, String> groupMap = QueryServiceHelper.query("fircm_subscorerulegroup", "id,name", new QFilter("id", "in", gIds).toArray()).stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));

        // Sorts by ratio, highest first. For example, ratios 0.2, 0.5 and 0.3 come out as 0.5,
        // 0.3, 0.2.
        List<RuleGroupData> sortedList = groups.stream().sorted(Comparator.comparingDouble(RuleGroupData::getRatio).reversed()).collect(Collectors.toList());
        MulSeriesData mulSeriesData = new MulSeriesData();

        for (RuleGroupData ruleGroupData : sortedList) {
            // 保证有序
            String groupName = groupMap.get(ruleGroupData.getGroupId());
            xAxis.add(groupName);
            mulSeriesData.addData(ruleGroupData.getRatio());
        }
        c.setxAxis(xAxis);
        c.addSeries(mulSeriesData);
        return c;
    }

    /**
     * Only a zero input triggers the lookup, and only then is the org list written into result.
     * The first key in insertion order becomes the id. If the list is empty, 0 comes back and the
     * board stays empty.
     */
    private static long findSscId(long sscId, BoardResult result) {
        if (sscId == 0) {
            LinkedHashMap<Long, String> retList = getExpenseBoardOrgData();
            result.setOrg(retList);
            if (!retList.isEmpty()) {
                Iterator<Long> iterator = retList.keySet().iterator();
                if (iterator.hasNext()) {
                    sscId = iterator.next();
                }
            }
        }
        return sscId;
    }

    /**
     * Resolves which organizations the current user may see for this board, keeps only those
     * flagged as shared centers, and maps their ids to display names.
     */
    private static LinkedHashMap<Long, String> getExpenseBoardOrgData() {
        // The user id comes from the request context as text and is parsed to a long.
        long userid = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userid, "12", "som", "som_board", "47150e89000000ac");
        List<Long> orgIDs;
        // With permission on all organizations, every organization of view "12" is a candidate.
        // Otherwise only the explicitly permitted ones are.
        if (allPermOrgs.hasAllOrgPerm()) {
            orgIDs = OrgUnitServiceHelper.getAllOrg("12");
        } else {
            orgIDs = allPermOrgs.getHasPermOrgs();
        }
        QFilter idFilter = new QFilter("id", "in", orgIDs);
        // This filter is combined with the id filter, so a row must satisfy both.
        QFilter issccFilter = new QFilter("fisscc", "=", "1");
        List<QFilter> qFList = new ArrayList<>();
        qFList.add(idFilter);
        qFList.add(issccFilter);
        QFilter[] qF = qFList.toArray(new QFilter[0]);
        // No sort order is passed, so the map follows the load's return order. That order decides
        // which center findSscId picks first.
        DynamicObject[] result = BusinessDataServiceHelper.load("bos_org", "id,name", qF, null);
        LinkedHashMap<Long, String> orgMap = new LinkedHashMap<>(16);
        if (result == null || result.length == 0) {
            return orgMap;
        } else {
            for (DynamicObject dynObj : result) {
                Long orgId = dynObj.getLong("id");
                // The localized name is preferred, and the plain name field is used when it is
                // empty.
                String orgName = dynObj.getLocaleString("name").getLocaleValue();
                if (StringUtils.isEmpty(orgName)) {
                    orgName = dynObj.getString("name");
                }
                orgMap.put(orgId, orgName);

            }
            return orgMap;
        }
    }


}
