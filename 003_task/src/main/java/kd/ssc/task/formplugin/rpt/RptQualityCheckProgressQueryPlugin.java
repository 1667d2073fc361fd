/*
 * Builds the per-person quality-check progress report from data loaded through
 * RptQualityCheckCommon: current tasks, history tasks, message records, the sample library and
 * check schemes. Each statistic is grouped by personid into its own set, and those sets are then
 * LEFT-joined one by one onto the per-person total task count. As a result, only people with at
 * least one current or history task appear, and a missing count becomes 0 through case
 * expressions. The check item join uses the smart scheme column only when the first
 * qualitycheckscheme.id filter value equals Long 0 (0L gives smart; 5L, an Integer 0 or no such
 * filter gives ordinary). The named intermediate sets are closed in finally, while the result is
 * returned open.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 描述: 质检进度查询报表数据取数插件
 */
public class RptQualityCheckProgressQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Used only by the catch block of query, which records the failure and lets the method return.
     */
    private static final Log log = LogFactory.getLog(RptQualityCheckProgressQueryPlugin.class);

    /**
     * Produces one row per personid with taskcount, taskcompletecount, pointcount, pointfailcount,
     * taskdonecount and taskundocount. On any exception it logs the error and returns whatever
     * dsRet held at that moment, which is null if the failure came before the first join.
     */
    @Override
    public DataSet query(ReportQueryParam qParam, Object extraParam) throws Throwable {
        // Stays null unless the join chain at the end of the try block is reached, and that null
        // is what the caller receives.
        DataSet dsRet = null;
        // 所有任务
        DataSet dsAllTask = null;
        // 临时所有任务
        DataSet dsTempAllTask = null;
        // A second union of the same current and history tasks, kept separate so the check item
        // branch has its own input while dsTempAllTask feeds the task total.
        DataSet dsTempAllTaskCopy = null;
        // 当前任务
        DataSet dsTask = null;
        // 临时当前任务
        DataSet dsTempTask = null;
        // 历史任务
        DataSet dsTaskHistory = null;
        // 临时历史任务
        DataSet dsTempTaskHistory = null;
        // 消息记录
        DataSet dsMessageRecord = null;
        // 所有检查点
        DataSet dsAllCheckingPoint = null;
        // 临时未通过任务
        DataSet dsTempUnPassTask = null;
        // 验未通过检查点
        DataSet dsUnPassCheckingPoint = null;
        // 未整改任务
        DataSet dsUnrectifyTask = null;
        // 已整改任务
        DataSet dsHasRectifiedTask = null;
        // 质检样本库
        DataSet dsSampleLibrary = null;
        // 检查方案
        DataSet dsScheme = null;

        // The single key used for every groupBy, join and the final ordering.
        String personid = "personid";
        // These null-to-zero expressions are reused as select items after each LEFT join, so a
        // person with no row in the joined set gets 0 instead of null. For example, someone with 4
        // current tasks and no history tasks ends with taskcount 4 and taskcompletecount 0.
        String taskcount = "(case when taskcount is null then 0 else taskcount end) as taskcount";
        String pointcount = "(case when pointcount is null then 0 else pointcount end) as pointcount";
        String taskprocesscount = "(case when taskprocesscount is null then 0 else taskprocesscount end) as taskprocesscount";
        String taskcompletecount = "(case when taskcompletecount is null then 0 else taskcompletecount end) as taskcompletecount";
        String taskundocount = "(case when taskundocount is null then 0 else taskundocount end) as taskundocount";
        String pointfailcount = "(case when pointfailcount is null then 0 else pointfailcount end) as pointfailcount";
        String taskdonecount = "(case when taskdonecount is null then 0 else taskdonecount end) as taskdonecount";

        // The order below matters: each per-person count set must exist before the join chain, and
        // dsAllTask must come first because it decides which people appear.
        try {
            // 当前任务
            dsTask = RptQualityCheckCommon.getTaskDataSet(qParam);
            // 历史任务
            dsTaskHistory = RptQualityCheckCommon.getTaskHistoryDataSet(qParam);
            // 消息记录
            dsMessageRecord = RptQualityCheckCommon.getAllMessageRecordDataSet();
            // 质检样本库
            dsSampleLibrary = RptQualityCheckCommon.getLibraryDataSet();
            // 是否是智能方案
            boolean isSmartScheme = isSmartCheckScheme(qParam);
            // 检查方案
            dsScheme = RptQualityCheckCommon.getSchemeDataSet(isSmartScheme);

            // selectFields groups by person only; selectTempFields adds taskid so that repeated
            // rows of one task can be collapsed to one pair before counting per person.
            String[] selectFields = new String[]{personid};
            String[] selectTempFields = new String[]{"taskid", personid};

            //----------------进度
            /**
             * 任务总数=当前任务合并历史任务
             */
            // 当前任务和历史任务联合查询
            dsTempAllTask = dsTask.union(dsTaskHistory).
                    // 选取列
                    select(new String[]{"id", personid, "qualitysamplelibrary"});
            // 当前任务和历史任务联合查询
            dsTempAllTaskCopy = dsTask.union(dsTaskHistory).
                    // 选取列
                    select(new String[]{"id", personid, "qualitysamplelibrary"});
            //根据人员id（群组）
            dsAllTask = dsTempAllTask.select(selectFields).
                            groupBy(selectFields).
                    // 总数
                            count("taskcount").
                    // 结束
                            finish();
            //设置人员id和任务总数
            dsAllTask = dsAllTask.select(new String[]{personid, taskcount});
            /**
             * 检查项数累加条件：任务所属的样本库所对应的检查方案的检查项个数之和
             */
            dsAllCheckingPoint = dsTempAllTaskCopy.
                            join(dsSampleLibrary, JoinType.LEFT).
                            on("qualitysamplelibrary", "id").
                            select(new String[]{"id", personid, "qualitysamplelibrary", "checkscheme", "smartcheckscheme"}).
                            finish();
            // Each task row is matched to a scheme through its sample library; the join key is
            // smartcheckscheme when isSmartScheme is true, otherwise checkscheme, and cpnumber is
            // kept per row for the sum below.
            dsAllCheckingPoint = dsAllCheckingPoint.
                            join(dsScheme, JoinType.LEFT).
                            on(isSmartScheme ? "smartcheckscheme" : "checkscheme", "id").
                            select(new String[]{personid, "cpnumber"}).
                            finish();

            // This sums cpnumber per person, so each task adds the check item count of its scheme
            // to pointcount.
            dsAllCheckingPoint = dsAllCheckingPoint.
                            select(new String[]{personid, "cpnumber"}).
                            groupBy(selectFields).
                            sum("cpnumber", "pointcount").
                            finish().
                            select(new String[]{personid, pointcount});
            /**
             * 待验任务数=当前任务中 待验收
             */
            //根据人员id（群组）
            dsTempTask = dsTask.select(selectFields).
                            groupBy(selectFields).
                    // 总数
                            count("taskprocesscount").
                    // 结束
                            finish().
                    //设置人员id和任务总数
                            select(new String[]{personid, taskprocesscount});
            /**
             * 检查完成，历史任务数
             */
            // 记录数
            dsTempTaskHistory = dsTaskHistory.select(selectFields).
                    groupBy(selectFields).
                    count("taskcompletecount").
                    finish().
                    select(new String[]{personid, taskcompletecount});
            /**
             * 未整改任务数=待整改+驳回
             */
            // 记录数
            dsUnrectifyTask = dsTask.filter("state in ('15','16')").
                    select(selectFields).
                    groupBy(selectFields).
                    count("taskundocount").
                    finish().
                    select(new String[]{personid, taskundocount});
            //------------检查质量---------------
            // 未通过的历史任务关联其最新的驳回消息记录
            dsTempUnPassTask = dsTaskHistory.filter("qualityresult = '0'").
                    join(dsMessageRecord.filter("reviewmethod = '1' and messagetype = '0' and isnewmessage = 1"), JoinType.LEFT).
                    on("id", "taskid").
                    select(new String[]{"taskid", personid, "pointid"}).
                    finish();
            // 未通过检查项
            dsUnPassCheckingPoint = dsTempUnPassTask.select(selectFields)
                    .groupBy(selectFields)
                    // 总数
                    .count("pointfailcount")
                    .finish()
                    .select(new String[]{personid, pointfailcount});
            // 整改
            dsHasRectifiedTask = dsTempUnPassTask.select(selectTempFields).groupBy(selectTempFields)
                    .finish()
                    .select(selectFields)
                    .groupBy(selectFields)
                    .count("taskdonecount")
                    .finish()
                    .select(new String[]{personid, taskdonecount});

            // 所有任务效力人员
            dsRet = dsAllTask
                    // 连接
                    .join(dsTempTaskHistory, JoinType.LEFT)
                    // 关联栏位
                    .on(personid, personid)
                    .select(new String[]{personid, taskcount, taskcompletecount})
                    .finish();
            // Adds pointcount, the per-person sum of scheme check item counts over all current and
            // history tasks, so two tasks whose schemes have 3 and 5 items give 8.
            dsRet = dsRet
                    // 连接
                    .join(dsAllCheckingPoint, JoinType.LEFT)
                            // 关联栏位
                    .on(personid, personid)
                    .select(new String[]{personid, taskcount, taskcompletecount, pointcount})
                    .finish();
            // pointfailcount counts joined rows: an unpassed history task (qualityresult '0') adds
            // one row per matching message record, or a single row when the LEFT join finds none.
            dsRet = dsRet
                    // 连接
                    .join(dsUnPassCheckingPoint, JoinType.LEFT)
                            // 关联栏位
                    .on(personid, personid)
                    .select(new String[]{personid, taskcount,
                            taskcompletecount,
                            pointcount,
                            pointfailcount})
                    .finish();
            // taskdonecount counts distinct taskid and personid pairs from the unpassed set, so a
            // task with several matching messages is counted once.
            dsRet = dsRet
                    // 连接
                    .join(dsHasRectifiedTask, JoinType.LEFT)
                            // 关联栏位
                    .on(personid, personid)
                    .select(new String[]{personid, taskcount,
                            taskcompletecount,
                            pointcount,
                            pointfailcount,
                            taskdonecount})
                    .finish();
            // The last join adds taskundocount, which counts current tasks in state 15 or 16, and
            // then sorts the rows by personid.
            dsRet = dsRet
                    // 连接
                    .join(dsUnrectifyTask, JoinType.LEFT)
                            // 关联栏位
                    .on(personid, personid)
                    .select(new String[]{personid, taskcount,
                            taskcompletecount,
                            pointcount,
                            pointfailcount,
                            taskdonecount,
                            taskundocount})
                    .finish()
                    .orderBy(selectFields);
        } catch (Exception e) {
            // The exception is not rethrown, so the report framework sees a normal return with a
            // null or partly joined set.
            log.error("路径kd.ssc.task.formplugin.rpt.RptQualityCheckProgressQueryPlugin.query出错：", e);
        } finally {
            // 所有任务
            if (dsAllTask != null) {
                // Each named set is closed only if it was created, so a failure early in the try
                // block still skips the sets that were never assigned.
                dsAllTask.close();
            }
            // 临时所有任务
            if (dsTempAllTask != null) {
                dsTempAllTask.close();
            }
            // The second union is closed separately, since the check item branch consumed it
            // independently of dsTempAllTask.
            if (dsTempAllTaskCopy != null) {
                dsTempAllTaskCopy.close();
            }
            // 当前任务
            if (dsTask != null) {
                dsTask.close();
            }
            // 临时当前任务
            if (dsTempTask != null) {
                dsTempTask.close();
            }
            // 历史任务
            if (dsTaskHistory != null) {
                dsTaskHistory.close();
            }
            // 临时历史任务
            if (dsTempTaskHistory != null) {
                dsTempTaskHistory.close();
            }
            // 消息记录
            if (dsMessageRecord != null) {
                dsMessageRecord.close();
            }
            // 所有检查点
            if (dsAllCheckingPoint != null) {
                dsAllCheckingPoint.close();
            }
            // 临时未通过任务
            if (dsTempUnPassTask != null) {
                dsTempUnPassTask.close();
            }
            // 验未通过检查点
            if (dsUnPassCheckingPoint != null) {
                dsUnPassCheckingPoint.close();
            }
            // 未整改任务
            if (dsUnrectifyTask != null) {
                dsUnrectifyTask.close();
            }
            // 已整改任务
            if (dsHasRectifiedTask != null) {
                dsHasRectifiedTask.close();
            }
            // 质检样本库
            if (dsSampleLibrary != null) {
                dsSampleLibrary.close();
            }
            // 检查方案
            if (dsScheme != null) {
                dsScheme.close();
            }
        }
        // dsRet is not closed in finally, so the caller owns the returned set.
        return dsRet;
    }

    /**
     * 是否是智能质检方案
     */
    private boolean isSmartCheckScheme(ReportQueryParam qParam) {
        // 过滤条件
        List<FilterItemInfo> filterItems = qParam.getFilter().getFilterItems();
        // 质检方案参数
        Optional<Object> schemeType = filterItems.stream()
                // 筛选出质检方案过滤器
                .filter(filterItemInfo -> "qualitycheckscheme.id".equals(filterItemInfo.getPropName()))
                // 获取质检方案id
                .map(FilterItemInfo::getValue)
                // 查找第一条数据
                .findFirst();
        // 返回是否是智能方案
        return Optional.of(0L).equals(schemeType);
    }

    /**
     * Returns the column list from the parent implementation unchanged.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> columnList = super.getColumns(columns);
        return columnList;
    }

}
