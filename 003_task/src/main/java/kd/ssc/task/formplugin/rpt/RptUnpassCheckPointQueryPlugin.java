/*
 * Builds the data for a report of tasks and failed checkpoints, read from task history records
 * that belong to quality-check sampling. query first reads the chosen analysis dimensions into the
 * three flags, then loads the filtered task rows through getTaskDataSet and getFilters. With a
 * dimension chosen, it counts tasks and failed tasks for that one dimension; with none, it breaks
 * failures down per checkpoint for each organization, bill type, task type and person. getColumns
 * hides the checkpoint columns whenever a dimension value is present in the filter. The flags are
 * instance state set by query, so getGroupByFields(false) gives a meaningful result only after
 * initDim has run.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.util.ConverterUtil;

/**
 * 未通过检查点次数
 */
public class RptUnpassCheckPointQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Dimension flags filled by initDim; they stay FALSE when the filter carries no dimension
     * value, which sends query down the per-checkpoint branch.
     */
    private Boolean isorgdim = Boolean.FALSE;
    private Boolean ishandlepersondim = Boolean.FALSE;
    private Boolean isbilltypedim = Boolean.FALSE;

    private final static String ENTITY_TASKHISTORY = "task_taskhistory";
    private static final Log log = LogFactory.getLog(RptUnpassCheckPointQueryPlugin.class);
    /**
     * Column layouts that the detailed branch projects onto between steps; each keeps the nine
     * shared key columns and adds the counts produced so far, so later joins can match on the same
     * names.
     */
    private final static String[] SELECT_TASKCOUNT = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic", "taskcount"};
    private final static String[] SELECT_POINTCOUNT = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic", "pointcount"};
    private final static String[] SELECT_TPCOUNT = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic", "taskcount", "pointcount"};
    private final static String[] SELECT_UNPASSTIME = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic", "pointid", "pointname", "unpasstime"};
    private final static String[] SELECT_TOTALUNPASSTIME = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic", "totalunpasstime"};
    private final static String[] SELECT_UT = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic", "pointid", "pointname", "unpasstime", "totalunpasstime"};
    private final static String[] SELECT_All = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic", "pointid", "pointname", "taskcount", "pointcount", "unpasstime", "totalunpasstime"};

    /**
     * Keys for counting tasks per organization, bill type, task type and person; the name and
     * picture columns ride along so they survive the grouping.
     */
    private final static String[] GROUPBY_TASKCOUNT = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic"};
    /**
     * Adding pointid makes a grouping step collapse repeated message rows of one checkpoint, so
     * the following count by GROUPBY_POINTCOUNT2 yields distinct checkpoints per group rather than
     * messages.
     */
    private final static String[] GROUPBY_POINTCOUNT = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic", "pointid"};
    private final static String[] GROUPBY_POINTCOUNT2 = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic"};
    private final static String[] GROUPBY_UNPASSTIME = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic", "pointid"};
    /**
     * Renames the checkpoint's name column to pointname while keeping the shared keys, after the
     * join with the checkpoint data set.
     */
    private final static String[] GROUPBY_UNPASSTIME2 = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic", "pointid", "name as pointname"};
    private final static String[] GROUPBY_UNPASSTIME3 = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic", "pointid", "pointname"};
    private final static String[] GROUPBY_TOTALUNPASSTIME = {"orgid", "orgname", "billtypeid", "billtypename", "tasktypeid", "tasktypename", "personid", "personname", "personpic"};

    /**
     * 分析维度
     */
    private void initDim(ReportQueryParam rqParam) {
        // A missing dimension item or a null value leaves the flags untouched.
        FilterItemInfo filterItem = rqParam.getFilter().getFilterItem("dimension");
        Object dimObj = filterItem == null ? null : filterItem.getValue();
        if (dimObj == null) {
            return;
        }
        // The value is treated as a list of dimension codes; several may be set at once, and
        // getGroupByFields and the join in query decide which one wins.
        List<String> dimValues = (List<String>) dimObj;
        isorgdim = dimValues.contains("orgdim");
        ishandlepersondim = dimValues.contains("handlepersondim");
        isbilltypedim = dimValues.contains("billtypedim");
    }

    /**
     * 动态报表统计查询
     */
    @Override
    public DataSet query(ReportQueryParam rqParam, Object obj) throws Throwable {
        // Must run before getGroupByFields(false) and the branch test below, both of which read
        // the flags.
        this.initDim(rqParam);
        DataSet dsRet = null;
        DataSet dsTask = null;
        DataSet dsPassTask = null;
        DataSet dsFailTask = null;
        DataSet dsMessageRecord = null;
        DataSet dsCheckingPoint = null;
        DataSet dsTempTask = null;
        DataSet dsTempTaskMessageRecord = null;
        DataSet dsUnpassCheckingPoint = null;
        DataSet dsTempUnpassCheckingPoint = null;
        DataSet dsTempTotalUnpassCheckingPoint = null;

        List<String> partFieldList = getGroupByFields(true);
        String[] selectFieldArray = new String[partFieldList.size()];
        partFieldList.toArray(selectFieldArray);

        try {

            dsTask = getTaskDataSet(rqParam);
            // Any selected dimension takes the summary path: a task count and a failed-task count
            // per dimension key only.
            if (isorgdim || isbilltypedim || ishandlepersondim) {
                List<String> retGroupByFields = getGroupByFields(false);
                String[] retGroupByFieldArray = new String[retGroupByFields.size()];
                retGroupByFields.toArray(retGroupByFieldArray);

                List<String> retPassSelectFields = new ArrayList<String>();
                retPassSelectFields.addAll(retGroupByFields);
                retPassSelectFields.add("taskcount");
                String[] retPassSelectFieldArray = new String[retPassSelectFields.size()];
                retPassSelectFields.toArray(retPassSelectFieldArray);

                // taskcount is the number of task rows in each dimension group, passed and failed
                // tasks alike.
                dsPassTask = dsTask.groupBy(retGroupByFieldArray).count("taskcount").finish().select(retPassSelectFieldArray);

                List<String> retFailSelectFields = new ArrayList<String>();
                retFailSelectFields.addAll(retGroupByFields);
                // Groups with no failed task find no partner in the left join, so null is mapped
                // to 0.
                retFailSelectFields.add("(case when unpasstime is null then 0 else unpasstime end) as unpasstime");
                String[] retFailSelectFieldArray = new String[retFailSelectFields.size()];
                retFailSelectFields.toArray(retFailSelectFieldArray);
                // Only rows with qualityresult '0' are counted here, giving the number of failed
                // tasks per group as unpasstime.
                dsFailTask = dsTask.filter("qualityresult = '0'").groupBy(retGroupByFieldArray).count("unpasstime").finish().select(retFailSelectFieldArray);

                List<String> retSelectFields = new ArrayList<String>();
                retSelectFields.addAll(retGroupByFields);
                retSelectFields.add("(case when taskcount is null then 0 else taskcount end) as taskcount");
                retSelectFields.add("(case when unpasstime is null then 0 else unpasstime end) as unpasstime");
                String[] retSelectFieldsArray = new String[retSelectFields.size()];
                retSelectFields.toArray(retSelectFieldsArray);

                // The left join keeps every group that has tasks, even one without a failure. The
                // join key follows the same precedence as getGroupByFields: bill type first, then
                // organization, then person. For example, dimensions ["orgdim", "billtypedim"]
                // group and join on billtypeid only.
                JoinDataSet tempDsRet = dsPassTask.join(dsFailTask, JoinType.LEFT);
                if (isbilltypedim) {
                    tempDsRet.on("billtypeid", "billtypeid");
                } else if (isorgdim) {
                    tempDsRet.on("orgid", "orgid");
                } else if (ishandlepersondim) {
                    tempDsRet.on("personid", "personid");
                }

                // Both counts pass through case expressions, so the report gets 0 rather than
                // null.
                dsRet = tempDsRet.select(retSelectFieldsArray).finish();
            } else {
                // Detailed path with no dimension: message records and checkpoints are loaded in
                // full and joined to the task rows.
                dsMessageRecord = RptQualityCheckCommon.getAllMessageRecordDataSet();
                dsCheckingPoint = RptQualityCheckCommon.getAllCheckPointDataSet();
                // Task count per organization, bill type, task type and person.
                dsTempTask = dsTask.select(GROUPBY_TASKCOUNT).groupBy(GROUPBY_TASKCOUNT).count("taskcount").finish();
                dsTempTask = dsTempTask.select(SELECT_TASKCOUNT);
                // Each task is paired with its message records by task id; the left join keeps
                // tasks that have no message.
                dsTempTaskMessageRecord = dsTask.join(dsMessageRecord, JoinType.LEFT).on("id", "taskid").select(GROUPBY_POINTCOUNT).finish();
                dsTempTaskMessageRecord = dsTempTaskMessageRecord.groupBy(GROUPBY_POINTCOUNT).finish();
                // The previous grouping removed duplicate checkpoints, so counting per group gives
                // pointcount, the number of distinct checkpoints. For example, a person with
                // messages on points A, A and B ends with pointcount 2.
                dsTempTaskMessageRecord = dsTempTaskMessageRecord.groupBy(GROUPBY_POINTCOUNT2).count("pointcount").finish();
                dsTempTaskMessageRecord = dsTempTaskMessageRecord.select(SELECT_POINTCOUNT);
                // The inner join on the four ids combines taskcount and pointcount; a group is
                // kept only if it appears in both sets.
                dsTempTask = dsTempTask.join(dsTempTaskMessageRecord, JoinType.INNER).on("orgid", "orgid").on("tasktypeid", "tasktypeid").on("billtypeid", "billtypeid").on("personid", "personid").select(SELECT_TPCOUNT).finish();
                // Failed tasks are joined with the message records that meet the review method,
                // message type and newest-message conditions. The left join keeps failed tasks
                // without such a message, with a null pointid.
                dsTempUnpassCheckingPoint = dsTask.filter("qualityresult = '0'").join(dsMessageRecord.filter("reviewmethod = '1' and messagetype = '0' and isnewmessage = 1"), JoinType.LEFT).on("id", "taskid").select(GROUPBY_UNPASSTIME).finish();
                // Looks up each checkpoint id to attach its name as pointname.
                dsTempUnpassCheckingPoint = dsTempUnpassCheckingPoint.join(dsCheckingPoint, JoinType.LEFT).on("pointid", "id").select(GROUPBY_UNPASSTIME2).finish();
                // unpasstime is the number of rows per checkpoint within a group, that is, how
                // many times that checkpoint appears among failed tasks.
                dsTempUnpassCheckingPoint = dsTempUnpassCheckingPoint.groupBy(GROUPBY_UNPASSTIME3).count("unpasstime").finish();
                dsTempUnpassCheckingPoint = dsTempUnpassCheckingPoint.select(SELECT_UNPASSTIME);
                // Sums the per-checkpoint counts for the group; for example, counts 3 and 2 on two
                // checkpoints give totalunpasstime 5.
                dsTempTotalUnpassCheckingPoint = dsTempUnpassCheckingPoint.groupBy(GROUPBY_TOTALUNPASSTIME).sum("unpasstime", "totalunpasstime").finish();
                dsTempTotalUnpassCheckingPoint = dsTempTotalUnpassCheckingPoint.select(SELECT_TOTALUNPASSTIME);
                // Puts the group total on every checkpoint row of that group.
                dsTempUnpassCheckingPoint = dsTempUnpassCheckingPoint.join(dsTempTotalUnpassCheckingPoint, JoinType.LEFT).on("orgid", "orgid").on("tasktypeid", "tasktypeid").on("billtypeid", "billtypeid").on("personid", "personid").select(SELECT_UT).finish();
                // Final detail rows: one per checkpoint per group, carrying taskcount and
                // pointcount from the group. Groups without failures keep null checkpoint columns.
                dsRet = dsTempTask.join(dsTempUnpassCheckingPoint, JoinType.LEFT).on("orgid", "orgid").on("tasktypeid", "tasktypeid").on("billtypeid", "billtypeid").on("personid", "personid").select(SELECT_All).finish();
            }

        } catch (KDException e) {
            // Only KDException is caught: it is logged, and dsRet, possibly still null, is
            // returned. Any other throwable passes through the finally block and leaves the
            // method.
            log.error("路径kd.ssc.task.formplugin.rpt.RptUnpassCheckPointQueryPlugin.query出错：", e);
        } finally {
            // Closes every intermediate data set that was created; dsRet is not in the list, so
            // the returned set stays with the caller.
            if (dsTask != null) {
                dsTask.close();
            }
            if (dsPassTask != null) {
                dsPassTask.close();
            }
            if (dsFailTask != null) {
                dsFailTask.close();
            }
            if (dsMessageRecord != null) {
                dsMessageRecord.close();
            }
            if (dsCheckingPoint != null) {
                dsCheckingPoint.close();
            }
            if (dsTempTask != null) {
                dsTempTask.close();
            }
            if (dsTempTaskMessageRecord != null) {
                dsTempTaskMessageRecord.close();
            }
            if (dsTempUnpassCheckingPoint != null) {
                dsTempUnpassCheckingPoint.close();
            }
            if (dsTempTotalUnpassCheckingPoint != null) {
                dsTempTotalUnpassCheckingPoint.close();
            }
        }
        return dsRet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Starts from the parent's columns, adds dimension columns through the common helper, then
        // adjusts the list that was passed in.
        List<AbstractReportColumn> columnList = super.getColumns(columns);
        RptQualityCheckCommon.createDimensionColumns(columnList, this.getQueryParam(), columns);
        // Acts on the passed-in columns, not on columnList returned by the parent.
        handleReportListColumn(columns);
        return columnList;
    }

    private void handleReportListColumn(List<AbstractReportColumn> columnList) {
        // Same dimension lookup as initDim; without a dimension value no column is changed.
        FilterItemInfo filterItem = getQueryParam().getFilter().getFilterItem("dimension");
        Object dimObj = filterItem == null ? null : filterItem.getValue();
        if (dimObj == null) {
            return;
        }
        // These are the checkpoint-level columns that the dimension summary does not fill.
        List<String> hideKeys = Arrays.asList(
                "pointcount",
                "pointname",
                "unpasspercent");
        for (AbstractReportColumn item : columnList) {
            // Columns whose caption matches the quality-check person caption are skipped before
            // the cast below, so they need not be ReportColumn instances.
            if (RptConstant.getQualitycheckperson().equals(item.getCaption())) {
                continue;
            }
            // Every other column is cast to ReportColumn; a column of another type would throw
            // ClassCastException here.
            ReportColumn curItem = (ReportColumn) item;
            String fieldKey = curItem.getFieldKey();
            if (hideKeys.contains(fieldKey)) {
                curItem.setHide(true);
            }
        }
    }

    private DataSet getTaskDataSet(ReportQueryParam rqParam) {

        final ORM orm = ORM.create();

        final QFilter[] filters = getFilters(rqParam);
        List<String> selectFieldList = new ArrayList<String>();
        selectFieldList.add("id");
        // Column order is id, the nine aliased dimension columns, then qualityresult; every
        // grouping and join in query relies on these aliases.
        selectFieldList.addAll(getFields());
        selectFieldList.add("qualityresult");
        String selectFields = ConverterUtil.listConvertToString(selectFieldList);
        // The first argument is the query's algorithm key; rows come from the task history entity,
        // restricted by the filters.
        DataSet dsRet = orm.queryDataSet("kd.ssc.task.formplugin.rpt.RptUnpassCheckPointQueryPlugin.getTaskDataSet",
                ENTITY_TASKHISTORY, selectFields, filters);
        return dsRet;
    }

    private List<String> getFields() {
        List<String> fieldList = new ArrayList<String>();

        // Each dotted path reads a property of a referenced record and gives it the flat alias
        // used by the group-by arrays.
        fieldList.add("orgid.name as orgname");
        fieldList.add("orgid.id as orgid");
        fieldList.add("billtype.name as billtypename");
        fieldList.add("billtype.id as billtypeid");
        fieldList.add("tasktypeid.name as tasktypename");
        fieldList.add("tasktypeid.id as tasktypeid");
        fieldList.add("personid.name as personname");
        fieldList.add("personid.id as personid");
        fieldList.add("personid.picturefield as personpic");

        return fieldList;
    }

    private List<String> getGroupByFields(boolean isAll) {
        List<String> fieldList = new ArrayList<String>();
        // true returns all nine keys; false returns the keys of a single dimension, chosen in the
        // order bill type, organization, person, and an empty list when no flag is set.
        if (isAll) {
            fieldList.add("orgname");
            fieldList.add("orgid");
            fieldList.add("billtypename");
            fieldList.add("billtypeid");
            fieldList.add("tasktypename");
            fieldList.add("tasktypeid");
            fieldList.add("personname");
            fieldList.add("personid");
            fieldList.add("personpic");
        } else {
            if (isbilltypedim) {
                fieldList.add("billtypename");
                fieldList.add("billtypeid");
            } else if (isorgdim) {
                fieldList.add("orgname");
                fieldList.add("orgid");
            } else {
                if (ishandlepersondim) {
                    fieldList.add("personname");
                    fieldList.add("personid");
                    fieldList.add("personpic");
                }
            }
        }

        return fieldList;
    }

    private QFilter[] getFilters(ReportQueryParam rqParam) {
        List<QFilter> filterList = new ArrayList<QFilter>();
        // This condition is always present, so only tasks linked to quality-check sampling are
        // read, whatever the user filters.
        QFilter filterQualityCheckTask = new QFilter("qualitysamplelibrary", ">", TaskFilterEnum.NOTQUACHECKTASK);
        filterList.add(filterQualityCheckTask);
        FilterInfo filter = rqParam.getFilter();
        List<FilterItemInfo> filterItems = filter.getFilterItems();
        QFilter qFilter = null;
        for (FilterItemInfo itemInfo : filterItems) {
            String propName = itemInfo.getPropName();
            // Each known filter item becomes a condition on the task history entity; items with
            // other property names are ignored. Some names are compared ignoring case, while
            // org.id, org.name, aduittype and qualitycheckscheme.id must match exactly.
            if ("completetime".equalsIgnoreCase(propName)) {
                qFilter = new QFilter("completetime", itemInfo.getCompareType(), itemInfo.getValue());
                filterList.add(qFilter);
            } else if ("sharecenter.id".equalsIgnoreCase(propName)) {
                qFilter = new QFilter("sscid.id", itemInfo.getCompareType(), itemInfo.getValue());
                filterList.add(qFilter);
            } else if ("sharecenter.name".equalsIgnoreCase(propName)) {
                // Name filters are resolved to id lists through the common helper and then applied
                // with "in".
                List<Long> ids = RptQualityCheckCommon.getOrgIdFromName(itemInfo.getCompareType(), itemInfo.getValue());
                qFilter = new QFilter("sscid.id", "in", ids);
                filterList.add(qFilter);
            } else if ("org.id".equals(propName)) {
                qFilter = new QFilter("orgid.id", itemInfo.getCompareType(), itemInfo.getValue());
                filterList.add(qFilter);
            } else if ("org.name".equals(propName)) {
                List<Long> ids = RptQualityCheckCommon.getOrgIdFromName(itemInfo.getCompareType(), itemInfo.getValue());
                qFilter = new QFilter("orgid.id", "in", ids);
                filterList.add(qFilter);
            } else if ("aduittype".equals(propName)) {
                qFilter = new QFilter("autoprocess", itemInfo.getCompareType(), itemInfo.getValue());
                filterList.add(qFilter);
            } else if ("qualitycheckscheme.id".equals(propName)) {
                QFilter tempFilter;
                // Appending "" turns the value into a string, so both a number 0 and the string
                // "0" select the smart-scheme condition instead of a scheme id.
                if ("0".equals(itemInfo.getValue() + "")) {
                    tempFilter = new QFilter("issmart", "=", '1');
                } else {
                    tempFilter = new QFilter("checkscheme", itemInfo.getCompareType(), itemInfo.getValue());
                }
                // The common helper turns the scheme condition into a condition on the sample
                // library.
                qFilter = RptQualityCheckCommon.qualitySampleLibraryFilter(tempFilter);
                if (qFilter != null) {
                    filterList.add(qFilter);
                } else {
                    // When the helper gives no condition, the library id is fixed to -1 instead of
                    // dropping the scheme restriction.
                    qFilter = new QFilter("qualitysamplelibrary.id", "=", -1);
                    filterList.add(qFilter);
                }
            } else if ("qualitycheckscheme.name".equalsIgnoreCase(propName)) {
                List<Long> ids = RptQualityCheckCommon.getSchemeIdFromName(itemInfo.getCompareType(), itemInfo.getValue());
                QFilter tempFilter = new QFilter("checkscheme", "in", ids);
                qFilter = RptQualityCheckCommon.qualitySampleLibraryFilter(tempFilter);
                // Unlike the id case, a null result here adds no condition, so the scheme name no
                // longer restricts the rows.
                if (qFilter != null) {
                    filterList.add(qFilter);
                }
            } else if ("person.name".equalsIgnoreCase(propName)) {
                List<Long> ids = RptQualityCheckCommon.getUserIdFromName(itemInfo.getCompareType(), itemInfo.getValue());
                // A person name filter matches the orignalperson field.
                qFilter = new QFilter("orignalperson", "in", ids);
                filterList.add(qFilter);
            } else if ("billtype.name".equalsIgnoreCase(propName)) {
                List<Long> ids = RptQualityCheckCommon.getBillTypeFromName(itemInfo.getCompareType(), itemInfo.getValue());
                qFilter = new QFilter("billtype.id", "in", ids);
                filterList.add(qFilter);
            }
        }
        // The base condition comes first, followed by one condition per recognised filter item, in
        // the order given.
        return filterList.toArray(new QFilter[filterList.size()]);
    }

}
