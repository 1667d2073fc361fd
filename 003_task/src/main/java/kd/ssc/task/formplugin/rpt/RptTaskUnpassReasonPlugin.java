/*
 * Builds a report that counts, for each group of the chosen dimensions (task type, bill type,
 * organisation, handler), how often each withdrawal reason was given on tasks that did not pass
 * audit. Each row also carries that group's count of not-passed tasks and its count of all audited
 * tasks. query calls init first, which sets the dimension flags from the "dimension" filter and
 * picks a bind bill number that is also written to the distributed cache. Three data sets are then
 * loaded, grouped and inner-joined on the dimension id columns. For travel or daily reimbursement
 * bills, a trip type or expense item column is joined in and used as one more grouping and join
 * key.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskFilterEnum;

/**
 * The four dimension flags are instance state: init sets them at the start of each query, and
 * getFields, getGroupBy and the join and order steps in query all read them afterwards.
 */
public class RptTaskUnpassReasonPlugin extends AbstractReportListDataPlugin {
    /**是否维度：任务类型*/
    private Boolean istasktypedim = Boolean.FALSE;
    /**是否维度：组织*/
    private Boolean isorgdim = Boolean.FALSE;
    /**是否维度：处理人*/
    private Boolean ishandlepersondim = Boolean.FALSE;

    /**是否维度：单据类型*/
    private Boolean isbilltypedim = Boolean.FALSE;
    /**
     * Reads the "dimension" filter, expands "all" into the four dimension keys and sets each flag
     * by membership. The size of the expanded list then goes to setBindBillNumber. For example,
     * ["orgdim"] gives size 1 and only isorgdim set, while ["all"] gives size 5 and every flag
     * set.
     */
    private String init(ReportQueryParam param) {
        FilterItemInfo filterItem = param.getFilter().getFilterItem("dimension");
        List<String> value = new ArrayList<>((List<String>)filterItem.getValue());
        FilterInfo filterinfo = param.getFilter();
        String taskbillId = filterinfo.getString("taskbill.id");
        //维度：为全部
        if (value.contains("all")) {
            // These adds go into a local copy of the value list, and the dimension flags below
            // are read from it.
            value.add("tasktypedim");
            value.add("orgdim");
            value.add("handlepersondim");
            value.add("billtypedim");
        }
        // The size still counts "all" itself, so choosing "all" can never give the
        // single-dimension size of 1 that suppresses the bill breakdown.
        int valuesize = value.size();
        istasktypedim = value.contains("tasktypedim");
        isorgdim = value.contains("orgdim");
        ishandlepersondim = value.contains("handlepersondim");
        isbilltypedim = value.contains("billtypedim");
        return setBindBillNumber(taskbillId, valuesize);
    }

