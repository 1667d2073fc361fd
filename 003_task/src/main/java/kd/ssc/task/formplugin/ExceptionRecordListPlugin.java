/*
 * Handles the list of exception records: toolbar operations, the bill-number hyperlink and filter
 * defaults. afterDoOperation reads the selected rows of "billlistap" once and dispatches on the
 * operation key. Retry ("retryagain") and mark-as-passed ("markpass") accept several rows, but
 * they first query every selected record's compensatestatus and refuse the whole batch if any is
 * SUCCESS or STOP. The stack ("viewstack") and history ("viewhistory") views need exactly one row.
 * Each handler re-queries task_exceptionrecord by primary key rather than trusting the list's row
 * data, so a record deleted since the list loaded produces a tip where the code checks for null.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.constant.EntityField;
import kd.ssc.exception.enums.CompensateStatusEnum;
import kd.ssc.exception.enums.DealTypeEnum;
import kd.ssc.exception.enums.NotCompensateEnum;
import kd.ssc.exception.util.ExceptionHelperUtil;
import kd.ssc.task.util.RecordExceptionUtil;

/**
 * 异常记录列表插件
 */
public class ExceptionRecordListPlugin extends AbstractListPlugin {


    /**
     * Passing false to setNewFilter on the flat filter-container event turns off the newer filter
     * style for this list.
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // The selection is read once and shared by every branch; an operation key matching none of
        // the four branches does nothing beyond the base handling above.
        ListSelectedRowCollection selectedRows = this.<BillList>getControl("billlistap").getSelectedRows();

        if (StringUtils.equals(opKey, "retryagain")) {//重新执行
            // Passing true allows several rows. The failure count is derived rather than returned:
            // with 5 rows selected and batchCompensate reporting 3 successes, the tip shows 3
            // succeeded and 2 failed. updateView then refreshes the whole view so the new statuses
            // appear.
            if (isSelectRowsInvalid(selectedRows, true)) {
                return;
            } else {
                List<Long> selectRowPkId = getSelectRowsPkId(selectedRows);
                if (!validateDataForBatchProcessing(selectRowPkId)) {
                    return;
                }
                int compensateSucessNumer = batchCompensate(selectRowPkId);
                showSucessTip(compensateSucessNumer, selectedRows.size() - compensateSucessNumer);
                this.getView().updateView();
            }

        } else if (StringUtils.equals(opKey, "viewstack")) {//错误详情
            if (isSelectRowsInvalid(selectedRows, false)) {
                return;
            } else {
                // isSelectRowsInvalid(false) has guaranteed exactly one row. Only
                // failurereason_tag is loaded, and a blank value gives a tip instead of an empty
                // dialog. The dialog is opened with a null title.
                Object key = selectedRows.get(0).getPrimaryKeyValue();
                DynamicObject dyo = BusinessDataServiceHelper.loadSingle(key, "task_exceptionrecord", "failurereason_tag");
                String content = dyo.getString("failurereason_tag");
                if (StringUtils.isNotBlank(content)) {
                    RecordExceptionUtil.openShowDetailDialog(this.getView(), null, content);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("该选中行没有异常堆栈信息", "ExceptionRecordListPlugin_3", "ssc-task-formplugin", new Object[0]));
                }

            }


        } else if (StringUtils.equals(opKey, "viewhistory")) {//办理历史
            if (isSelectRowsInvalid(selectedRows, false)) {
                return;
            } else {
                // The primary key is cast to Long, so this branch relies on the list's primary key
                // being a Long.
                long selectid = ((Long) selectedRows.get(0).getPrimaryKeyValue()).longValue();
                showHisRecord(selectid);
            }

        } else if (StringUtils.equals(opKey, "markpass")) {//标记为通过
            if (isSelectRowsInvalid(selectedRows, true)) {
                return;
            } else {
                // Mark-as-passed uses the same status check as retry. Afterwards only the list
                // control is refreshed, not the whole view.
                List<Long> selectRowPkId = getSelectRowsPkId(selectedRows);
                if (!validateDataForBatchProcessing(selectRowPkId)) {
                    return;
                }
                markPass(selectRowPkId);
                this.getView().updateView("billlistap");
            }

        }
    }


    /**
     * 标记为通过
     * 将异常设置为补偿状态为标记通过，设置为不补偿，写入一个异常处理记录
     */
    private void markPass(List<Long> selectRowPkId) {
        //异常流水历史记录
        List<DynamicObject> hisNewDataList = new ArrayList<>(10);
        //异常数据修改
        String selectField = EntityField.buildSelectField(new String[]{"billid", "billno", "compensatestatus",
                "iscompensate", "failuretime", "exceptiontype"});
        // load returns full entity objects that can be saved back, limited to the fields in
        // selectField. Ids no longer in the table yield no object, so they get neither an update
        // nor a history entry.
        DynamicObject[] qryCollections = BusinessDataServiceHelper.load("task_exceptionrecord",
                selectField,
                new QFilter[]{new QFilter("id", "in", selectRowPkId)});
        // Each loaded record is set to MARKPASS and not-to-compensate. It also gets exactly one
        // task_exceptionhistory entry that copies its billid, billno, failuretime and
        // exceptiontype and records the current time as retrytime.
        for (DynamicObject dyo : qryCollections) {
            dyo.set("compensatestatus", CompensateStatusEnum.MARKPASS.getValue());
            dyo.set("iscompensate", NotCompensateEnum.N_COMPENSATE.getValue());

            DynamicObject hisNewData = BusinessDataServiceHelper.newDynamicObject("task_exceptionhistory");
            hisNewData.set("billid", dyo.getString("billid"));
            hisNewData.set("billno", dyo.getString("billno"));
            hisNewData.set("dealtype", DealTypeEnum.MarkPass.getValue());
            hisNewData.set("retrytime", new Date());
            hisNewData.set("compensatestatus", CompensateStatusEnum.MARKPASS.getValue());
            hisNewData.set("failuretime", dyo.getDate("failuretime"));
            hisNewData.set("exceptiontype", dyo.getString("exceptiontype"));
            hisNewDataList.add(hisNewData);
        }
        // The changed records are saved first, then all history entries in a single batch save.
        SaveServiceHelper.save(qryCollections);
        SaveServiceHelper.save(hisNewDataList.toArray(new DynamicObject[0]));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling stops the default hyperlink handling for every field. Only billno then does
        // something: it opens the source bill rather than the exception record.
        args.setCancel(true);

        String fielldName = args.getHyperLinkClickEvent().getFieldName();
        if (StringUtils.equals(fielldName, "billno")) {
            ListSelectedRow selectedRow = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
            long selectid = ((Long) selectedRow.getPrimaryKeyValue()).longValue();
            showBillForm(selectid);
        }
    }

