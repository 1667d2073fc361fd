/*
 * Backs a dialog that links withdrawal ids passed by the caller to bill type and task type pairs
 * of one shared-service center. On creation the entry grid is filled with task_taskbill rows whose
 * effective is "1", and toggling includeonway appends or removes rows whose effective is "2".
 * Pressing OK crosses each selected grid row with every id in the busUnpassReaList parameter,
 * saves a new task_withdrawal_re record for each combination not already stored, and returns
 * "assignok" to the parent. The center id is read from the sscid parameter and cached in the page
 * cache by getTaskTypeData, which saveData reads later. A successful OK and the cancel button each
 * write an application log entry.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 撤回单预置动态表单
 */
public class WithdrawalDealDynamicPlugin extends AbstractListPlugin implements ClickListener {

    private static final Log log = LogFactory.getLog(WithdrawalDealDynamicPlugin.class);
    /**
     * Show parameter captured in initialize; later reads of sscid and busUnpassReaList go through
     * it.
     */
    private FormShowParameter paramter;

    @Override
    public void initialize() {
        super.initialize();
        this.paramter = getView().getFormShowParameter();

        Button btn = (Button) getView().getControl("btncancel");
        // The plugin registers itself as listener, so clicks on both buttons arrive in click.
        btn.addClickListener(this);

        btn = (Button)getView().getControl("btnok");
        btn.addClickListener(this);
    }

