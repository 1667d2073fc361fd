/*
 * Supplies the data sets and the filter list that the quality-check reports build on. getFilters
 * always starts with the quality-task condition, then turns each non-empty report filter item into
 * a QFilter on task fields. The live-task and history data sets query through ORM.queryDataSet
 * with that list, and the live-task set first adds a pool condition of its own. Name filters are
 * resolved to ids through getIdsByName, and scheme filters are resolved through sample libraries
 * into a qualitysamplelibrary in-list. The remaining data sets read whole tables without
 * conditions.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.enums.TaskPoolTypeEnum;

/**
 * 质检报表（质检进度、质检进度明细、不合格检查点、减账）共用的取数与过滤：
 * <ul>
 * <li>任务数据集取质检任务（qualitysamplelibrary 大于 0），处理人取原处理人（orignalperson as personid）；</li>
 * <li>消息记录、检查点、样本库、检查方案各取全表，由报表自行关联、过滤、汇总；</li>
 * <li>报表过滤项映射成任务字段上的条件，“*.name” 类过滤先按名称查出 id 再过滤。</li>
 * </ul>
 */
public class RptQualityCheckCommon {

    /**
     * Prefix for the algo keys passed to queryDataSet; each method appends its own name, so every
     * query carries a distinct label.
     */
    private static final String ALGO_KEY = "kd.ssc.task.formplugin.rpt.RptQualityCheckCommon.";
    private static final String ENTITY_TASK = "task_task";
    private static final String ENTITY_TASKHISTORY = "task_taskhistory";
    private static final String ENTITY_MESSAGERECORD = "task_qualitymessagerecord";
    private static final String ENTITY_CHECKINGPOINT = "task_checkingpoint";
    private static final String ENTITY_SAMPLELIBRARY = "task_qualitysamplelibrary";
    private static final String ENTITY_CHECKSCHEME = "task_qualitycheckscheme";
    private static final String ENTITY_SMARTCHECKSCHEME = "task_smartcheckscheme";

    /**
     * Live and history tasks are read with the same columns, with orignalperson renamed to
     * personid, so both data sets share one column layout.
     */
    private static final String FIELDS_TASK = "id,orignalperson as personid,qualitysamplelibrary,state,qualityresult";
    private static final String FIELDS_MESSAGERECORD = "qualitycheck as taskid,point as pointid,ischeckok,reviewmethod,"
            + "entryentity.messagetype as messagetype,entryentity.isnewmessage as isnewmessage";

    private RptQualityCheckCommon() {
    }

