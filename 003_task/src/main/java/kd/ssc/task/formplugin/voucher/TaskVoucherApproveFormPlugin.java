/*
 * Handles the voucher actions of a task approval page: preview, check, generate and delete the
 * voucher of the bill behind a task. afterBindData hides all four voucher buttons, then shows the
 * ones listed by the first voucher row that applies in the task type's child configuration, and
 * disables them according to task state and where the page was opened from. beforeItemClick checks
 * a permission item for each button against the shared center id. afterDoOperation sends each
 * operation key to its action; preview and generate may first open a template selector, and
 * closedCallBack resumes the same action with the chosen template id. Every step reads the bill
 * number and bill id from the custom params of the form show parameter.
 */
package kd.ssc.task.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.formplugin.util.VoucherUtil;

/**
 * Keeps no instance fields: per-page data travels through the custom params and through the return
 * map of the template selector.
 */
public class TaskVoucherApproveFormPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(TaskVoucherApproveFormPlugin.class);
    private static final String VIEWVOUCHERBTN = "viewvoucherbtn";
    private static final String CHECKVOUCHERBTN = "checkvoucherbtn";
    private static final String SAVEVOUCHERBTN = "savevoucherbtn";
    private static final String DELETEVOUCHERBTN = "deletevoucherbtn";

    // 我的任务权限
    private static Map<String, String> permissionMap = new HashMap<>(7);

    static {
        // Maps each toolbar button key to the permission item id that permission() checks on the
        // task_task entity; a button key not in this map gives a null permission id.
        permissionMap.put(VIEWVOUCHERBTN, "2IRART47A/E6");
        permissionMap.put(CHECKVOUCHERBTN, "2DOB9V58MPL=");
        permissionMap.put(SAVEVOUCHERBTN, "/LRTO/JV2TYZ");
        permissionMap.put(DELETEVOUCHERBTN, "/LSMQBAL/70Y");
    }

    /**
     * Only these four operation keys are handled in afterDoOperation; any other key returns before
     * the bill id is parsed or voucher ids are looked up.
     */
    private static final List<String> voucherOps = Arrays.asList("viewvoucherop", "checkvoucherop", "savevoucherop", "deletevoucherop");


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", VIEWVOUCHERBTN);
    }


    /**
     * 点击按钮前触发，主要是校验权限
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // A missing sscid becomes an empty string, so the permission switch is skipped.
        String sscId = Objects.toString(getView().getFormShowParameter().getCustomParam("sscid"), "");
        if (StringUtils.isNotEmpty(sscId)) {

            // Each case shows a notice and cancels the click when the check fails, so the matching
            // operation never runs; the message names the permission it needs.
            String key = evt.getItemKey();
            switch (key) {
                case VIEWVOUCHERBTN:
                    // sscid must parse as a long; a non-numeric value throws NumberFormatException
                    // out of this handler.
                    if (!permission(key, Long.parseLong(sscId))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“预览凭证”的权限。",
                                "TaskVoucherApproveFormPlugin_5", "ssc-task-formplugin", new Object[0]));
                        evt.setCancel(true);
                    }
                    break;
                case CHECKVOUCHERBTN:
                    // When the page was opened with from = admin, the check button is authorized
                    // against the task_administrate entity instead of the task_task permission in
                    // permissionMap.
                    String from = (String)getView().getFormShowParameter().getCustomParam("from");
                    if("admin".equals(from)){
                        if (!permission4TaskAdmin(Long.parseLong(sscId))) {
                            this.getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“查看凭证”的权限。",
                                    "TaskAdministrateListPlugin_95", "ssc-task-formplugin", new Object[0]));
                            evt.setCancel(true);
                        }
                    }else{
                        if (!permission(key, Long.parseLong(sscId))) {
                            this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看凭证”的权限。",
                                    "TaskVoucherApproveFormPlugin_6", "ssc-task-formplugin", new Object[0]));
                            evt.setCancel(true);
                        }
                    }
                    break;
                case SAVEVOUCHERBTN:
                    if (!permission(key, Long.parseLong(sscId))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“生成凭证”的权限。",
                                "TaskVoucherApproveFormPlugin_7", "ssc-task-formplugin", new Object[0]));
                        evt.setCancel(true);
                    }
                    break;
                case DELETEVOUCHERBTN:
                    if (!permission(key, Long.parseLong(sscId))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“删除凭证”的权限。",
                                "TaskVoucherApproveFormPlugin_8", "ssc-task-formplugin", new Object[0]));
                        evt.setCancel(true);
                    }
                    break;
                // Buttons other than the four voucher buttons pass through without a permission
                // check.
                default:
                    break;
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // allShow lists all four voucher buttons; each is disabled or hidden in bulk below, and
        // only configured ones are made visible again.
        List<String> allShow = Arrays.asList(VIEWVOUCHERBTN, CHECKVOUCHERBTN, SAVEVOUCHERBTN, DELETEVOUCHERBTN);
        // Voucher buttons stay enabled only while the task is in one of these three states.
        List<String> supportVoucherStates = Arrays.asList(TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.AUDIT_PASSED.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue());
        if (formShowParameter != null) {
            String state = (String) formShowParameter.getCustomParam("state");
            String from = (String) formShowParameter.getCustomParam("from");
            // A missing or other state disables all four buttons; from = admin in a supported
            // state disables every button except check, which matches the admin branch in
            // beforeItemClick.
            if(!supportVoucherStates.contains(state)){
                //如果不是以下状态，则全部凭证按钮全部置灰；
                view.setEnable(Boolean.FALSE, allShow.toArray(new String[0]));
            }else if ("admin".equals(from)){
                // "预览凭证", "生成凭证" , "删除凭证" 置灰
                view.setEnable(Boolean.FALSE, new String[]{VIEWVOUCHERBTN, SAVEVOUCHERBTN, DELETEVOUCHERBTN});
            }
            // billtypeid and tasktypeid are cast to Long, so the caller must pass them as Long
            // values, while billid is passed as a string and parsed later.
            Long billtypeid = (Long) formShowParameter.getCustomParam("billtypeid");
            Long tasktypeid = (Long) formShowParameter.getCustomParam("tasktypeid");
            String billnumber = (String) formShowParameter.getCustomParam("billnumber");
            QFilter bfilter = new QFilter("id", "=", billtypeid);
            // Each entry row of the task bill type pairs a task type with the id of a
            // task_taskbill_child record that holds the voucher settings for that type.
            DynamicObject task_taskbill = BusinessDataServiceHelper.loadSingle("task_taskbill", "id,isneedvoucher,entryentity,entryentity.tasktype,entryentity.childpkid",new QFilter[]{bfilter});
            // Hiding every button before the lookup means that any early exit (no bill type,
            // vouchers not needed, no matching task type, no voucher row that applies) leaves all
            // voucher buttons invisible.
            view.setVisible(Boolean.FALSE,allShow.toArray(new String[0]));
            if (task_taskbill != null) {
                boolean isneedvoucher = task_taskbill.getBoolean("isneedvoucher");
                if (isneedvoucher) {
                    DynamicObjectCollection entryentity = task_taskbill.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        // Every row whose task type matches is processed; each can make more
                        // buttons visible, and visibility is not reset between rows.
                        for (DynamicObject obj : entryentity) {

                            DynamicObject tasktype = obj.getDynamicObject("tasktype");
                            if (tasktype != null) {
                                if (tasktype.getLong("id") == tasktypeid) {

                                    // Loads the full child record by primary key to read its
                                    // voucher entry rows.
                                    DynamicObject taskbillchild = BusinessDataServiceHelper.loadSingle(obj.getLong("childpkid"), "task_taskbill_child");
                                    if (taskbillchild != null) {
                                        DynamicObjectCollection entryentityvoucher = taskbillchild.getDynamicObjectCollection("entryentityvoucher");
                                        if (entryentityvoucher != null && entryentityvoucher.size() > 0) {
                                            // Stays null unless a voucher row applies, in which
                                            // case no button is shown.
                                            String[] taskhandleshowSplit = null;
                                            // Rows are checked in order and the first one that
                                            // applies wins: a row without a bill condition applies
                                            // unconditionally, and a row with a condition applies
                                            // only if the current bill satisfies it.
                                            for (DynamicObject voucherObj : entryentityvoucher) {
                                                String billconditionjson = voucherObj.getString("billconditionjson_tag");
                                                if(kd.bos.dataentity.utils.StringUtils.isEmpty(billconditionjson)){
                                                    String taskhandleshowStr = (String) voucherObj.get("taskhandleshow");
                                                    taskhandleshowSplit = taskhandleshowStr.split(",");
                                                    break;
                                                }else{
                                                    // The stored condition JSON is rebuilt as a
                                                    // FilterCondition and compiled into a QFilter
                                                    // against the metadata of the bill entity named by
                                                    // billnumber.
                                                    FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(billconditionjson, FilterCondition.class);
                                                    //单据实体元数据
                                                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billnumber);
                                                    FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, condition);
                                                    filterBuilder.buildFilter();
                                                    filterBuilder.getQFilters();
                                                    QFilter filter = filterBuilder.getQFilter();
                                                    // The billid custom param must be a numeric string,
                                                    // or Long.valueOf throws.
                                                    Long billId = Long.valueOf((String)formShowParameter.getCustomParam("billid"));
                                                    QFilter billIdFilter = new QFilter("id","=",billId);
                                                    // The bill meets the condition only if a record with
                                                    // this id also satisfies the compiled filter; a null
                                                    // result moves on to the next row.
                                                    DynamicObject taskbill = BusinessDataServiceHelper.loadSingle(billnumber, "id", new QFilter[]{filter,billIdFilter});
                                                    if(taskbill != null){
                                                        // taskhandleshow holds a comma-separated list of
                                                        // button codes, split in its stored order.
                                                        String taskhandleshowStr = (String) voucherObj.get("taskhandleshow");
                                                        taskhandleshowSplit = taskhandleshowStr.split(",");
                                                        break;
                                                    }
                                                }

                                            }

                                            List<String> btnShow = new ArrayList<String>(4);
                                            if (taskhandleshowSplit != null && taskhandleshowSplit.length > 0) {
                                                // Codes map to buttons as 1 view, 2 check, 3 save, 4
                                                // delete, and unknown codes are ignored; for example
                                                // "1,3" shows the view and save buttons and leaves
                                                // check and delete hidden.
                                                for (String type : taskhandleshowSplit) {
                                                    switch (type) {
                                                        case "1":
                                                            btnShow.add(VIEWVOUCHERBTN);
                                                            break;
                                                        case "2":
                                                            btnShow.add(CHECKVOUCHERBTN);
                                                            break;
                                                        case "3":
                                                            btnShow.add(SAVEVOUCHERBTN);
                                                            break;
                                                        case "4":
                                                            btnShow.add(DELETEVOUCHERBTN);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                // Visibility is set apart from the enable state
                                                // above, so a button shown here may still be
                                                // disabled.
                                                view.setVisible(Boolean.TRUE, btnShow.toArray(new String[0]));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only form operations carry an operate key; events from other sources are ignored.
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            IFormView view = this.getView();
            Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
            String billnumber = (String) customParams.get("billnumber");
            String billid = (String) customParams.get("billid");
            OperationResult operationResult = null;
            // The delete call below runs with ignoreValidation set to true on these options.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignoreValidation", "true");
            Map<String, Object> voucherOperate = null;
            if (!voucherOps.contains(operateKey)) {
                return;
            }
            // Looked up for every handled key but read only by delete, where an empty list stops
            // the operation with a tip before anything runs.
            List<Long> vouncherids = VoucherUtil.getVouncheridByBillid(Long.parseLong(billid));
            // View and save may need a voucher template choice first, so they go through
            // whetherMoreVoucher; check opens the existing voucher directly.
            switch (operateKey) {
                case "viewvoucherop":
                case "savevoucherop":
                    whetherMoreVoucher(billnumber, billid, operateKey);
                    break;
                case "checkvoucherop":
                    VoucherUtil.viewVoucher(billid, this.getView(), true);
                    break;
                case "deletevoucherop":
                    try {
                        // Gets the entity's deletevoucher operation metadata; its key field is the
                        // operation key that is actually run.
                        voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "deletevoucher");
                        if (vouncherids.isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("单据不存在关联凭证。",
                                    "VoucherUtil_4", "ssc-task-formplugin", new Object[0]));
                            break;
                        }
                        // Runs the delete on this one bill id with the options set above.
                        operationResult = OperationServiceHelper.executeOperate((String) voucherOperate.get("key"), billnumber, new Object[]{billid}, option);
                        if (!operationResult.isSuccess()) {
                            // All error and validation messages are joined without a separator
                            // into one tip and one log line.
                            List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
                            StringBuilder sb = new StringBuilder();
                            allErrorInfo.forEach(error -> {
                                sb.append(error.getMessage());

                            });
                            view.showTipNotification(sb.toString());
                            log.info("删除凭证失败，单据id：" + billid + "，失败原因：" + sb);
                        }else{
                            //如果删除凭证成功且为人工转账申请单，更改人工转账流水单isgenvoucher字段为false,
                            if(billnumber.contains("fr_manualtallybill")){
                                // Only the ids that were deleted successfully have their
                                // isgenvoucher flag reset to "0".
                                List<Object> successPkIds = operationResult.getSuccessPkIds();
                                isGenVoucher(successPkIds,"0");
                            }
                            view.showSuccessNotification(ResManager.loadKDString("成功删除凭证。",
                                    "TaskVoucherApproveFormPlugin_9", "ssc-task-formplugin", new Object[0]));
                        }
                    } catch (Exception e) {
                        // Any exception from the metadata lookup or the operation is shown and
                        // logged here, not rethrown.
                        view.showErrorNotification(String.format(ResManager.loadKDString("删除凭证失败: %s",
                                "TaskVoucherApproveFormPlugin_3", "ssc-task-formplugin", new Object[0]), e.getMessage()));
                        log.info("删除凭证失败，单据id：" + billid + "，失败原因：" + e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }


    }

    /**
     * Decides whether the user must pick a voucher template before preview or generation; when no
     * choice is needed, it runs the action directly with template id 0.
     */
    private void whetherMoreVoucher(String billnumber, String billid, String viewvoucherop){
        //凭证模板选择功能，判断是否需要分支
        if("viewvoucherop".equalsIgnoreCase(viewvoucherop) && billnumber.contains("fr_manualtallybill")){
            getView().showTipNotification(ResManager.loadKDString("通用转账申请单不通过DAP配置生成凭证，不支持预览凭证",
                    "TaskVoucherApproveFormPlugin_4", "ssc-task-formplugin", new Object[0]));
            return;
        }
        try {
            // The DAP config of the bill entity decides whether template selection is on; any
            // failure in this block is logged and the action then runs without a template.
            QFilter filter = new QFilter("billentity", "=", billnumber);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "isselecttemp,notshowvoucher", filter.toArray());
            if ((dynamicObject.getBoolean("isselecttemp"))) {
                Long billId = Long.parseLong(billid);
                // Asks the fi/ai SelectTemplteService for candidate templates for this single
                // bill; the result is cast to a map from keys to id lists.
                Object tempIds = DispatchServiceHelper.invokeBizService("fi", "ai", "SelectTemplteService", "getNewSelectVchtemplate", new Object[]{billnumber, Collections.singletonList(billId),true});
                if (!Objects.isNull(tempIds)) {
                    Map<Object, List<Object>> temp=(Map)tempIds;
                    if (!CollectionUtils.isEmpty(temp)){
                        // useTemp comes first; AllTempIDS is the fallback when useTemp is missing
                        // or empty.
                        List<Object> allTempIDS = temp.get("useTemp");
                        if (CollectionUtils.isEmpty(allTempIDS)) {
                            allTempIDS = temp.get("AllTempIDS");
                        }
                        // A choice is offered only when more than one template is available; for
                        // example [101, 102] opens the selector, while [101] or an empty list
                        // falls through to the direct call with id 0.
                        if (!CollectionUtils.isEmpty(allTempIDS) && allTempIDS.size() > 1) {
                            QFilter filter1 = new QFilter("id", "in", allTempIDS);
                            // Reads the number, name and book type name of each candidate to build
                            // the rows shown in the selector.
                            DynamicObjectCollection ai_vchtemplates = QueryServiceHelper.query("ai_vchtemplate", "id, number,name, booktype.FBasedataId.name", filter1.toArray());
                            List<Map<String, Object>> params = new ArrayList<>(ai_vchtemplates.size());
                                for (DynamicObject dy : ai_vchtemplates) {
                                    Map<String, Object> param = new HashMap<>(8);
                                    param.put("tempid", dy.getLong("id"));
                                    param.put("number", dy.getString("number"));
                                    param.put("name", dy.getString("name"));
                                    param.put("booktype", dy.getString("booktype.FBasedataId.name"));
                                    params.add(param);
                                }
                                // The action is left to closedCallBack once the user picks a
                                // template, so the direct call below must be skipped.
                                showSelectTemp(params, billnumber, billid, viewvoucherop);
                                return;
                            }
                        }
                    }
                }
        }catch (Exception e) {
            // Errors are only logged; control falls through to the direct action below.
            log.error("getNewSelectVchtemplate error", e);
        }

        // A template id of 0 forces no template, because both callees only forward an id greater
        // than zero.
        if("viewvoucherop".equalsIgnoreCase(viewvoucherop)){
            viewvoucherop(billnumber,billid,0L);
        }else {
            savevoucherop(billnumber,billid,0L);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Resumes the action put off by showSelectTemp; the return map must hold billnumber,
        // billid as a string and tempid as a Long.
        String actionId = e.getActionId();
        // Closing the selector without return data does nothing.
        if (e.getReturnData() != null) {
            Map<String,Object> ret = (Map<String, Object>) e.getReturnData();
            String billnumber = (String) ret.get("billnumber");
            String billid = (String) ret.get("billid");
            Long tempid = (Long) ret.get("tempid");
            // ssc_selecttmp resumes generation and ssc_selecttmp_viewvoucherop resumes preview;
            // other action ids are ignored.
            if ("ssc_selecttmp".equals(actionId)){
                savevoucherop(billnumber,billid,tempid);
            }else if("ssc_selecttmp_viewvoucherop".equals(actionId)){
                viewvoucherop(billnumber,billid,tempid);
            }
        }
    }


    /**
     * Opens ssc_selecttemplate as a modal with the candidate rows as JSON, plus the page id and
     * the bill number and id that closedCallBack later reads from the return data.
     */
    private void showSelectTemp(List<Map<String, Object>> param,String billnumber, String billid,String viewvoucherop) {
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("ssc_selecttemplate");
        formShow.setCustomParam("tempParam", SerializationUtils.toJsonString(param));
        formShow.setCustomParam("pageId", this.getView().getPageId());
        formShow.setCustomParam("billnumber", billnumber);
        formShow.setCustomParam("billid", billid);
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        // The action id chosen here tells closedCallBack which operation to run; this test is an
        // exact match, while whetherMoreVoucher ignores case.
        if("viewvoucherop".equals(viewvoucherop)){
            formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ssc_selecttmp_viewvoucherop"));
        }else{
            formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ssc_selecttmp"));
        }
        this.getView().showForm(formShow);
    }

    /**
     * Runs the bill entity's previewvoucher operation for one bill and, on success, opens the
     * preview built from the gl cache.
     */
    private void viewvoucherop(String billnumber, String billid, Long tempId) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", "true");
        Map<String, Object> voucherOperate = null;
        OperationResult operationResult = null;
        IFormView view = this.getView();
        //预览凭证
        try {
            voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "previewvoucher");
            // Passes this page id; showPreVoucher reads the gl cache under keys built from the
            // same page id.
            option.setVariableValue("previewpageid", view.getPageId());
            // Only a positive template id is forwarded, wrapped as {"useTemp":[id]} JSON, the same
            // key read from the template service result.
            if(null != tempId && tempId > 0L){
                Map<String, List<Long>> tempids=new HashMap<>(1);
                tempids.put("useTemp",Collections.singletonList(tempId));
                option.setVariableValue("tempId", SerializationUtils.toJsonString(tempids));
            }
            operationResult = OperationServiceHelper.executeOperate((String) voucherOperate.get("key"), billnumber, new Object[]{billid}, option);
            // On failure the messages are joined into one tip, as in delete.
            if (operationResult.isSuccess()) {
                showPreVoucher(view);
            } else {
                List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
                StringBuilder sb = new StringBuilder();
                allErrorInfo.forEach(error -> {
                    sb.append(error.getMessage());

                });
                view.showTipNotification(sb.toString());
                log.info("预览凭证失败，单据id：" + billid + "，失败原因：" + sb);
            }
        } catch (Exception e) {
            // Exceptions, including a missing operation, become an error notice and a log line
            // rather than propagating.
            view.showErrorNotification(String.format(ResManager.loadKDString("预览凭证失败: %s",
                    "TaskVoucherApproveFormPlugin_0", "ssc-task-formplugin", new Object[0]), e.getMessage()));
            log.info("预览凭证失败，单据id：" + billid + "，失败原因：" + e.getMessage());
        }
    }

    /**
     * Generates the voucher for one bill, then opens it the same way the check button does.
     */
    private void savevoucherop(String billnumber, String billid, Long tempId) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", "true");
        Map<String, Object> voucherOperate = null;
        OperationResult operationResult = null;
        //生成凭证
        try {
            // Manual tally bills use the genvoucher operation with ismanualtallybill set; all
            // other bills use generatevoucher with ignorebillstatus set.
            if (billnumber.contains("fr_manualtallybill")) {
                voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "genvoucher");
                option.setVariableValue("ismanualtallybill", "true");
            } else {
                voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "generatevoucher");
                option.setVariableValue("ignorebillstatus", "true");
                log.info("kd.ssc.task.formplugin.voucher.TaskVoucherApproveFormPlugin.afterDoOperation注入ignorebillstatus参数："+option.getVariableValue("ignorebillstatus"));
            }
            // Same template forwarding as in preview: only an id greater than zero is sent.
            if(null != tempId && tempId > 0L){
                Map<String, List<Long>> tempids=new HashMap<>(1);
                tempids.put("useTemp",Collections.singletonList(tempId));
                option.setVariableValue("tempId", SerializationUtils.toJsonString(tempids));
            }
            operationResult = OperationServiceHelper.executeOperate((String) voucherOperate.get("key"), billnumber, new Object[]{billid}, option);
            if (!operationResult.isSuccess()) {
                List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
                StringBuilder sb = new StringBuilder();
                allErrorInfo.forEach(error -> {
                    sb.append(error.getMessage());

                });
                this.getView().showTipNotification(sb.toString());
                log.info("生成凭证失败，单据id：" + billid + "，失败原因：" + sb);
            } else {
                // Opens the generated voucher through the same VoucherUtil call that the check
                // operation uses.
                VoucherUtil.viewVoucher(billid, this.getView(), true);
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("生成凭证失败: %s", "TaskVoucherApproveFormPlugin_2", "ssc-task-formplugin", new Object[0]), e.getMessage()));
            log.info("生成凭证失败，单据id：" + billid + "，失败原因：" + e.getMessage());
        }
    }

    /**
     * Reads the preview voucher and its context from the gl application cache under keys prefixed
     * with accSys_ and this page id; a blank voucher string opens nothing.
     */
    private void showPreVoucher(IFormView view) {
        IAppCache cache = AppCache.get("gl");
        String string = cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
        String entityName = cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
        String billId = cache.get("accSys_" + view.getPageId() + "_billid", String.class);
        String isevent = cache.get("accSys_" + view.getPageId() + "_isevent", String.class);
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(string)) {
            String tempId = cache.get("accSys_" + view.getPageId() + "_vchtemplateid", String.class);
            FormShowParameter form = new FormShowParameter();
            form.setFormId("ai_previewvoucher");
            form.setCustomParam("voucher", string);
            form.setCustomParam("entityname", entityName);
            form.setCustomParam("isevent", isevent);
            form.setCustomParam("billId", billId);
            form.setCustomParam("tempId", tempId);
            // The preview opens in a new main tab in view status, so it cannot be edited there.
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setStatus(OperationStatus.VIEW);
            view.showForm(form);
        }
        // Only the voucher entry is removed, whether or not a form was shown; the entity name,
        // bill id, event flag and template id keys stay cached.
        cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
    }

    /**
     * 校验任务管理权限--查看凭证
     *
     * @param sscId 共享中心id
     * @return 是否拥有权限
     * @method permission4TaskAdmin
     */
    private boolean permission4TaskAdmin(Long sscId) {
        String appId = "83bfebc8000020ac";
        String entityName = "task_administrate";
        Long userId = RequestContext.get().getCurrUserId();
        // Uses the same permission item id as the check button's entry in permissionMap, but
        // checks it against the task_administrate entity.
        String permissionId = "2DOB9V58MPL=";
        // Only a result of 1 counts as granted; any other value denies the click.
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        return result == 1;
    }
    /**
     * 校验我的任务权限
     *
     * @param operationKey 当前按钮
     * @param sscId        共享中心id
     * @return 是否拥有权限
     * @method permission
     */
    private boolean permission(String operationKey, Long sscId) {
        String appId = "83bfebc8000020ac";
        String entityName = "task_task";
        Long userId = RequestContext.get().getCurrUserId();
        // A button key with no entry in permissionMap passes a null permission id to the check.
        String permissionId = permissionMap.get(operationKey);
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        return result == 1;
    }

    /**
     * 通用转账申请登记单据更改isgenvoucher字段
     * @param pkIds
     * @param value
     */
    private void isGenVoucher(List<Object> pkIds, String value) {
        // Does nothing for a null or empty id list.
        if(CollectionUtils.isEmpty(pkIds)){
            return;
        }
        // Loads only the isgenvoucher field of the matching manual tally bills, sets it to the
        // given value ("0" after a voucher delete) and saves them all in one batch.
        DynamicObject [] bills = BusinessDataServiceHelper.load("fr_manualtallybill","isgenvoucher", new QFilter("id", "in", pkIds).toArray());
        for(DynamicObject bill: bills){
            bill.set("isgenvoucher",value);
        }
        SaveServiceHelper.save(bills);
    }
}
