/*
 * Handles the performance exception log list. After the recalculate or viewlog operation succeeds,
 * it reloads the selected rows from ssc_achieveexception by id. For recalculate it checks the rows
 * and asks for confirmation; for viewlog it opens ssc_achievelogdetail for a single row.
 * Confirming reaches confirmCallBack, which queries the selection again and, for each row, deletes
 * and rebuilds on-duty time or online workload data for that row's creation date. It then records
 * the outcome on the same exception row, with status "0" on success or "1" on failure, and
 * refreshes the list so the new statuses show.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.achieve.AchieveDateUtil;
import kd.ssc.task.formplugin.pojo.achieve.AchieveExpEnum;
import kd.ssc.task.formplugin.util.AchieveUtil;
import kd.ssc.task.formplugin.util.WorkLoadOnlineRecountUtil;

/**
 * 绩效异常日志
 * 
 */
public class AchieveExceptionListPlugin extends AbstractListPlugin{
    private static final Log log = LogFactory.getLog(AchieveExceptionListPlugin.class);
    /**
     * Resource project key passed to every ResManager.loadKDString call in this class.
     */
    private static final String systemType = "ssc-task-formplugin";

    /**
     * Marks the filter container event with setNewFilter(false) when the platform raises it.
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only toolbar item clicks are registered; the recalculate and viewlog work itself runs in
        // afterDoOperation after the platform operation has completed.
        this.addItemClickListeners(new String[]{"_toolbar_"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        OperationResult operationResult = evt.getOperationResult();
        String operateKey = evt.getOperateKey();
        IFormView view = this.getView();

        // Other operations, and failed operations, fall through untouched, so the checks below run
        // only after the platform reports success.
        if (("recalculate".equals(operateKey) || "viewlog".equals(operateKey)) && operationResult.isSuccess()) {
            DynamicObjectCollection query = null;
            // Rows are read from ssc_achieveexception by id, so the fields used below come from
            // the stored records. An empty selection or no matching rows ends the handler
            // silently.
            List<Long> selectedRowIds = AchieveUtil.getSelectedRowIds((IListView)view);
            if (selectedRowIds == null || selectedRowIds.isEmpty()) {
                return;
            } else {
                QFilter filter = new QFilter("id", "in", selectedRowIds);
                String selectFields = "id,sscid,achievebasedata,logdetail,logdetail_tag,recalculation,createdate,recalstatus";
                query = QueryServiceHelper.query("ssc_achieveexception", selectFields, new QFilter[] {filter});
                if(query == null || query.isEmpty())
                    return;
            }
            
            if("recalculate".equals(operateKey)){
                boolean flag = false;
                boolean status = false;
                // Rows are scanned in order and the scan stops at the first row that is too old or
                // has status "0". With mixed rows, only the first problem found is reported. "0"
                // is the status confirmCallBack writes after a successful recalculation, so only
                // rows marked "1" pass.
                for(DynamicObject obj : query){
                    if(validate(obj.getDate("createdate"))){
                        flag = true;
                        break;
                    }else if("0".equals(obj.getString("recalstatus"))) {
                        status = true;
                        break;
                    }
                }
                if(flag){
                    this.getView().showErrorNotification(ResManager.loadKDString("重算的时间超过四个月，请检查数据。", "AchieveExceptionListPlugin_4", systemType, new Object[0]));
                    return;
                }else if(status){
                    this.getView().showErrorNotification(ResManager.loadKDString("只能选择失败状态的数据重试，请检查数据。", "AchieveExceptionListPlugin_5", systemType, new Object[0]));
                    return;
                }else{
                    // The recalculation itself is deferred to confirmCallBack, matched by the
                    // callback id "recalculate".
                    ConfirmCallBackListener recalculate = new ConfirmCallBackListener("recalculate", this);
                    view.showConfirm(ResManager.loadKDString("确认覆盖之前生成的数据么？", "AchieveExceptionListPlugin_0", systemType, new Object[0]), (MessageBoxOptions)MessageBoxOptions.OKCancel, recalculate);
                }
            }else if("viewlog".equals(operateKey)){
                // The detail form shows one log, so several selected rows are rejected; with one
                // row, the fields of the first queried row are passed on.
                if (selectedRowIds.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一条日志查看。", "AchieveExceptionListPlugin_3", systemType, new Object[0]));
                    return;
                }
                // AchieveLogDetailPlugin.afterCreateNewData reads these four keys; count is
                // written into its recount field.
                Map<String, Object> param = new HashMap<>(4);
                param.put("sscid", ((DynamicObject)query.get(0)).getLong("sscid"));
                param.put("type", ((DynamicObject)query.get(0)).getString("achievebasedata"));
                param.put("logdetail", ((DynamicObject)query.get(0)).getString("logdetail"));
                param.put("count", ((DynamicObject)query.get(0)).getInt("recalculation"));
                CloseCallBack closeCallBack = new CloseCallBack(this, "ssc_achieveexception");
                this.showForm("ssc_achievelogdetail", closeCallBack, ShowType.Modal, param);
            }
        }
    }
    
    /**
     * Stores formId into params, which changes the caller's map. The same map builds the show
     * parameter and also becomes its custom parameters. The close callback is attached only when
     * one is given.
     */
    private void showForm(String formId, CloseCallBack closeCallBack, ShowType showType, Map params) {
        params.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter((Map)params);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParams((Map)params);
        if (null != closeCallBack) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        DynamicObjectCollection query = null;
        IFormView view = this.getView();
        
        if ("recalculate".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId()))
        {
            // Only the Yes result triggers work; any other result, or another callback id, leaves
            // the data untouched.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()))
            {
                // The selection and rows are looked up again here, and the age and status checks
                // made in afterDoOperation are not repeated.
                List<Long> selectedRowIds = AchieveUtil.getSelectedRowIds((IListView)view);
                if (selectedRowIds == null || selectedRowIds.isEmpty()) {
                    return;
                }
                try {
                    QFilter filter = new QFilter("id", "in", selectedRowIds);
                    String selectFields = "id,sscid,achievebasedata,logdetail,logdetail_tag,recalculation,createdate,recalstatus";
                    query = QueryServiceHelper.query("ssc_achieveexception", selectFields, new QFilter[] {filter});
                    if(query == null || query.isEmpty())
                        return;
                    
                    // Set when any row fails. One failure among many still ends in the error
                    // notification, while the other rows keep the results already saved for them.
                    boolean result = false;
                    for(DynamicObject obj : query){
                        long eid = obj.getLong("id");
                        Date createdate = obj.getDate("createdate");
                        String logDeatil = obj.getString("logdetail_tag");
                        // Each row is recalculated only for its own sscid and createdate.
                        List<Long> sscids = Collections.singletonList(obj.getLong("sscid"));
                        // On-duty time: the data for that date is deleted first, then rebuilt. An
                        // empty string from saveUserTime counts as success and keeps the row's
                        // logdetail_tag. Any other string is logged and stored as the new log text
                        // with status "1".
                        if(AchieveExpEnum.SSC_USERONDUTYTIME.getValue().equals(obj.getString("achievebasedata"))){
                            AchieveUtil.deleteDate(Collections.singletonList(createdate), sscids);
                            String info = AchieveUtil.saveUserTime(createdate, sscids);
                            if("".equals(info)){
                                AchieveUtil.saveAchieveException(sscids, AchieveExpEnum.SSC_USERONDUTYTIME.getValue(), createdate, 
                                        logDeatil, "0", eid);
                            }else{
                                log.error("执行在岗时长重算失败："+ info);
                                result = true;
                                AchieveUtil.saveAchieveException(sscids, AchieveExpEnum.SSC_USERONDUTYTIME.getValue(), createdate, 
                                        info, "1", eid);
                            }
                        }else if(AchieveExpEnum.SSC_WORKLOADONLINE.getValue().equals(obj.getString("achievebasedata"))){
                            // Online workload follows the same delete-then-rebuild order, but
                            // failure is detected by an exception, whose message becomes the
                            // stored log text. Rows whose achievebasedata matches neither type are
                            // skipped and do not set result.
                            try {
                                WorkLoadOnlineRecountUtil.deleteWorkLoadByDay(createdate, sscids);
                                WorkLoadOnlineRecountUtil.saveWorkLoadBybeforeDay(createdate, sscids);
                                AchieveUtil.saveAchieveException(sscids, AchieveExpEnum.SSC_WORKLOADONLINE.getValue(), createdate, 
                                        logDeatil, "0", eid);
                            } catch (Exception e) {
                                log.error("执行线上工作量重算失败："+ e);
                                result = true;
                                AchieveUtil.saveAchieveException(sscids, AchieveExpEnum.SSC_WORKLOADONLINE.getValue(), createdate, 
                                        e.getMessage(), "1", eid);
                            }
                        }
                    }
                    if(result){
                        this.getView().showErrorNotification(ResManager.loadKDString("执行失败。", "AchieveExceptionListPlugin_2", systemType, new Object[0]));
                    }else{
                        this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "AchieveExceptionListPlugin_1", systemType, new Object[0]));
                    }
                    
                } catch (Exception e) {
                    // An exception outside the workload catch aborts the remaining rows. This
                    // covers the query, the on-duty branch, or saving a workload failure; rows
                    // already processed keep their saved state.
                    log.error("重复执行失败:" + e);
                    this.getView().showErrorNotification(ResManager.loadKDString("执行失败。", "AchieveExceptionListPlugin_2", systemType, new Object[0]));
                }
                // Refreshes the list after every Yes-confirmed run that got past the empty checks,
                // including one that ended in the outer catch.
                view.updateView("billlistap");
            }
        }
    }
    
    /**
     * Returns true when AchieveDateUtil.between, measured from startDate to now, exceeds 125. For
     * example, 126 is rejected as too old, while exactly 125 still passes.
     */
    public boolean validate(Date startDate) {
        boolean result = false;
        long between = AchieveDateUtil.between(startDate, new Date());
        if(between > 125L){
            result = true;
        }
        return result;
    }
    
}