    /**
     * 设置绑定单据
     *
     * @param taskbillId 事项单据标识
     * @param size       维度大小
     */
    private String setBindBillNumber(String taskbillId, int size) {
        // The result is always one of three values: empty, the travel reimbursement number or the
        // daily reimbursement number. Each path writes it to the cache key "cacheBindbillNumber"
        // and returns it, and query uses it to choose its branch.
        String cacheBindbillNumber = "";
        if (size == 1) {//只选一个维度时不按<报销类型><费用名称>细分
            SscDistributeCache.put("cacheBindbillNumber", cacheBindbillNumber);
            return cacheBindbillNumber;
        }
        // A taskbill.id value that starts with "[" is not looked up, so it leaves the number
        // empty. Only a single id string is queried.
        if (taskbillId != null && !taskbillId.startsWith("[")) {
            String entityName = "task_taskbill";
            String selectFields = "bindbill.number";
            QFilter filter = new QFilter("id", "=", taskbillId);
            DynamicObject queryResult = QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{filter});
            String bindbillNumber = (String) queryResult.get("bindbill.number");
            // Any bind bill other than these two leaves the empty number, so query falls back to
            // plain dimension grouping.
            if (bindbillNumber.equals("er_tripreimbursebill")){
                cacheBindbillNumber = "er_tripreimbursebill";
            }else if (bindbillNumber.equals("er_dailyreimbursebill")){
                cacheBindbillNumber = "er_dailyreimbursebill";
            }
        }
        SscDistributeCache.put("cacheBindbillNumber", cacheBindbillNumber);
        return cacheBindbillNumber;
    }

    @Override
    public DataSet query(ReportQueryParam param, Object object) throws Throwable {
        //初始化维度变量
        String bindbillNumber = init(param);
        DataSet unpassReasonSet = null;
        DataSet taskUnpassSet = null;
        DataSet taskUnpassCopySet = null;
        DataSet taskTotalSet = null;

        JoinDataSet joinDataSet = null;
        DataSet unionSet = null;

        // These loaders build their field lists and filters from the flags, so they only work
        // after init has run above.
        unpassReasonSet = getUnpassReasonSet(param, object);
        taskUnpassSet = getTaskUnpassSet(param, object);
        taskTotalSet = getTaskTotalSet(param, object);
        // Gives a second handle on the task rows before taskUnpassSet is reassigned by the bill
        // joins. The reason joins below need the original rows, still carrying sourcetaskid.
        taskUnpassCopySet = taskUnpassSet.copy();

        // groupByTask starts with billid and then the dimension columns, groupByReason is
        // description and withdrawalid, and groupByUnpassReason is the dimension columns followed
        // by description and withdrawalid.
        String[] groupByTask = getGroupBy(param, "taskUnpassFlag");
        String[] groupByReason = getGroupBy(param, "reasonOnlyFlag");
        String[] groupByUnpassReason = getGroupBy(param, "unpassReasonFlag");

        // A mutable copy of the reason grouping: it gains the bill column here, and unpasscount
        // and taskunpasscount are appended later for the final selects.
        List<String> groupList  = new ArrayList<>(Arrays.asList(groupByUnpassReason));

        if (bindbillNumber.equals("er_tripreimbursebill")){
            //给groupByUnpassReason数组添加trip_type字段
            groupList.add(groupList.size()-2,"triptypename");
            groupList.remove("billid");
            //关联er_tripreimbursebill表,获取trip_type信息list
            DataSet tripreimbursebillSet = getTripreimbursebillSet();

            ArrayList<String> groupByTaskList = new ArrayList<>(Arrays.asList(groupByTask));
            groupByTaskList.add("triptypename");
            // Keeps the original columns, with billid and without triptypename, for the first
            // select in the reason join. At that point the trip bill has not yet been joined in.
            String[] groupByTaskNoBill = groupByTask;
            groupByTask = groupByTaskList.toArray(new String[groupByTaskList.size()]);
            //给taskUnpassSet dataset关联triptypeSet信息
            taskUnpassSet = taskUnpassSet.join(tripreimbursebillSet.copy(), JoinType.INNER).on("billid", "tripreimbursebillid").select(groupByTask).finish();
            taskTotalSet = taskTotalSet.join(tripreimbursebillSet.copy(), JoinType.INNER).on("billid", "tripreimbursebillid").select(groupByTask).finish();

            //重新获取原因
            unpassReasonSet = taskUnpassCopySet.join(unpassReasonSet, JoinType.INNER)
                    .on("sourcetaskid", "taskid")
                    .select(groupByTaskNoBill, groupByReason)
                    .finish()
                    .join(tripreimbursebillSet, JoinType.INNER).on("billid", "tripreimbursebillid")
                    .select(groupList.toArray(new String[groupList.size()]))
                    .finish().groupBy(groupList.toArray(new String[groupList.size()])).count("unpasscount").finish();
        }else if (bindbillNumber.equals("er_dailyreimbursebill")){
            //给groupByUnpassReason数组添加expenseitemname字段
            groupList.add(groupList.size()-2,"expenseitemname");
            groupList.remove("billid");
            //关联er_dailyreimbursebill表获取费用项目信息list
            DataSet dailyreimbursebillSet = getDailyreimbursebillSet();

            ArrayList<String> groupByTaskList = new ArrayList<>(Arrays.asList(groupByTask));
            groupByTaskList.add("expenseitemname");
            // As in the travel branch, the pre-extension columns are used for the reason join
            // before the daily bill is joined in.
            String[] groupByTaskNoBill = groupByTask;
            groupByTask = groupByTaskList.toArray(new String[groupByTaskList.size()]);

            //给taskUnpassSet dataset关联dailyreimbursebillSet信息
            taskUnpassSet = taskUnpassSet.join(dailyreimbursebillSet.copy(), JoinType.INNER)
                    .on("billid", "dailyreimbursebillid").select(groupByTask).finish();
            taskTotalSet = taskTotalSet.join(dailyreimbursebillSet.copy(), JoinType.INNER)
                    .on("billid", "dailyreimbursebillid").select(groupByTask).finish();
            //重新获取原因
            unpassReasonSet = taskUnpassCopySet.join(unpassReasonSet, JoinType.INNER)
                    .on("sourcetaskid", "taskid")
                    .select(groupByTaskNoBill, groupByReason)
                    .finish()
                    .join(dailyreimbursebillSet, JoinType.INNER).on("billid", "dailyreimbursebillid")
                    .select(groupList.toArray(new String[groupList.size()]))
                    .finish().groupBy(groupList.toArray(new String[groupList.size()])).count("unpasscount").finish();
        }else{//不是以上两种单据，即查询其他的原始查询

            // Without a bind bill, the reason rows are grouped by groupByUnpassReason, which has
            // no billid. This gives one count per dimension combination and reason.
            unpassReasonSet = taskUnpassCopySet.join(unpassReasonSet, JoinType.INNER)
                    .on("sourcetaskid", "taskid")
                    .select(groupByTask, groupByReason)
                    .finish().groupBy(groupByUnpassReason).count("unpasscount").finish();
        }

        //分组时不用billid
        String[] groupByTaskNoBill = Arrays.copyOfRange(groupByTask, 1, groupByTask.length);
        // Counts not-passed tasks per group. Grouping after the bill join means a task appears
        // once for each matching bill row.
        taskUnpassSet = taskUnpassSet.groupBy(groupByTaskNoBill).count("taskunpasscount").finish();
        taskTotalSet = taskTotalSet.groupBy(groupByTaskNoBill).count("tasktotalcount").finish();

        // The join keys are exactly the id columns of the selected dimensions, matching the
        // grouping columns on both sides. Rows from a reason group with no task group behind it
        // drop out of the inner join.
        joinDataSet = unpassReasonSet.join(taskUnpassSet, JoinType.INNER);
        //连接条件
        if(istasktypedim) {
            joinDataSet.on("tasktypeid", "tasktypeid");
        }
        if(isbilltypedim) {
            joinDataSet.on("billtypeid", "billtypeid");
        }
        if(isorgdim) {
            joinDataSet.on("orgid", "orgid");
        }
        if(ishandlepersondim) {
            joinDataSet.on("personid", "personid");
        }

        // The bill column was added to both sides' groupings, so it also has to be a join key.
        // Without it, counts would cross trip types or expense items.
        if (bindbillNumber.equals("er_tripreimbursebill")){
            joinDataSet.on("triptypename", "triptypename");
        }else if (bindbillNumber.equals("er_dailyreimbursebill")){
            joinDataSet.on("expenseitemname", "expenseitemname");
        }

        // Appending unpasscount makes the left-side select carry the reason groups with their
        // counts, and the right side adds only taskunpasscount.
        groupList.add("unpasscount");
        unionSet = joinDataSet.select(groupList.toArray(new String[groupList.size()]), new String[] { "taskunpasscount" }).finish();

        // A second join on the same keys attaches each group's total audited-task count.
        joinDataSet = unionSet.join(taskTotalSet, JoinType.INNER);
        //连接条件
        if(istasktypedim) {
            joinDataSet.on("tasktypeid", "tasktypeid");
        }
        if(isbilltypedim) {
            joinDataSet.on("billtypeid", "billtypeid");
        }
        if(isorgdim) {
            joinDataSet.on("orgid", "orgid");
        }
        if(ishandlepersondim) {
            joinDataSet.on("personid", "personid");
        }

        if (bindbillNumber.equals("er_tripreimbursebill")){
            joinDataSet.on("triptypename", "triptypename");
        }else if (bindbillNumber.equals("er_dailyreimbursebill")){
            joinDataSet.on("expenseitemname", "expenseitemname");
        }

        // taskunpasscount is now a column of unionSet, so it must be listed among the left-side
        // fields to survive this select.
        groupList.add("taskunpasscount");
        unionSet = joinDataSet.select(groupList.toArray(new String[groupList.size()]), new String[] { "tasktotalcount" }).finish();

        //排序
        List<String> orderByList = new ArrayList<>();
        if (istasktypedim) {
            orderByList.add("tasktypename");
        }
        if (isbilltypedim) {
            orderByList.add("billtypename");
        }
        if (isorgdim) {
            orderByList.add("orgname");
        }
        if (ishandlepersondim) {
            orderByList.add("personname");
        }
        if (bindbillNumber.equals("er_tripreimbursebill")){
            orderByList.add("triptypename");
        }else if (bindbillNumber.equals("er_dailyreimbursebill")){
            orderByList.add("expenseitemname");
        }
        String[] orderBy = orderByList.toArray(new String[orderByList.size()]);
        return unionSet.orderBy(orderBy);
    }
    /**
     * Reads every daily reimbursement bill with no filter. TO_CHAR turns the id into text so it
     * can be matched against billid in the joins.
     */
    private DataSet getDailyreimbursebillSet() {
        String fields = "TO_CHAR(id) as dailyreimbursebillid,expenseentryentity.expenseitem.name as expenseitemname";
        ORM orm = ORM.create();
        DataSet ds = orm.queryDataSet("er_dailyreimbursebill"
                , "er_dailyreimbursebill"
                , fields
                , null);
        return ds;
    }

    /**
     * Reads every travel reimbursement bill with no filter, giving a text id for the billid join
     * and the trip type name.
     */
    private DataSet getTripreimbursebillSet() {
        String fields = "TO_CHAR(id) as tripreimbursebillid,triptype.name as triptypename";
        ORM orm = ORM.create();
        DataSet ds = orm.queryDataSet("er_tripreimbursebill"
                , "er_tripreimbursebill"
                , fields
                , null);
        return ds;
    }

    /**
     * The total set uses the state filter that takes both passed and not-passed tasks, so it is
     * the denominator for the not-passed count.
     */
    private DataSet getTaskTotalSet(ReportQueryParam param, Object object) {
        String fields = getFields(param, "taskTotalFlag");
        QFilter[] filters = getFilters(param, "taskTotalFlag");
        ORM orm = ORM.create();
        DataSet ds = orm.queryDataSet("t_tk_taskhistory1"
                , "task_taskhistory"
                , fields
                , filters);
        return ds;
    }

    /**
     * Reads the same history entity, but its state filter keeps only tasks that did not pass
     * audit.
     */
    private DataSet getTaskUnpassSet(ReportQueryParam param, Object object) {
        ORM orm = ORM.create();
        String fields = getFields(param, "taskUnpassFlag");
        QFilter[] filters = getFilters(param, "taskUnpassFlag");
        DataSet ds = orm.queryDataSet("t_tk_taskhistory"
                , "task_taskhistory"
                , fields
                , filters);
        return ds;
    }

    /**
     * Reads reason rows from the withdrawal-unpass entity. They are filtered only by the optional
     * reason-name item in getWithdrawalFilters.
     */
    private DataSet getUnpassReasonSet(ReportQueryParam param, Object object) {
        ORM orm = ORM.create();
        String unpassFields = getFields(param, "unpassFlag");
        QFilter[] filters = getWithdrawalFilters(param);
        DataSet unpassSet = orm.queryDataSet("t_tk_withdrawal_unpass"
                , "task_withdrawal_unpass"
                , unpassFields
                , filters);
        return unpassSet;
    }

    /**
     * The aliases produced here (tasktypeid, orgid, personid, description and so on) are the names
     * that getGroupBy, the joins and the ordering refer to, so they must stay in step.
     */
    private String getFields(ReportQueryParam param, String flag) {
        List<String> fieldList = new ArrayList<>();
        if ("taskTotalFlag".equals(flag) || "taskUnpassFlag".equals(flag)) {
            fieldList.add("sourcetaskid");
            fieldList.add("billid");
            if (istasktypedim) {
                fieldList.add("tasktypeid.name as tasktypename");
                fieldList.add("tasktypeid.id as tasktypeid");
            }
            if (isbilltypedim) {
                fieldList.add("billtype.name as billtypename");
                fieldList.add("billtype.id as billtypeid");
            }
            if (isorgdim) {
                fieldList.add("orgid.name as orgname");
                fieldList.add("orgid.id as orgid");
            }
            if (ishandlepersondim) {
                fieldList.add("personid.name as personname");
                fieldList.add("personid.number as personnumber");
                fieldList.add("personid.id as personid");
                fieldList.add("personid.picturefield as personpic");
            }
        } else if ("unpassFlag".equals(flag)) {
            fieldList.add("taskid");
            fieldList.add("withdrawal.id as withdrawalid");
            fieldList.add("withdrawal.name as description");
        }
        // List.toString wraps the entries in brackets and separates them with ", ". Stripping the
        // first and last characters turns "[taskid, withdrawal.id as withdrawalid]" into "taskid,
        // withdrawal.id as withdrawalid", and an unmatched flag gives "[]", which becomes "".
        String fieldListStr = fieldList.toString();
        // 返回字符串的子字符串 获得字段
        return fieldListStr.substring(1, fieldListStr.length() - 1);
    }

    private String[] getGroupBy(ReportQueryParam param, String flag) {
        List<String> groupList = new ArrayList<String>(10);
        if ("reasonOnlyFlag".equals(flag)) {
            groupList.add("description");
            groupList.add("withdrawalid");
        } else if ("unpassReasonFlag".equals(flag)) {
            if (istasktypedim) {
                groupList.add("tasktypename");
                groupList.add("tasktypeid");
            }
            if (isbilltypedim) {
                groupList.add("billtypename");
                groupList.add("billtypeid");
            }
            if (isorgdim) {
                groupList.add("orgname");
                groupList.add("orgid");
            }
            if (ishandlepersondim) {
                groupList.add("personname");
                groupList.add("personid");
                groupList.add("personnumber");
                groupList.add("personpic");
            }
            groupList.add("description");
            groupList.add("withdrawalid");
        } else {
            // This branch serves taskUnpassFlag. billid must stay first, because query removes
            // index 0 to get the grouping without the bill.
            groupList.add("billid");
            if (istasktypedim) {
                groupList.add("tasktypename");
                groupList.add("tasktypeid");
            }
            if (isbilltypedim) {
                groupList.add("billtypename");
                groupList.add("billtypeid");
            }
            if (isorgdim) {
                groupList.add("orgname");
                groupList.add("orgid");
            }
            if (ishandlepersondim) {
                groupList.add("personname");
                groupList.add("personnumber");
                groupList.add("personid");
                groupList.add("personpic");
            }

        }
        return groupList.toArray(new String[groupList.size()]);
    }

    private QFilter[] getFilters(ReportQueryParam param, String flag) {
        List<QFilter> qfList = new ArrayList<>();
        QFilter qFilter = null;
        // 非质检任务
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        QFilter notAutoProcess = new QFilter("autoprocess", "=", "0");
        FilterInfo filter = param.getFilter();
        List<FilterItemInfo> filterItems = filter.getFilterItems();
        if ("taskTotalFlag".equals(flag) || "taskUnpassFlag".equals(flag)) {
            qfList.add(notQuaCheckTask);
            qfList.add(notAutoProcess);
            // Maps each report filter property to the history field it constrains. For example,
            // sharecenter.id becomes sscid.id. Both taskbill.id and billtypename filter on
            // billtype.id, and unknown properties are ignored.
            for (FilterItemInfo itemInfo : filterItems) {
                String propName = itemInfo.getPropName();
                if ("completetime".equals(propName)) {
                    qFilter = new QFilter("completetime", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                } else if ("sharecenter.id".equals(propName)) {
                    qFilter = new QFilter("sscid.id", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                } else if ("tasktype.id".equals(propName)) {
                    qFilter = new QFilter("tasktypeid.id", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                } else if ("taskbill.id".equals(propName)) {
                    qFilter = new QFilter("billtype.id", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                } else if ("handleperson".equals(propName)) {
                    qFilter = new QFilter("personid.id", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                } else if ("org".equals(propName)) {
                    qFilter = new QFilter("orgid.id", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                } else if ("billtypename".equals(propName)) {
                    qFilter = new QFilter("billtype.id", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                }
            }
            // A group with 3 not-passed and 7 passed tasks gets taskunpasscount 3 from the
            // not-passed query and tasktotalcount 10 from the total query.
            List<String> stateList = new ArrayList<>();
            stateList.add(TaskStateEnum.AUDIT_NOTPASSED.getValue());
            if ("taskTotalFlag".equals(flag)) {
                stateList.add(TaskStateEnum.AUDIT_PASSED.getValue());
            }
            qFilter = new QFilter("state", "in", stateList);
            qfList.add(qFilter);
        } else if ("unpassReasonFlag".equals(flag)) {
            FilterItemInfo filterItem = filter.getFilterItem("unpassreasonfilter");
            qFilter = new QFilter("description", filterItem.getCompareType(), filterItem.getValue());
            qfList.add(qFilter);
        }
        return qfList.toArray(new QFilter[qfList.size()]);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // TaskRptHelper adds the dimension columns according to the current query parameters.
        List<AbstractReportColumn> columnList = super.getColumns(columns);
        TaskRptHelper.createDimensionColumns(columnList, this.getQueryParam(), columns);
        return columnList;
    }

    private QFilter[] getWithdrawalFilters(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();
        List<FilterItemInfo> filterItems = filter.getFilterItems();
        List<QFilter> qfList = new ArrayList<>();
        QFilter qFilter = null;
        // Only the "unpassreasonfilter.name" item is mapped, to withdrawal.name. Without it the
        // array is empty and every reason row is read.
        for (FilterItemInfo itemInfo : filterItems) {
            String propName = itemInfo.getPropName();
            if ("unpassreasonfilter.name".equals(propName)) {
                qFilter = new QFilter("withdrawal.name", itemInfo.getCompareType(), itemInfo.getValue());
                qfList.add(qFilter);
            }
        }
        return qfList.toArray(new QFilter[qfList.size()]);
    }

}