    /**
     * 默认显示未补偿补偿状态
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterCol = args.getCommonFilterColumns();
        // Only the common filter column for compensatestatus gets a default, the string "0". All
        // other columns keep their own defaults.
        for (FilterColumn filter : commonFilterCol) {
            if (filter.getFieldName().equals("compensatestatus")) {
                filter.setDefaultValue("0");
            }
        }
    }

    /**
     * 批量补偿
     *
     * @param keyIds 列表选中的行ID
     */
    private int batchCompensate(List<Long> keyIds) {
        // The query uses the field list from getBatchSelectFields.
        // ExceptionHelperUtil.batchCompensate is called with false, and its return value is the
        // success count the caller uses to build the tip.
        DynamicObjectCollection qryCollections = QueryServiceHelper.query("task_exceptionrecord",
                getBatchSelectFields(),
                new QFilter[]{new QFilter("id", "in", keyIds)});
        return ExceptionHelperUtil.batchCompensate(qryCollections, false);
    }

    private List<Long> getSelectRowsPkId(ListSelectedRowCollection selectedRows) {
        // Ids are collected in selection order. Each primary key is cast to Long, matching the
        // Long ids that the in-filters query by.
        List<Long> keyIds = new ArrayList<>(20);
        for (ListSelectedRow row : selectedRows) {
            Long keyId = (Long) row.getPrimaryKeyValue();
            keyIds.add(keyId);
        }
        return keyIds;
    }

