/*
 * Edits one shared service center's retention-time records for pending tasks. Each grid row pairs
 * a credit level and a set of bill types with a wait time, a time unit and an enable flag. After
 * binding, the center's stored task_creditappwaittime records are loaded into the entry grid. The
 * donothing_save operation validates the grid and then replaces all of the center's records in one
 * transaction. The enable and disable operations change the flag on the selected rows. Bill type
 * F7 lists are filtered to this center, and bill type quick-add opens modally with the center id;
 * the inherited sscid drives every query.
 */
package kd.ssc.task.formplugin.credit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.business.helper.CreditServiceHelper;

/**
 * description: 待处理单据保留时间界面插件
 */
public class CreditAppWaittimeFormPlugin extends CreditAbstractFormPlugin
        implements BeforeF7SelectListener, BeforeQuickAddNewListener {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Credit level also gets the F7 listener, but beforeF7Select adds filters only for
        // billtype, so the credit level list opens with no extra filter from this class.
        BasedataEdit creditLevel = this.getControl("creditlevel");
        creditLevel.addBeforeF7SelectListener(this);
        BasedataEdit billType = this.getControl("billtype");
        billType.addBeforeF7SelectListener(this);
        billType.addBeforeQuickAddNewListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form is tied to the current center through the inherited sscid before any rows are
        // loaded.
        this.getModel().setValue("useorg", sscid);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initFormData();
        // The setValue calls in initFormData change the model, so the changed flag is reset
        // afterwards and the loaded rows do not count as unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        String key = baseData.getKey();
        List<QFilter> qFilters = new ArrayList<>();

        if ("billtype".equals(key)) {
            // Only bill types whose bound bill number is in this set can be picked, and they must
            // also belong to the current center and be enabled.
            Set<String> creditArgs = CreditServiceHelper.queryEnableFircmCreditArg();
            QFilter sscidFil = new QFilter("ssccenter", QCP.equals, Long.valueOf(sscid));
            QFilter enableFil = new QFilter("enable", QCP.equals, '1');
            QFilter numFil = new QFilter("bindbill.number", QCP.in, creditArgs);
            qFilters.add(sscidFil);
            qFilters.add(enableFil);
            qFilters.add(numFil);
        }

        // Any key other than billtype leaves qFilters empty, so the list filter parameter is not
        // replaced.
        if (qFilters.size() > 0) {
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            showParam.getListFilterParameter().setQFilters(qFilters);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();

        if ("donothing_save".equals(key)) {
            // Validation tips and the save result are shown on the parent view rather than on this
            // form, and saving runs only when every row passes.
            boolean checkResult = checkData(this.getView().getParentView());
            if (checkResult) {
                saveData(this.getView().getParentView());
            }
        } else if ("donothing_disable".equals(key)) {
            // The strings "0" and "1" are the values written to each row's enable field.
            updateStatus("0");
        } else if ("donothing_enable".equals(key)) {
            updateStatus("1");
        }
    }

    /**
     * 初始化页面数据
     */
    private void initFormData() {
        // 根据共享中心查询待处理任务保留时间单据数据
        QFilter sscFilter = new QFilter("createorg", QCP.equals, Long.valueOf(sscid));
        // The load order, credit level maxvalue and then waittime ascending, becomes the grid
        // order, because row i is filled from dynObjs[i].
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("task_creditappwaittime",
                "id,creditlevel,billtype,waittime,timeunit,enable", new QFilter[]{sscFilter},
                "creditlevel.maxvalue,waittime asc");
        if (dynObjs == null || dynObjs.length == 0) {
            return;
        }
        IDataModel model = this.getModel();
        // All rows are created first and then filled by index, so grid row i and record i stay
        // aligned.
        model.batchCreateNewEntryRow("entryentity", dynObjs.length);
        for (int i = 0; i < dynObjs.length; i++) {
            DynamicObject dynObj = dynObjs[i];
            model.setValue("id", dynObj.get("id"), i);
            model.setValue("creditlevel", dynObj.get("creditlevel"), i);
            // Bill type is a multi-select field, and each element holds the referenced id in
            // fbasedataid_id; these ids are collected so the row's value can be set from an id
            // array.
            DynamicObjectCollection billTypes = (DynamicObjectCollection) dynObj.get("billtype");
            List<Long> billTypeIds = new ArrayList<>(8);
            for (DynamicObject billType : billTypes) {
                billTypeIds.add(billType.getLong("fbasedataid_id"));
            }
            model.setValue("billtype", billTypeIds.toArray(), i);
            model.setValue("waittime", dynObj.get("waittime"), i);
            model.setValue("timeunit", dynObj.get("timeunit"), i);
            model.setValue("enable", dynObj.get("enable"), i);
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 待处理任务保留时间单据数据校验
     * 
     * @param parentView
     * @return
     */
    private boolean checkData(IFormView parentView) {
        DynamicObjectCollection dynObjs = getModel().getEntryEntity("entryentity");
        StringBuilder info = new StringBuilder();
        // Maps credit level id to a map whose keys are one-based row numbers and whose values are
        // bill type ids; a key such as "1,3" marks rows that share a bill type under that level.
        Map<Long, Map<String, Set<Long>>> rowDataMap = new HashMap<>(dynObjs.size());

        // 校验各分录行必填项及同一信用等级下业务单据是否重复
        for (int i = 0; i < dynObjs.size(); i++) {
            DynamicObject dynObj = dynObjs.get(i);
            DynamicObject creditLevel = dynObj.getDynamicObject("creditlevel");
            if (creditLevel == null) {
                String tempStr = String.format(
                        ResManager.loadKDString("第%s行信用等级不允许为空；", "CreditAppWaittimeFormPlugin_0",
                                "ssc-task-formplugin"),
                        i + 1);
                info.append(tempStr);
            }

            DynamicObjectCollection billTypes = dynObj.getDynamicObjectCollection("billtype");
            if (billTypes.size() == 0) {
                String tempStr = String.format(
                        ResManager.loadKDString("第%s行业务单据不允许为空；", "CreditAppWaittimeFormPlugin_1",
                                "ssc-task-formplugin"),
                        i + 1);
                info.append(tempStr);
            }

            // The duplicate check needs both a level and bill types, so rows already reported as
            // empty are left out of it.
            if (creditLevel != null && billTypes.size() > 0) {
                checkBillTypeRepeat(rowDataMap, dynObjs, creditLevel, billTypes, i);
            }

            // 待分配状态停留时间不允许为空或者0
            BigDecimal waitTime = dynObj.getBigDecimal("waittime");
            // compareTo ignores scale, so a value such as 0.00 is rejected just like 0.
            if (waitTime.compareTo(BigDecimal.ZERO) == 0) {
                String tempStr = String.format(
                        ResManager.loadKDString("第%s行待分配状态停留时间不允许为空；", "CreditAppWaittimeFormPlugin_2",
                                "ssc-task-formplugin"),
                        i + 1);
                info.append(tempStr);
            }
        }

        // Only merged keys contain a comma; with rows 1 and 3 sharing a bill type under one level,
        // this appends the duplicate message with [1,3].
        for (Entry<Long, Map<String, Set<Long>>> entry : rowDataMap.entrySet()) {
            Map<String, Set<Long>> map = entry.getValue();
            Set<String> keySet = map.keySet();
            for (String key : keySet) {
                // keySet中key中有逗号，表示这行有重复
                if (key.indexOf(',') > -1) {
                    String tempStr = String.format(
                            ResManager.loadKDString("第[%s]行业务单据不能重复设置；", "CreditAppWaittimeFormPlugin_3",
                                    "ssc-task-formplugin"),
                            key);
                    info.append(tempStr);
                }
            }
        }

        if (info.length() > 0) {
            // The last character is dropped; it is the trailing full-width semicolon of the final
            // message.
            parentView.showTipNotification(info.substring(0, info.length() - 1));
            return false;
        }
        return true;
    }

    /**
     * 校验业务单据是否重复
     * 
     * @param rowDataMap
     * @param dynObjs
     * @param creditLevel 信用等级
     * @param billTypes 业务单据
     * @param i 第几行
     */
    private void checkBillTypeRepeat(Map<Long, Map<String, Set<Long>>> rowDataMap,
            DynamicObjectCollection dynObjs, DynamicObject creditLevel,
            DynamicObjectCollection billTypes, int i) {
        // 同一等级，同一业务单据不允许重复
        Long levelId = creditLevel.getLong("id");
        // Trace: row 1 with level L and bill type A finds no map and stores {"1":{A}}. Row 3 with
        // L and A finds A under "1", removes that key and stores "1,3" with the union of both
        // sets. The remove and put inside the entry loop are followed at once by break, so
        // iteration never continues over the changed map. A row is merged into the first
        // overlapping group found only.
        Map<String, Set<Long>> billTypeMap = rowDataMap.get(levelId);
        Set<Long> billTypeIds = new HashSet<>();
        if (billTypeMap != null) {
            for (DynamicObject billType : billTypes) {
                billTypeIds.add(billType.getLong("fbasedataid_id"));
            }
            boolean isRepeat = false;
            for (Long id : billTypeIds) {
                for (Entry<String, Set<Long>> entry : billTypeMap.entrySet()) {
                    Set<Long> value = entry.getValue();
                    if (value.contains(id)) {
                        Set<Long> temp = new HashSet<>();
                        temp.addAll(billTypeIds);
                        temp.addAll(entry.getValue());
                        String key = entry.getKey();
                        billTypeMap.remove(key);
                        billTypeMap.put(key + ',' + (i + 1), temp);
                        isRepeat = true;
                        break;
                    }
                }
                if (isRepeat) {
                    break;
                }
            }
            if (!isRepeat) {
                billTypeMap.put(String.valueOf(i + 1), billTypeIds);
            }
        } else {
            billTypeMap = new HashMap<>(8);
            for (DynamicObject billType : billTypes) {
                billTypeIds.add(billType.getLong("fbasedataid_id"));
            }
            billTypeMap.put(String.valueOf(i + 1), billTypeIds);
        }
        // Needed on the branch that creates the map; on the other branch it puts the same map
        // object back.
        rowDataMap.put(levelId, billTypeMap);
    }

    /**
     * 保存
     * 
     * @param parentView
     */
    private void saveData(IFormView parentView) {
        DynamicObjectCollection dynObjs = getModel().getEntryEntity("entryentity");
        List<DynamicObject> appwaitTimes = new ArrayList<>(8);
        // The user id string is parsed to a Long for both creator and modifier, so a non-numeric
        // id would throw here.
        String userId = RequestContext.get().getUserId();
        for (DynamicObject dynObj : dynObjs) {
            DynamicObject appwaitTime = BusinessDataServiceHelper.newDynamicObject("task_creditappwaittime");
            // Every row, including those loaded from storage, gets the current time as both create
            // and modify time, because the old records are deleted and rebuilt.
            Date date = new Date();
            Long id = dynObj.getLong("id");
            // Rows loaded in initFormData keep their stored id on the rebuilt record; rows added
            // in the grid have id 0 and are left without one.
            if (id > 0) {
                appwaitTime.set("id", id);
            }

            appwaitTime.set("createtime", date);
            appwaitTime.set("modifytime", date);
            appwaitTime.set("creator_id", Long.valueOf(userId));
            appwaitTime.set("modifier_id", Long.valueOf(userId));
            appwaitTime.set("createorg_id", Long.valueOf(sscid));
            appwaitTime.set("status", "C");

            appwaitTime.set("enable", dynObj.get("enable"));
            appwaitTime.set("waittime", dynObj.get("waittime"));
            appwaitTime.set("timeunit", dynObj.get("timeunit"));

            DynamicObject creditLevel = dynObj.getDynamicObject("creditlevel");
            // A null level is only possible if validation was skipped, since checkData rejects it.
            if (creditLevel != null) {
                appwaitTime.set("creditlevel_id", Long.valueOf(creditLevel.getLong("id")));
            }

            DynamicObjectCollection billTypes = dynObj.getDynamicObjectCollection("billtype");
            if (billTypes.size() > 0) {
                // The bill type ids are copied into new elements of the new record's own
                // collection instead of reusing the grid's collection objects.
                DynamicObjectCollection newBillTypes = appwaitTime.getDynamicObjectCollection("billtype");
                for (DynamicObject billType : billTypes) {
                    DynamicObject newBillType = newBillTypes.addNew();
                    newBillType.set("fbasedataid_id", Long.valueOf(billType.getLong("fbasedataid_id")));
                }
                appwaitTime.set("billtype", newBillTypes);
            }
            appwaitTimes.add(appwaitTime);
        }

        QFilter sscFilter = new QFilter("createorg", QCP.equals, Long.valueOf(sscid));
        // Every record of this shared center is deleted before the grid rows are saved again. The
        // delete and the save run in one transaction, which is rolled back if the save fails.
        OperationResult opResult;
        TXHandle txHandle = TX.required();
        try {
            DeleteServiceHelper.delete("task_creditappwaittime", new QFilter[] {sscFilter});
            opResult = OperationServiceHelper.executeOperate("save", "task_creditappwaittime",
                    appwaitTimes.toArray(new DynamicObject[0]), null);
            // A failed save result does not throw, so the rollback is marked here; it also undoes
            // the delete, leaving the center's previous records in place.
            if (!opResult.isSuccess()) {
                txHandle.markRollback();
            }
        } catch (RuntimeException e) {
            txHandle.markRollback();
            // After marking the rollback, the exception is passed on unchanged.
            throw e;
        } finally {
            // Closing in finally ends the transaction on every path, committing it only when no
            // rollback was marked.
            txHandle.close();
        }
        // Runs after the transaction is closed and passes the save result, the list key and the
        // parent view to the parent class.
        super.afterSaveOperation(opResult, "task_creditappwaittime_l", parentView);
    }
    
    /**
     * 更新状态
     * @param opVal
     */
    private void updateStatus(String opVal) {
        // Calls the five-argument overload below with this form's view, model, entity and entry
        // names.
        boolean isSuccess = updateStatus(this.getView(), this.getModel(), "task_creditappwaittime", "entryentity", opVal);
        if (isSuccess) {
            // Runs only when at least one selected row actually changed state.
            super.afterUpdateStatus(opVal, "task_creditappwaittime_l", this.getView().getParentView());
        }
    }
    
    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent event) {
        BasedataEdit baseData = (BasedataEdit) event.getSource();
        String key = baseData.getKey();
        FormShowParameter showParameter = event.getShowParameter();
        if ("billtype".equals(key)) {
            // Quick-adding a bill type opens a modal form and passes the current center as useorg.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("useorg", sscid);
        }
    }
    
    /**
     * 更新状态，启用/禁用
     * 
     * @param view
     * @param model
     * @param entityName
     * @param entryName
     * @param opVal
     * @return
     */
    private boolean updateStatus(IFormView view, IDataModel model, String entityName, String entryName, String opVal) {
        boolean isSuccess = false;
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
        List<DynamicObject> newDynObjs = new ArrayList<>(8);
        EntryGrid entry = view.getControl(entryName);
        int[] selectRows = entry.getSelectRows();
        // With nothing selected, a tip is shown and false is returned without touching any row.
        if (selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CreditfilesListPlugin_1", "ssc-task-formplugin"));
            return isSuccess;
        }

        boolean flag = false;
        for (int i = 0, length = selectRows.length; i < length; i++) {
            DynamicObject entity = entryEntity.get(selectRows[i]);
            // Only rows whose flag differs from opVal change; enabling three selected rows where
            // one is already "1" changes two.
            if (!opVal.equals(entity.getString("enable"))) {
                model.setValue("enable", opVal, selectRows[i]);
                flag = true;

                DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(entityName);
                Long id = entity.getLong("id");
                entity.getString("enable");
                // Rows without a stored id change only in the grid; their flag is written when the
                // whole grid is next saved.
                if (id > 0L) {
                    newDynObj.set("id", id);
                    newDynObj.set("enable", opVal);
                    newDynObjs.add(newDynObj);
                }
            }
        }

        // The grid is refreshed and success is reported even when no changed row had an id to
        // persist.
        if (flag) {
            view.updateView(entryName);
            isSuccess = true;

            // 批量执行更新操作
            if (newDynObjs.size() > 0) {
                // The changed records carry only the id and enable values and are written in one
                // batch call.
                SaveServiceHelper.update(newDynObjs.toArray(new DynamicObject[0]));
            }
        } else {
            // When every selected row already had the requested flag, the tip names the current
            // state instead of updating.
            String info = "0".equals(opVal)
                    ? ResManager.loadKDString("数据已为禁用状态。", "CreditCommonRuleFormPlugin_12", "ssc-task-formplugin")
                    : ResManager.loadKDString("数据已为启用状态。", "CreditCommonRuleFormPlugin_13", "ssc-task-formplugin");
            view.showTipNotification(info);
        }
        return isSuccess;
    }
}