    /**
     * 新建时，将分录有效状态设置为生效的任务类型数据，带入到表单中
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();

        // Only rows with effective "1" are loaded here; on-way rows are added later through the
        // includeonway toggle.
        DynamicObjectCollection effectiveBizBills = getTaskTypeData("1");

        // A null result means no center id was available, and the grid is then left empty.
        if  (effectiveBizBills != null) {
            int pos = 0;
            // All rows are created up front in one batch and pos walks them in query order; with
            // two query rows, values go to rows 0 and 1.
            model.batchCreateNewEntryRow("entryentity", effectiveBizBills.size());
            for (DynamicObject obj : effectiveBizBills) {
                model.setValue("billtypeid", obj.get("billtypeid"),pos);
                model.setValue("billtypename", obj.get("billtypename"),pos);
                model.setValue("effective", obj.get("effective"),pos);

                model.setValue("tasktypeid", obj.get("tasktypeid"),pos);
                model.setValue("tasktype", obj.get("tasktype"),pos);

                pos++;
            }

            getView().updateView("entryentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();

        String propName = e.getProperty().getName();

        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change is read, and for includeonway its new value is cast to Boolean.
        Object propValue = valueSet[0].getNewValue();

        if ("includeonway".equals(propName)) { //包含在途状态
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            if ((Boolean) propValue) {
                DynamicObjectCollection onWayBizBills = getTaskTypeData("2");
                if (onWayBizBills == null) {
                    return;
                }

                for (DynamicObject obj : onWayBizBills) {
                    // On-way rows are appended after the effective rows already in the grid.
                    DynamicObject addNew = entryEntity.addNew();
                    addNew.set("billtypeid", obj.get("billtypeid"));
                    addNew.set("billtypename", obj.get("billtypename"));
                    addNew.set("effective", obj.get("effective"));

                    addNew.set("tasktypeid", obj.get("tasktypeid"));
                    addNew.set("tasktype", obj.get("tasktype"));
                }

            } else {
                // Unchecking removes every row whose effective is "2", whether or not it was
                // selected.
                entryEntity.removeIf(en -> "2".equals(en.getString("effective")));
            }

            // The edited collection is set back on the data entity and the grid is refreshed so
            // the added or removed rows show.
            model.getDataEntity(true).set("entryentity", entryEntity);
            getView().updateView("entryentity");
        }
    }

    /**
     * 获取调用此动态表单时传入的组织ID
     */
    private String getSscIdFromParam(){
        // Returns null when the caller passed no sscid.
        return (String) this.paramter.getCustomParams().get("sscid");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(c.getKey())) { // 分配按钮点击事件
            // On a false result the dialog stays open and nothing is logged; the tip has already
            // been shown.
            boolean deal = dealBusUnpassReaList();
            if (deal) {
                getView().returnDataToParent("assignok");
                getView().close();
                // The log is written after close, and deal is always true at this point.
                writeLog(deal, ResManager.loadKDString("分配", "WithdrawalDealDynamicPlugin_1", "ssc-task-formplugin"));
            }
        } else if ("btncancel".equalsIgnoreCase(c.getKey())) {
            getView().close();
            writeLog(true, ResManager.loadKDString("取消", "WithdrawalDealDynamicPlugin_2", "ssc-task-formplugin"));
        }
    }

    private void writeLog(boolean isSuccess, String operateName) {
        // The user id from the request context is parsed as a long, so a non-numeric id throws
        // here.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        Long mainOrgId = UserServiceHelper.getUserMainOrgId(userId);

        ILogService logService = ServiceFactory.getService(ILogService.class);
        String msg = "";
        if (isSuccess) {
            msg = String.format(ResManager.loadKDString("%s成功", "WithdrawalDealDynamicPlugin_3", "ssc-task-formplugin"),operateName);
        } else {
            msg = String.format(ResManager.loadKDString("%s失败", "WithdrawalDealDynamicPlugin_4", "ssc-task-formplugin"),operateName);
        }

        // Entries are filed under the task_withdrawal_deal entity with the user's main org.
        AppLogInfo logInfo = buildLogInfo(msg, mainOrgId, "task_withdrawal_deal", operateName);
        logService.addLog(logInfo);
    }

    /**
     * Fills an AppLogInfo with the current user, the form's app id, client type and IP from the
     * request context, and the current system time from TimeService.
     */
    protected AppLogInfo buildLogInfo(String msg, Long orgId, String entityId, String operateName) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(this.getView().getFormShowParameter().getAppId());
        logInfo.setBizObjID(entityId);
        logInfo.setOrgID(orgId);
        TimeService timeService = new TimeService();
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(operateName);
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * 保存数据
     */
    private boolean dealBusUnpassReaList() {
        List<Map<String, Object>> list = getCurrentSelector();
        // An empty selection shows a tip and stops before any save.
        if (list == null || list.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "WithdrawalDealDynamicPlugin_5", "ssc-task-formplugin"));
            return false;
        }
        // The caller must pass busUnpassReaList as a list of Long withdrawal ids.
        List<Long> ids = (List<Long>) this.paramter.getCustomParam("busUnpassReaList");
        return saveData(list, ids);
    }

    /**
     * 检查合法性并保存数据
     */
    private boolean saveData(List<Map<String, Object>> list, List<Long> ids) {
        // The center id comes from the page cache entry that getTaskTypeData filled when the grid
        // was loaded.
        String sscid = this.getPageCache().get("sscid");
        List<DynamicObject> saveDataList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> m = list.get(i);

            // Records form a cross product: two selected rows and three ids give up to six
            // records, minus combinations already stored.
            for (int j = 0; j < ids.size(); j++){
                Long withdrawalid = ids.get(j);
                // Each candidate costs one exists query against saved data.
                if (!checkIsExist(m, withdrawalid, sscid)) {
                    DynamicObject taskWithdrawalDeal = new DynamicObject(EntityMetadataCache.getDataEntityType("task_withdrawal_re"));
                    taskWithdrawalDeal.set("billtypeid", Long.valueOf((String) m.get("billtypeid")));
                    taskWithdrawalDeal.set("tasktypeid", Long.valueOf((String) m.get("tasktypeid")));

                    taskWithdrawalDeal.set("useorg", Long.valueOf(sscid));
                    taskWithdrawalDeal.set("createorg", Long.valueOf(sscid));
                    taskWithdrawalDeal.set("withdrawalid", withdrawalid);
                    taskWithdrawalDeal.set("status", "A");
                    taskWithdrawalDeal.set("enable", "1");
                    taskWithdrawalDeal.set("createtime", new Date());
                    // Number and name both reuse the withdrawal id as text.
                    taskWithdrawalDeal.set("number", withdrawalid + "");
                    taskWithdrawalDeal.set("name", withdrawalid + "");
                    saveDataList.add(taskWithdrawalDeal);
                }
            }
        }
        // All new records are saved in one call, and the method returns true even when none were
        // new.
        SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[]{}));
        return true;
    }

    /**
     * 检查撤回单关系是否已存在
     * @param m 单据类型和任务类型
     */
    private boolean checkIsExist(Map<String, Object> m, Long withdrawalid, String sscid) {
        List<QFilter> filterList = new ArrayList<>();
        // Ids are read through toString, matching the String values that getCurrentSelector
        // stores.
        filterList.add(new QFilter("billtypeid", "=", Long.valueOf(m.get("billtypeid").toString())));
        filterList.add(new QFilter("tasktypeid", "=", Long.valueOf(m.get("tasktypeid").toString())));
        filterList.add(new QFilter("withdrawalid", "=", withdrawalid));
        filterList.add(new QFilter("useorg", "=", Long.valueOf(sscid)));

        // A match needs all four fields, so the same pair under another org counts as new.
        boolean isExists = QueryServiceHelper.exists("task_withdrawal_re", filterList.toArray(new QFilter[]{}));
        return isExists;
    }


    /**
     * 获取分录选中行的任务类型和单据类型
     */
    private List<Map<String, Object>> getCurrentSelector() {
        List<Map<String, Object>> returnData = new ArrayList<>(16);
        AbstractGrid grid = getControl("entryentity");
        // Selected row indexes are used directly as positions in the entry collection.
        int[] selectedRows = grid.getEntryState().getSelectedRows();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        for (int rows : selectedRows) {
            Map<String, Object> ret = new HashMap<>(2);
            DynamicObject dyo = (DynamicObject) entryentity.get(rows);
            ret.put("tasktypeid", dyo.getString("tasktypeid"));
            ret.put("billtypeid", dyo.getString("billtypeid"));
            returnData.add(ret);
        }
        return returnData;
    }


    /**
     * 根据组织ID和有效状态筛选出对应任务类型
     * @param effectiveStatus 有效状态(1:生效,2:在途)
     */
    private DynamicObjectCollection getTaskTypeData(String effectiveStatus) {
        // A null cache entry triggers one read of the show parameter, whose result is cached even
        // when blank; a blank value then means no center and null is returned.
        String sscId = getPageCache().get("sscid");
        if (sscId == null) {
            sscId = getSscIdFromParam();
            getPageCache().put("sscid", sscId);
        }

         if (StringUtils.isNotBlank(sscId)) {
            //id为单据类型，entryentity.tasktype.id为任务类型
            String selectFields = "id billtypeid,name billtypename,effective,entryentity.tasktype.id tasktypeid,entryentity.tasktype.name tasktype";

            // Both filters apply together, selecting task_taskbill rows of the given effective
            // status under this center, with one output row per task type entry because the select
            // reads entryentity.tasktype fields.
            QFilter qFilterOnWay = new QFilter("effective","=", effectiveStatus);
            QFilter qFilterSsc = new QFilter("ssccenter","=", Long.valueOf(sscId));

            return QueryServiceHelper.query("task_taskbill", selectFields, new QFilter[]{qFilterOnWay,qFilterSsc});
        }
        return null;
    }
}