    /**
     * 选中的行是否存在异常
     *
     * @param canMultipleSelect 是否可以多选
     * @return true-------选错了data
     */
    private boolean isSelectRowsInvalid(ListSelectedRowCollection selectedRows, boolean canMultipleSelect) {
        // Returning true tells the caller to abort. An empty selection always aborts. More than
        // one row aborts only when canMultipleSelect is false, so 3 rows abort for viewstack but
        // pass for retryagain. One row never aborts.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ExceptionRecordListPlugin_0", "ssc-task-formplugin", new Object[0]));
            return true;
        } else if (selectedRows.size() > 1 && !canMultipleSelect) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据", "ExceptionRecordListPlugin_1", "ssc-task-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 验证补偿中的数据是否可以重新执行
     *
     * @return true 可以执行
     */
    private boolean validateDataForBatchProcessing(List<Long> pkids) {
        // Because the status set is distinct, a single SUCCESS or STOP row rejects the whole
        // batch: with 4 rows selected and one in STOP, none are processed.
        Set<String> dataStatusSet = getOnePropSet(pkids, "compensatestatus");
        if (dataStatusSet.contains(CompensateStatusEnum.SUCCESS.getValue()) ||
                dataStatusSet.contains(CompensateStatusEnum.STOP.getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("选中行存在状态为'成功'或者'停止'的异常记录，这些记录无法重复执行", "ExceptionRecordListPlugin_7", "ssc-task-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取异常实体单个属性值
     */
    private Set<String> getOnePropSet(List<Long> pkids, String propName) {
        // The set drops duplicates and blank values, so 10 records that all share one status yield
        // a single element, and records with an empty status add nothing.
        Set<String> propValue = new HashSet<>(10);
        DynamicObjectCollection qryObj = QueryServiceHelper.query("task_exceptionrecord",
                propName,
                new QFilter[]{new QFilter("id", "in", pkids)});
        for (DynamicObject dyo : qryObj) {
            String value = dyo.getString(propName);
            if (StringUtils.isNotBlank(value)) {
                propValue.add(dyo.getString(propName));
            }
        }

        return propValue;
    }

    private void showSucessTip(int successCount, int failureCount) {
        // The localized template uses positional placeholders %1$s and %2$s, filled with the
        // success count and then the failure count.
        this.getView().showSuccessNotification(
                String.format(ResManager.loadKDString("重新执行成功%1$s条，失败%2$s条。", "ExceptionRecordListPlugin_4", "ssc-task-formplugin", new Object[0])
                        , successCount, failureCount));
    }

    /**
     * 显示流水历史记录
     */
    private void showHisRecord(Long selectDataId) {
        // The record is re-read by id, and a null result means it was deleted after the list was
        // shown.
        DynamicObject selectBillData = getSelectBillData(selectDataId);
        if (selectBillData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("您选择的数据已被删除", "ExceptionRecordListPlugin_2", "ssc-task-formplugin", new Object[0]));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        Map<String, Object> params = new HashMap<>(1);
        // The history list receives the record's billid and exceptiontype as custom parameters. It
        // opens in a new main tab under the "_submaintab_" target.
        params.put("billid", selectBillData.get("billid"));
        params.put("exceptiontype", selectBillData.getString("exceptiontype"));
        parameter.setCustomParams(params);
        parameter.setBillFormId("task_exceptionhistory");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        this.getView().showForm(parameter);
    }

    /**
     * 显示异常单据信息
     */
    private void showBillForm(Long selectDataId) {
        DynamicObject selectBillData = getSelectBillData(selectDataId);
        if (selectBillData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("您选择的数据已被删除", "ExceptionRecordListPlugin_2", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // The record's billtype is used as the form id and billid as the primary key of the bill
        // to open. A blank billtype opens nothing and shows no message.
        String formId = selectBillData.getString("billtype");
        if (StringUtils.isNotBlank(formId)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(formId);
            parameter.setPkId(selectBillData.getString("billid"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            this.getView().showForm(parameter);
        }
    }

    private DynamicObject getSelectBillData(long selectDataId) {
        String selectField = EntityField.buildSelectField(new String[]{"billid", "billtype", "exceptiontype"});
        // queryOne returns null when no row has this id, and both callers check for that before
        // using the result.
        return QueryServiceHelper.queryOne("task_exceptionrecord",
                selectField,
                new QFilter[]{new QFilter("id", "=", selectDataId)});
    }


    /**
     * 构造批量补偿需要查询的字段
     */
    private String getBatchSelectFields() {
        // "*" selects every field of task_exceptionrecord, so batch compensation receives complete
        // rows.
        return "*";
    }
}
