/*
 * Reads the shared-service voucher parameter, finds the vouchers linked to a business bill through
 * the ai_daptracker table, and decides whether a task may be submitted or returned based on those
 * vouchers' gl_voucher billstatus values. For submit, voucherVerifyBySubmit gathers the statuses
 * (via getVoucherStateByBillId), the task's voucher configuration (via getVoucherConfig) and the
 * check from getResultbyOperate, then reports on the form view. For return, voucherVerifyByReturn
 * uses getResultbyReturn and runs the bill's deletevoucher operation. viewVoucher and checkVoucher
 * collect voucher ids and hand them to showVoucher. The check helpers pass results as string maps
 * with keys "result" ("true"/"false" text) and "message", and the only shared state is the logger.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;

public class VoucherUtil{
    /**
     * Class-wide logger, used for parameter values and for voucher deletion and viewing failures.
     */
    private static final Log log = LogFactory.getLog(VoucherUtil.class);

    /**
     * 获取系统控制凭证参数值
     * @param param
     * @param orgid
     * @param defVal
     * @return
     */
    public static String getSscBusinessTypeParam(String param,long orgid,String defVal) {
        // The parameter is read per organisation, so orgid picks which organisation's setting is
        // used; the other AppParam arguments are fixed for every call.
        AppParam appParam = new AppParam("83bfebc8000020ac", "12", orgid, 0L);
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(appParam,param);
        log.info("共享参数sscbusinesstype："+params);
        // Starts from the default so a parameter missing from the cache yields defVal; a present
        // value is cast to String.
        String result =defVal;
        if(null != params){
            result =  (String)params;
            log.info("系统控制凭证参数值："+result);
        }
        return result;
    }

    /**
     * 获取系统控制凭证参数值
     * @param orgid
     * @param defVal
     * @return
     */
    public static String getSscBusinessTypeParam(long orgid,String defVal) {
        // Shortcut that always reads the parameter named "sscbusinesstype".
        return getSscBusinessTypeParam("sscbusinesstype",orgid,defVal);
    }



    /**
     * 是否启用凭证
     * @param orgid
     * @return
     */
    public static boolean businessType(long orgid) {
        // The default passed is "1", so an organisation with no stored value counts as enabled
        // (true); only a stored value other than "1" gives false.
        return "1".equals(getSscBusinessTypeParam(orgid,"1"));
    }

    /**
     * 根据业务单据获取关联的凭证ids
     * @param billid
     * @return
     */
    public static List<Long> getVouncheridByBillid(Long billid){
        // Lists Long ids using a read-only query, whereas getVouncheridsByBillid below loads
        // entities and keeps the ids as strings.
        List<Long> voucherIds = new ArrayList<>(16);
        //先根据业务单据ID去反查凭证中间表获取凭证ID
        QFilter filterRe = new QFilter("sourcebillid","=",billid);
        QFilter[] filterRes = new QFilter[] { filterRe };
        DynamicObjectCollection ids = QueryServiceHelper.query("ai_daptracker","voucherid",filterRes);
        if(ids !=null && !ids.isEmpty()){
            // Each voucherid is read as a string and parsed, so a non-numeric value would raise
            // NumberFormatException; no matching rows give an empty list, never null.
            ids.stream().forEach(v -> voucherIds.add(Long.parseLong(v.getString("voucherid"))));
        }
        return voucherIds;
    }

    /**
     * 根据业务单据获取关联的凭证ids
     * @param billid
     * @return
     */
    public static List<String> getVouncheridsByBillid(Long billid){
        List<String> voucherIds = new ArrayList<>(16);
        //先根据业务单据ID去反查凭证中间表获取凭证ID
        QFilter filterRe = new QFilter("sourcebillid","=",billid);
        QFilter[] filterRes = new QFilter[] { filterRe };
        // Loads full ai_daptracker entities limited to the voucherid field;
        // getVoucherStateByBillId relies on this String list.
        DynamicObject[] relations = BusinessDataServiceHelper.load("ai_daptracker","voucherid",filterRes);
        if(relations != null && relations.length > 0){
            Arrays.asList(relations).forEach(obj -> voucherIds.add(obj.getString("voucherid")));
        }
        return voucherIds;
    }
    /**
     * 获取单据类型凭证配置
     * @param billtypeid
     * @param tasktypeid
     * @return
     */
    public static Map<String,String> getVoucherConfig(Long billtypeid, Long tasktypeid,String billnumber,Long billId){
        // Filter on the business bill id, combined later with each voucher row's condition so a
        // condition is tested against this one bill only.
        QFilter billIdFilter = new QFilter("id","=",billId);
        // Raw map that stays empty unless a matching configuration with both values is found, so
        // callers test isEmpty() to know whether any voucher rule applies.
        Map map = new HashMap(2);
        //根据任务类型billtypeid查询单据类型
        DynamicObject task_taskbill = BusinessDataServiceHelper.loadSingle(billtypeid,"task_taskbill");
        if (task_taskbill != null) {
            //判断单据类型是否勾选了需要凭证
            boolean isneedvoucher = task_taskbill.getBoolean("isneedvoucher");
            if(isneedvoucher == true){
                //如果需要凭证，根据任务类型查询凭证配置信息
                DynamicObjectCollection entryentity =
                        task_taskbill.getDynamicObjectCollection("entryentity");
                if(entryentity!=null && entryentity.size()>0){
                    for (DynamicObject obj : entryentity) {
                        DynamicObject tasktype = obj.getDynamicObject("tasktype");
                        // long == Long unboxes tasktypeid, so it must not be null; only entries
                        // for this task type go on to load their child configuration record.
                        if (tasktype != null && tasktype.getLong("id") == tasktypeid) {
                            DynamicObject taskbillchild = BusinessDataServiceHelper.loadSingle(obj.getLong("childpkid"), "task_taskbill_child");
                            if (taskbillchild != null) {
                                DynamicObjectCollection entryentityvoucher = taskbillchild.getDynamicObjectCollection("entryentityvoucher");
                                if(entryentityvoucher!=null && entryentityvoucher.size()>0){
                                    // Reset for each child configuration, so values from an
                                    // earlier matching entry never leak into the next one.
                                    String voucheroperation = null;
                                    String voucherstatctrl = null;
                                    for (DynamicObject voucherObj : entryentityvoucher) {
                                        String billconditionjson = voucherObj.getString("billconditionjson_tag");
                                        // Voucher rows are checked in order and the first match
                                        // wins: a row with no condition matches unconditionally
                                        // and ends the scan, so rows after it are never tested.
                                        if(StringUtils.isEmpty(billconditionjson)){
                                            voucheroperation = voucherObj.getString("voucheroperation");
                                            voucherstatctrl = voucherObj.getString("voucherstatctrl");
                                            break;
                                        }
                                        // Turns the stored JSON condition into a filter on the
                                        // bill entity named by billnumber, so billnumber must be a
                                        // valid entity number.
                                        FilterCondition condition=(FilterCondition) SerializationUtils.fromJsonString(billconditionjson,FilterCondition.class);
                                        //	单据实体对象
                                        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billnumber);
                                        //	构建过滤器
                                        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType,condition);
                                        filterBuilder.buildFilter();
                                        /**	预制的过滤对象 */
                                        filterBuilder.getQFilters();
                                        QFilter filter = filterBuilder.getQFilter();
                                        // The row matches only if the bill with billId also
                                        // satisfies the condition; a null result moves on to the
                                        // next voucher row.
                                        DynamicObject taskbill = BusinessDataServiceHelper.loadSingle(billnumber,"id",new QFilter[] { filter, billIdFilter });
                                        if(taskbill != null){
                                            voucheroperation = voucherObj.getString("voucheroperation");
                                            voucherstatctrl = voucherObj.getString("voucherstatctrl");
                                            break;
                                        }
                                    }
                                    // Both values must be non-empty to return; otherwise the loop
                                    // carries on with any further entry of the same task type, and
                                    // the map may end up empty.
                                    if(StringUtils.isNotEmpty(voucheroperation) && StringUtils.isNotEmpty(voucherstatctrl)){
                                        map.put("voucheroperation",voucheroperation);
                                        map.put("voucherstatctrl",voucherstatctrl);
                                        return map;
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        return map;
    }


    /**
     * 根据凭证ID 获取凭证状态
     * @param voucherId
     * @return
     */
    public static String getVoucherStateById(Long voucherId){
        // Stays null when no gl_voucher with this id exists, so callers can receive null entries
        // in the state list.
        String voucherState = null;
        if (!QueryServiceHelper.exists("gl_voucher", voucherId)) {
            //凭证不存在
        }else {
            // Loads only billstatus; the earlier exists check keeps voucherDyn from being null
            // here.
            DynamicObject voucherDyn = BusinessDataServiceHelper.loadSingle(voucherId,"gl_voucher", "billstatus");
            //凭证存在 获取凭证状态
            voucherState = voucherDyn.getString("billstatus");
        }
        return voucherState;
    }



    /**
     * 根据业务单据ID 获取凭证状态
     * @param billid
     * @return
     */
    public static List<String> getVoucherStateByBillId(Long billid){
        // One entry per linked voucher id, in the order getVouncheridsByBillid returns them, with
        // null for a voucher that no longer exists.
        List<String> voucherStates = new ArrayList<>(16);
        List<String> vouncherids = getVouncheridsByBillid(billid);
        if(!vouncherids.isEmpty()){
            // Each id string is parsed back to Long; an empty id list yields an empty state list,
            // which the checks below treat as no voucher generated.
            vouncherids.forEach(v -> voucherStates.add(getVoucherStateById(Long.parseLong(v))));
        }
        return voucherStates;
    }



    /**
     * 根据凭证操作类型、凭证状态，判断任务操作（提交 退回）是否受控
     * @param operate
     * @param states
     * @param control
     * @return
     */
     public static Map<String, String> getResultbyOperate(String operate,List<String> states,boolean control){
        // Returns "result" as the negation of the local flag: the local flag is true when the
        // required voucher step is not yet done, so "true" in the map means the task passes.
        Map<String, String> map = new HashMap<>(2);
        String message = "";
        boolean result = false;
        // Switching on a String throws NullPointerException if operate is null; an unknown value
        // skips every case, leaving result false, so the map says "true" with an empty message.
        switch (operate){
            case "2":
                // 2-生成
                result = states.contains("D") || states.isEmpty();
                if(result){
                    if(control){
                        message = ResManager.loadKDString("当前任务需生成凭证，凭证尚未生成，任务不能提交。","VoucherUtil_12",
                                "ssc-task-formplugin");
                    }else{
                        message = ResManager.loadKDString("当前任务需生成凭证，凭证尚未生成。","VoucherUtil_11",
                                "ssc-task-formplugin");
                    }
                }
                break;
            case "3":
                // 3-提交
                result = states.contains("A") || states.contains("D") || states.isEmpty();
                if(result){
                    if(control){
                        message = ResManager.loadKDString("当前任务需提交凭证，凭证尚未提交，任务不能提交。","VoucherUtil_9",
                                "ssc-task-formplugin");
                    }else{
                        message = ResManager.loadKDString("当前任务需提交凭证，凭证尚未提交。","VoucherUtil_10",
                                "ssc-task-formplugin");
                    }
                }
                break;
            case "4":
                // 4-审核
                result = states.contains("A") || states.contains("D") || states.contains("B") || states.isEmpty();
                if(result){
                    if(control){
                        message = ResManager.loadKDString("当前任务需审核凭证，凭证尚未审核，任务不能提交。","VoucherUtil_8",
                                "ssc-task-formplugin");
                    }else{
                        message = ResManager.loadKDString("当前任务需审核凭证，凭证尚未审核。","VoucherUtil_7",
                                "ssc-task-formplugin");
                    }
                }
                break;
        }

        // Inverted here so voucherVerifyBySubmit can read the value with Boolean.parseBoolean as
        // pass/fail.
        map.put("result",String.valueOf(!result));
        map.put("message",message);
        return map;
    }

    /**
     * 是否允许单据打回
     * @param states
     * @return
     */
    public static Map<String,String> getResultbyReturn(List<String> states,String billNo){
        Map<String, String> map = new HashMap<>(2);
        String message = "";
        String result = "false";
        // A single "C" anywhere in the list forbids the return; any other mix, including null
        // entries, allows it.
        if (states.contains("C")) {
            result = "false";
            message="";
            // The %s in this text is filled with a line break rather than a bill value, splitting
            // the message into two lines.
            message = String.format(ResManager.loadKDString("按总账凭证接口校验规则提示，凭证不能删除；%s单据已生成凭证，凭证未删除不能打回。","VoucherUtil_6",
                    "ssc-task-formplugin"),"\n");
        }else{
            result = "true";
            // The allowed message names the bill number passed by the caller.
            message = String.format(ResManager.loadKDString("单据打回出共享，已生成的%s凭证同时删除。","VoucherUtil_5",
                    "ssc-task-formplugin"),billNo);
        }
        map.put("result",result);
        map.put("message",message);
        return map;
    }

    /**
     * 凭证逻辑校验(提交/保存)
     * @param billtypeid
     * @param tasktypeid
     * @return
     */
    public static boolean voucherVerifyBySubmit(Long billtypeid, Long tasktypeid,String billnumber,Long billid,IFormView view,String operateTag){
        // Starts as true so that no configuration, or a passing check, lets the operation
        // continue.
        boolean result =true;
        Map<String,String> map = null;
        //根据业务单据id获取凭证状态
        List<String> voucherStates = getVoucherStateByBillId(billid);
        //根据任务类型 获取凭证配置
        Map<String, String> voucherConfig = getVoucherConfig(billtypeid, tasktypeid,billnumber,billid);
        // An empty config means no voucher rule applies to this task type, so no statuses are
        // checked and true is returned.
        if(!voucherConfig.isEmpty()){
            String voucheroperation = voucherConfig.get("voucheroperation");
            String voucherstatctrl = voucherConfig.get("voucherstatctrl");
            // voucherstatctrl "2" builds the softer message text; every other value, including
            // "3", builds the blocking text.
            if("2".equals(voucherstatctrl)){
                //如果为不受控，只提示，不控制
                map = getResultbyOperate(voucheroperation, voucherStates, false);
            }else{
                //如果为受控,走真正的控制逻辑
                map =getResultbyOperate(voucheroperation, voucherStates,true);
            }
            //校验结果
            boolean resultValue = Boolean.parseBoolean(map.get("result"));
            //信息
            String message = map.get("message");
            // voucherstatctrl is non-null here because getVoucherConfig only fills the map when
            // both values are non-empty; values other than "2" and "3" never change the result.
            switch (voucherstatctrl){
                case "2":
                    if(!resultValue){
                        //受控， 提示告警，提交时可以自己选择是否需要将已关联凭证一起审核通过

                        if(StringUtils.isEmpty(operateTag)){
                            view.showTipNotification(String.format(ResManager.loadKDString("%s","VoucherUtil_0",
                                    "ssc-task-formplugin"),message));
                        }else{
                            result =resultValue;
                            ConfirmCallBackListener call = new ConfirmCallBackListener(operateTag);
                            view.showConfirm(String.format(ResManager.loadKDString("%s","VoucherUtil_0",
                                            "ssc-task-formplugin"),message),
                                    MessageBoxOptions.None, call);
                        }
                    }
                    break;
                case "3":
                    // Mode "3" always returns false on a failed check and shows an error, with no
                    // confirm offered.
                    if(!resultValue){
                        //受控且不允许走自动审核流程，需要用户手动去处理
                        result =resultValue;
                        view.showErrorNotification(String.format(ResManager.loadKDString("%s","VoucherUtil_0",
                                "ssc-task-formplugin"),message));
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }





    /**
     * 凭证逻辑校验(打回)
     * @param billnumber
     * @param view
     * @return
     */
    public static boolean voucherVerifyByReturn(String billnumber,Long billid,IFormView view,String operateTag,String billNo){
        // States come from getVoucherStateByBillId, so an empty list means no ai_daptracker link
        // exists for the bill.
        List<String> voucherStates = getVoucherStateByBillId(billid);
        if (voucherStates.isEmpty()) {
            //如果未生成凭证，则直接返回ture
            return true;
        }
        Map<String, String> resultbyReturn = getResultbyReturn(voucherStates,billNo);
        //校验结果
        boolean resultReturn = Boolean.parseBoolean(resultbyReturn.get("result"));
        //信息
        String message = resultbyReturn.get("message");
        // The vouchers are deleted before any message or confirm is shown, so the deletion has
        // already happened even if the confirm path then returns false.
        if(resultReturn){
            //如果可以打回
            //1、打回出共享，已生成的%s凭证同时删除
            // 删除凭证，如果删除失败 阻断打回流程，告警提示：凭证删除未成功，请手工删除凭证后，再打回出共享。
            try {

                OperateOption option = OperateOption.create();
                // Looks up the bill's "deletevoucher" operation metadata and runs it by its "key"
                // value on this single bill id.
                Map<String, Object> voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "deletevoucher");
                OperationResult operationResult =
                        OperationServiceHelper.executeOperate((String)voucherOperate.get("key"),billnumber,new Object[]{billid},option);
                // A failed operation result collects every error message into the log, shows a
                // generic error and returns false so the return stops.
                if(!operationResult.isSuccess()){
                    List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
                    StringBuilder sb = new StringBuilder();
                    allErrorInfo.forEach(error -> sb.append(error.getMessage()));
                    log.info("删除凭证失败，单据id："+billid+"，失败原因："+sb);
                    view.showErrorNotification(ResManager.loadKDString("凭证删除未成功，请手工删除凭证后，再打回出共享。",
                            "VoucherUtil_3","ssc-task-formplugin"));
                    return false;
                }
            } catch (Exception ex) {
                view.showErrorNotification(ResManager.loadKDString("凭证删除未成功，请手工删除凭证后，再打回出共享。",
                        "VoucherUtil_3","ssc-task-formplugin"));
                log.info("删除凭证失败，单据id："+billid+"，失败原因："+ex.getMessage());
                return false;
            }
            //弹窗询问
            if(StringUtils.isEmpty(operateTag)){
                view.showSuccessNotification(String.format(ResManager.loadKDString("%s","VoucherUtil_0",
                        "ssc-task-formplugin"),message));
            }else{
                resultReturn =false;
                ConfirmCallBackListener call = new ConfirmCallBackListener(operateTag);
                view.showConfirm(String.format(ResManager.loadKDString("%s","VoucherUtil_0",
                                "ssc-task-formplugin"),message),
                        MessageBoxOptions.None, call);
            }

        }else{
            //不可以打回,阻断流程，告警提示
            view.showErrorNotification(String.format(ResManager.loadKDString("%s","VoucherUtil_0",
                    "ssc-task-formplugin"),message));
        }
        return resultReturn;
    }



    /**
     * 获取当前选中行的任务id
     *
     * @param selectedRows
     * @return
     */
    public static List<Long> getSelectedRowIds(ListSelectedRowCollection selectedRows){
        // Keeps the selection order; each primary key is turned into text and parsed, so a
        // non-numeric key raises NumberFormatException.
        List<Long> selectedRowIds = new ArrayList<>();
        // 获取任务
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = Long.valueOf(listSelectedRow.getPrimaryKeyValue() + "");
            selectedRowIds.add(selectedRowId);
        }
        return selectedRowIds;
    }


    /**
     * 获取任务下信息
     *
     * @param taskIds
     * @return
     */
    public static DynamicObjectCollection getTaskVoucherInfos(List<Long> taskIds,String entityName) {
        // 获取任务的业务id集合
        String selectFields = "id,billid,tasktypeid,billtype.bindbill.number billnumber,billtype,billnumber billNo";
        QFilter filters = new QFilter("id", "in", taskIds);
        return QueryServiceHelper.query(entityName, selectFields,new QFilter[]{ filters});
    }

    /**
     * 获取任务信息
     * @param billid
     * @return
     */
    public static String  getTaskBillNo(String billid){
        // Returns an empty string, never null, when no task_task row has this billid.
        String biilNo = "";
        String selectFields = "billnumber";
        QFilter filters = new QFilter("billid", "=", billid);
        // queryOne returns a single row, so if several tasks share the billid only one bill number
        // comes back.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task",selectFields,new QFilter[]{ filters});
        if(dynamicObject != null){
            biilNo = dynamicObject.getString("billnumber");
        }
        return biilNo;
    }


    /**
     * 凭证查看
     * @param billid
     * @param view
     */
    public static void viewVoucher(String billid,IFormView view,boolean isCreate ){
        try {
            // Any failure here, including a billid that does not parse as a number, is caught
            // below and shown as an error with the exception message.
            List<Long> vouncheridByBillid = VoucherUtil.getVouncheridByBillid(Long.parseLong(billid));
            if(vouncheridByBillid.isEmpty()){
                view.showTipNotification(ResManager.loadKDString("单据不存在关联凭证。","VoucherUtil_4",
                        "ssc-task-formplugin"));
                return;
            }
            // isCreate is passed as the edit flag, so true opens a single voucher in edit status.
            VoucherUtil.showVoucher(vouncheridByBillid,view,isCreate);
        }catch (Exception ex){
            view.showErrorNotification(String.format(ResManager.loadKDString("查看凭证失败: %s","VoucherUtil_1",
                    "ssc-task-formplugin"),ex.getMessage()));
            log.info("查看凭证失败，单据id："+billid+"，失败原因："+ex.getMessage());
        }
    }

    /**
     * 凭证查看
     * @param voucherids
     * @param view
     */
    public static void showVoucher(List<Long> voucherids,IFormView view,boolean editEnable){
        // Exactly one id opens that voucher's form; any other count, including zero, takes the
        // list branch.
        if (voucherids.size() == 1) {
            Long billid = voucherids.get(0);
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(billid);
            parameter.setFormId("gl_voucher");
            // 弹出方式（模态，非模态）
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if(editEnable){
                parameter.setStatus(OperationStatus.EDIT);
            }else {
                parameter.setStatus(OperationStatus.VIEW);
            }

            // Stays 0 when the voucher row is not found; if several rows came back the last one's
            // org would be used.
            long orgId = 0;
            // The DataSet is opened in try-with-resources so it is closed after reading the org.
            try (DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher",
                        "gl_voucher", "org",
                        new QFilter[] { new QFilter("id", "=", billid) }, null)) {
                for (Row row : ds) {
                    orgId = row.getLong("org");
                }
            }
            // The permission is checked for the current request user against the voucher's
            // organisation, so the org lookup above must come first.
            long userId = Long.parseLong(RequestContext.get().getUserId());
            // 权限服务
            int permission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac",
                    "gl_voucher", "4715a0df000000ac");
            if (permission != 1) {
                // 调用checkPermission方法进行查看权限校验，有权限返回1，无权限返回0
                view.showErrorNotification(ResManager.loadKDString("用户没有查看凭证的权限。","VoucherUtil_2","ssc-task-formplugin"));
                return;
            }
            // The null check comes after the permission branch, which already calls view on
            // failure, so view is expected to be non-null there.
            if(view != null){
                view.showForm(parameter);
            }
        } else {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("gl_voucher");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setShowFilter(false);
            listShowParameter.setShowQuickFilter(false);
            // Each voucher id becomes a linked-query key, so the list shows only these vouchers;
            // filters are hidden and the org and booktype parameters are sent empty.
            for (Long pkid : voucherids) {
                listShowParameter.addLinkQueryPkId(pkid);
            }
            listShowParameter.getCustomParams().put("org", "");
            listShowParameter.getCustomParams().put("booktype", "");
            view.showForm(listShowParameter);
        }
    }




    public static void checkVoucher(IFormView view) {
        // The view must be a list view; casting any other view raises ClassCastException.
        ListSelectedRowCollection selectedRows = ((IListView) view).getSelectedRows();
        if (selectedRows.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        String entityName = "task_task";
        // When the cached pooltype equals the completed pool value, tasks are read from
        // task_taskhistory instead of task_task.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(view.getPageCache().get("pooltype"))) {
            entityName = "task_taskhistory";
        }
        List<Object> taskIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObjectCollection tasks = QueryServiceHelper.query(entityName, "billid", new QFilter("id", "in", taskIds).toArray());
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject task : tasks) {
            // Only numeric billid values are kept, so tasks with non-numeric bill ids are skipped
            // without any message.
            if (kd.bos.util.StringUtils.isNumeric(task.getString("billid"))) {
                billIds.add(Long.valueOf(task.getString("billid")));
            }
        }
        // A single query covers every selected task's bill, so the vouchers of all selected bills
        // are shown together.
        DynamicObjectCollection vouchers = QueryServiceHelper.query("ai_daptracker", "voucherid", new QFilter("sourcebillid", "in", billIds).toArray());
        if (vouchers.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("单据不存在关联凭证。", "VoucherUtil_4", "ssc-task-formplugin"));

        } else {
            List<Long> voucherIds = vouchers.stream().map(v -> v.getLong("voucherid")).collect(Collectors.toList());
            // Vouchers open in edit status only when this list's form id is "bos_list"; the cast
            // requires the view to be a ListView.
            boolean editEnable = "bos_list".equals(((ListView) view).getFormId());
            VoucherUtil.showVoucher(voucherIds, view, editEnable);
        }

    }

}