    /**
     * 处理中的质检任务（task_task，处理中任务池），按报表过滤项过滤。
     */
    public static DataSet getTaskDataSet(ReportQueryParam qParam) {
        List<QFilter> filters = getFilters(qParam);
        // Only live tasks get the processing-pool condition; history tasks get no pool filter.
        filters.add(new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()));
        return ORM.create().queryDataSet(ALGO_KEY + "getTaskDataSet", ENTITY_TASK, FIELDS_TASK,
                filters.toArray(new QFilter[0]));
    }

    /**
     * 已处理的质检任务（task_taskhistory），按报表过滤项过滤。
     */
    public static DataSet getTaskHistoryDataSet(ReportQueryParam qParam) {
        List<QFilter> filters = getFilters(qParam);
        return ORM.create().queryDataSet(ALGO_KEY + "getTaskHistoryDataSet", ENTITY_TASKHISTORY, FIELDS_TASK,
                filters.toArray(new QFilter[0]));
    }

    /**
     * 全部质检消息记录：每条消息一行（taskid、pointid、ischeckok、reviewmethod、messagetype、isnewmessage）。
     */
    public static DataSet getAllMessageRecordDataSet() {
        // An empty QFilter array means no condition, so every record is read on each call.
        return ORM.create().queryDataSet(ALGO_KEY + "getAllMessageRecordDataSet", ENTITY_MESSAGERECORD,
                FIELDS_MESSAGERECORD, new QFilter[0]);
    }

    /**
     * 全部检查点（id、name）。
     */
    public static DataSet getAllCheckPointDataSet() {
        return ORM.create().queryDataSet(ALGO_KEY + "getAllCheckPointDataSet", ENTITY_CHECKINGPOINT, "id,name",
                new QFilter[0]);
    }

    /**
     * 全部质检样本库（id、checkscheme、smartcheckscheme）。
     */
    public static DataSet getLibraryDataSet() {
        return ORM.create().queryDataSet(ALGO_KEY + "getLibraryDataSet", ENTITY_SAMPLELIBRARY,
                "id,checkscheme,smartcheckscheme", new QFilter[0]);
    }

    /**
     * 检查方案及其检查点：每个方案的每个检查点一行（id 为方案，cpnumber 为检查点编码）。
     *
     * @param isSmartScheme true 取智能质检方案，false 取普通质检方案
     */
    public static DataSet getSchemeDataSet(boolean isSmartScheme) {
        // The flag picks the smart or the ordinary scheme entity; both are read with the same
        // columns and the same algo key.
        String entity = isSmartScheme ? ENTITY_SMARTCHECKSCHEME : ENTITY_CHECKSCHEME;
        return ORM.create().queryDataSet(ALGO_KEY + "getSchemeDataSet", entity,
                "id,cpentry.cpname.number as cpnumber", new QFilter[0]);
    }

    /**
     * 报表过滤项 → 任务上的过滤条件。总是只取质检任务；"state"、"dimension" 等不对应任务字段的过滤项不加条件。
     * 返回的列表可由调用方继续追加条件。
     */
    public static List<QFilter> getFilters(ReportQueryParam rqParam) {
        List<QFilter> filterList = new ArrayList<>(8);
        // Tasks whose sample library is not above NOTQUACHECKTASK are excluded, whatever the
        // report filters say.
        filterList.add(new QFilter("qualitysamplelibrary", ">", TaskFilterEnum.NOTQUACHECKTASK));
        FilterInfo filter = rqParam.getFilter();
        // With no filter info, the list holds only this base condition.
        if (filter == null) {
            return filterList;
        }
        for (FilterItemInfo itemInfo : filter.getFilterItems()) {
            String propName = itemInfo.getPropName();
            Object value = itemInfo.getValue();
            // Items with no property name or with an empty value (null, blank text or an empty
            // collection) add nothing, so an untouched filter field does not narrow the result.
            if (propName == null || isEmptyValue(value)) {
                continue;
            }
            String compareType = itemInfo.getCompareType();
            // Property names match case-insensitively, and report fields are renamed to task
            // fields; for example, sharecenter.id becomes sscid.id and aduittype becomes
            // autoprocess.
            if ("sharecenter.id".equalsIgnoreCase(propName)) {
                // With no compare type, the value 1001 gives sscid.id = 1001, and the list [1001,
                // 1002] gives sscid.id in (1001, 1002).
                filterList.add(new QFilter("sscid.id", compareTypeOr(compareType, value), value));
            } else if ("sharecenter.name".equalsIgnoreCase(propName)) {
                // Shared centres are looked up by name in bos_org, the same way as organisations.
                filterList.add(new QFilter("sscid.id", "in", getOrgIdFromName(compareType, value)));
            } else if ("org.id".equalsIgnoreCase(propName)) {
                filterList.add(new QFilter("orgid.id", compareTypeOr(compareType, value), value));
            } else if ("org.name".equalsIgnoreCase(propName)) {
                filterList.add(new QFilter("orgid.id", "in", getOrgIdFromName(compareType, value)));
            } else if ("receivetime".equalsIgnoreCase(propName) || "completetime".equalsIgnoreCase(propName)) {
                // Only these two time fields pass through under their own names, lower-cased to
                // match the task fields.
                filterList.add(new QFilter(propName.toLowerCase(), compareTypeOr(compareType, value), value));
            } else if ("aduittype".equalsIgnoreCase(propName)) {
                filterList.add(new QFilter("autoprocess", compareTypeOr(compareType, value), value));
            } else if ("qualitysamplelibrary.id".equalsIgnoreCase(propName)) {
                filterList.add(new QFilter("qualitysamplelibrary", compareTypeOr(compareType, value), value));
            } else if ("qualitycheckscheme.id".equalsIgnoreCase(propName)) {
                // 方案 id 为 0 表示智能质检方案
                QFilter libFilter = "0".equals(String.valueOf(value))
                        ? new QFilter("issmart", "=", "1")
                        : new QFilter("checkscheme", compareTypeOr(compareType, value), value);
                // Scheme conditions filter sample libraries, not tasks; the ids of the matching
                // libraries then become the task condition.
                QFilter qFilter = qualitySampleLibraryFilter(libFilter);
                // When no library matches, a qualitysamplelibrary = -1 condition is added in place
                // of an in-list, rather than dropping the filter.
                filterList.add(qFilter != null ? qFilter : new QFilter("qualitysamplelibrary", "=", -1L));
            } else if ("qualitycheckscheme.name".equalsIgnoreCase(propName)) {
                // Scheme names resolve only against ordinary check schemes, so a name filter never
                // selects smart-scheme libraries.
                QFilter qFilter = qualitySampleLibraryFilter(new QFilter("checkscheme", "in", getSchemeIdFromName(compareType, value)));
                filterList.add(qFilter != null ? qFilter : new QFilter("qualitysamplelibrary", "=", -1L));
            } else if ("personid".equalsIgnoreCase(propName)) {
                // The person id is always compared with =, whatever compare type the item carries.
                filterList.add(new QFilter("orignalperson", "=", value));
            } else if ("person.name".equalsIgnoreCase(propName)) {
                filterList.add(new QFilter("orignalperson", "in", getUserIdFromName(compareType, value)));
            } else if ("billtype.name".equalsIgnoreCase(propName)) {
                filterList.add(new QFilter("billtype.id", "in", getBillTypeFromName(compareType, value)));
            }
        }
        return filterList;
    }

    /**
     * 明细报表过滤项的默认值：取传入查询参数中同名过滤项的值，没有时为 null。
     */
    public static Object getDefaultFilterValue(ReportQueryParam queryParam, String fieldName) {
        if (queryParam == null || queryParam.getFilter() == null || fieldName == null) {
            return null;
        }
        // The value is returned unconverted, so it may be a single object or a collection.
        FilterItemInfo itemInfo = queryParam.getFilter().getFilterItem(fieldName);
        return itemInfo == null ? null : itemInfo.getValue();
    }

    /**
     * 按维度（处理人、组织、单据类型）生成维度列，与其他任务报表一致。
     */
    public static List<AbstractReportColumn> createDimensionColumns(List<AbstractReportColumn> columnList,
            ReportQueryParam queryParam, List<AbstractReportColumn> columns) throws Throwable {
        // Delegates unchanged to TaskRptHelper, and any exception it throws propagates to the
        // caller.
        return TaskRptHelper.createDimensionColumns(columnList, queryParam, columns);
    }

    public static List<Long> getOrgIdFromName(String compareType, Object value) {
        return getIdsByName("bos_org", compareType, value);
    }

    public static List<Long> getUserIdFromName(String compareType, Object value) {
        return getIdsByName("bos_user", compareType, value);
    }

    /**
     * Bill types are matched by name in task_taskbill.
     */
    public static List<Long> getBillTypeFromName(String compareType, Object value) {
        return getIdsByName("task_taskbill", compareType, value);
    }

    public static List<Long> getSchemeIdFromName(String compareType, Object value) {
        return getIdsByName(ENTITY_CHECKSCHEME, compareType, value);
    }

    /**
     * 满足样本库条件的样本库 → 任务上的 qualitysamplelibrary in (...) 条件；没有样本库满足时为 null。
     */
    public static QFilter qualitySampleLibraryFilter(QFilter libraryFilter) {
        // The library query runs on every call, so each scheme filter item costs one extra query.
        DynamicObjectCollection libraries = QueryServiceHelper.query(ENTITY_SAMPLELIBRARY, "id",
                new QFilter[]{libraryFilter});
        // A null result and an empty result are treated alike.
        if (libraries == null || libraries.isEmpty()) {
            return null;
        }
        List<Long> ids = new ArrayList<>(libraries.size());
        for (DynamicObject library : libraries) {
            ids.add(library.getLong("id"));
        }
        return new QFilter("qualitysamplelibrary", "in", ids);
    }

    /**
     * 名称满足条件（比较方式沿用过滤项的比较方式，缺省为 like）的记录 id；没有时为空列表，
     * 用于 in 条件即不返回任何行。
     */
    private static List<Long> getIdsByName(String entityName, String compareType, Object value) {
        List<Long> ids = new ArrayList<>(16);
        if (isEmptyValue(value)) {
            return ids;
        }
        String cp = compareType == null || compareType.trim().isEmpty() ? "like" : compareType;
        // For like, a value without % is wrapped on both sides, so "Shanghai" becomes
        // "%Shanghai%", while a value that already contains % is used as given. Other compare
        // types get the raw value.
        Object v = "like".equalsIgnoreCase(cp) && !String.valueOf(value).contains("%") ? "%" + value + "%" : value;
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", new QFilter[]{new QFilter("name", cp, v)});
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * An explicit compare type wins; otherwise collections get in and single values get =, so [5,
     * 6] gives in and 5 gives =.
     */
    private static String compareTypeOr(String compareType, Object value) {
        if (compareType != null && !compareType.trim().isEmpty()) {
            return compareType;
        }
        return value instanceof java.util.Collection ? "in" : "=";
    }

    private static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof java.util.Collection) {
            return ((java.util.Collection<?>) value).isEmpty();
        }
        // Any other value counts as empty only when its text is blank, so a string of spaces is
        // ignored while 0 is kept.
        return String.valueOf(value).trim().isEmpty();
    }
}
