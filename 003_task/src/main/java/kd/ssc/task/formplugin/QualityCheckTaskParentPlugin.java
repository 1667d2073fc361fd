/*
 * Drives a quality-check task page: when the page is created it copies the opening page's custom
 * parameters into the page cache and shows the bill under check, either in an iframe or as a child
 * bill form. It then fills the reform person, the check-point grids, the attachments, the approval
 * messages and the audit and pause records, each according to the task state. Toolbar clicks go
 * through itemClick, which refuses to act until the SSC_FORM_ISLOAD cache flag says the bill has
 * loaded. Public helpers read and write quality message records, attachment rows, pause records,
 * task rows and history rows for the check, rectify and review steps. Cache keys such as billID,
 * taskid, sompageid, billtypeid and erpNumber are the state shared between methods, so
 * afterCreateNewData must run before the rest.
 */
package kd.ssc.task.formplugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.quality.QualityTaskHelper;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.TaskApproveUtil;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;

public class QualityCheckTaskParentPlugin extends AbstractFormPlugin implements ItemClickListener, RowClickEventListener {
    private final static Log log = LogFactory.getLog(QualityCheckTaskParentPlugin.class);
    /**
     * Fields loaded from task_qcattachment by saveAttachmentsExt; the entry columns are needed
     * because existing attachment rows are matched by attachmentid, updated in place or pruned
     * before the header row is saved again.
     */
    private final static String selectAttachmentFields = "id,taskid,pointid,"
            + "entryentity.attachmentid,entryentity.taskformid, "
            + "entryentity.userid,entryentity.createtime,entryentity.modifytime, "
            + "entryentity.remark";

    /**
     * Fields loaded from task_qualitymessagerecord: the header holds the point, the task and the
     * result codes (ischeckok, rebackcount, handlemethod, reviewmethod), and each entry row holds
     * one message with its type, time, author and isnewmessage flag. getCheckPointCols,
     * saveMessage and updateMessageState all load with this list.
     */
    private final static String FIELD_QUALITYMESSAGERECORD = "point,qualitycheck,ischeckok,"
            + "rebackcount,handlemethod,reviewmethod, "
            + "entryentity.message,entryentity.datetime,entryentity.messagetype,"
            + "entryentity.usercheck, entryentity.isnewmessage";

    /**
     * Fields of task_qcpauserecord read and written by savePauseRecord, one record per
     * quality-check task.
     */
    private final static String selectPauseRecord = "qctaskid,pauseuser,orgtype,pausecreatetime,pausecanceltime,pausereasen";

    /**
     * Fallback avatar path that initCheckRecord uses when the user service returns no avatar for a
     * message author.
     */
    private static String COMMON_URL = "/images/pc/emotion/default_person_82_82.png";


    @Override
    public void initialize()
    {
        // ApprovalRecord is registered before the base initialization; the approvalrecordap and
        // pauserecordap controls are later fetched and cast as ApprovalRecord.
        ControlTypes.register(ApprovalRecord.class);
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks from the toolbarap toolbar to itemClick in this plugin.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Reads every input from the form show parameters, caches what later handlers need, opens the
     * bill and then runs the init steps in a fixed order. The cache writes must come before
     * openBillView and the init calls, because those read taskid, state, billtypeid and sompageid
     * back from the cache rather than from parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取前一页的参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billID = (String) formShowParameter.getCustomParam("billid");
        // Without a bill id nothing is cached or loaded; later clicks then find SSC_FORM_ISLOAD
        // blank and only show the "page not loaded" tip.
        if (StringUtils.isBlank(billID)) {
            this.getView().showErrorNotification(ResManager.loadKDString("未查找相应单据，单据业务无法加载。",
                    "QualityCheckTaskParentPlugin_0", "ssc-task-formplugin",
                    new Object[0]));
            return;
        }

        String metadatatType = (String) formShowParameter.getCustomParam("billnumber");// 单据类型
        String bindform = (String) formShowParameter.getCustomParam("bindform");// 绑定单据
        // When no bound form is passed, the bill is opened with its own bill number as the form
        // id.
        if (bindform == null) {
            bindform = metadatatType;
        }
        // taskid, sourcetaskid and billtypeid are cast to Long and then turned into strings for
        // the cache, so the caller must supply all three as Long values.
        Long taskid = (Long) formShowParameter.getCustomParam("taskid");
        Long sourcetaskid = (Long) formShowParameter.getCustomParam("sourcetaskid");
        String bizdata = (String) formShowParameter.getCustomParam("bizdata");// 业务数据
        Long billTypeId = (Long) formShowParameter.getCustomParam("billtypeid");
        String opType = (String) formShowParameter.getCustomParam("operationnumber");
        // 获取处理人信息
        String personid = (String) formShowParameter.getCustomParam("personid");
        String reformperson = (String) formShowParameter.getCustomParam("reformperson");// 整改人员
        String sampraryLibId = (String) formShowParameter.getCustomParam("sampraryLibId");
        String state = (String) formShowParameter.getCustomParam("state");
        String ismanagepage =
                (String) formShowParameter.getCustomParam("ismanagepage");




        String ismytask =
                (String) formShowParameter.getCustomParam("ismytask");
        // A missing isembed parameter counts as a non-embedded bill; isEmbedBill applies the same
        // rule when it reads the parameter again later.
        boolean isembed = formShowParameter.getCustomParam("isembed") == null ? false : (Boolean) formShowParameter.getCustomParam("isembed");

        // 页面来源，用于控制质检页面按钮的可用范围
        String tagPageFrom = null;
        // ismanagepage wins over ismytask when both are present; the chosen value itself, not a
        // flag, is what initControlsState compares against "ismanagepage" and "mytask".
        if (StringUtils.isNotEmpty(ismanagepage)) {
            // 来自任务审批页面
            tagPageFrom = ismanagepage;
        } else if (StringUtils.isNotEmpty(ismytask)){
            // 来自我的任务页面
            tagPageFrom = ismytask;
        }

        this.getPageCache().put("billID", billID);
        this.getPageCache().put("metadatatType", metadatatType);
        this.getPageCache().put("bindform", metadatatType);
        this.getPageCache().put("opType", opType);
        this.getPageCache().put("taskid", taskid.toString());

        this.getPageCache().put("sourcetaskid", sourcetaskid.toString());
        this.getPageCache().put("billtypeid", billTypeId.toString());
        this.getPageCache().put("personid", personid);
        this.getPageCache().put("reformperson", reformperson);
        this.getPageCache().put("sampraryLibId", sampraryLibId);
        this.getPageCache().put("state", state);
        // Hides the iframe for ordinary bills before the bill is opened, so only one of the two
        // bill areas is shown.
        setEmbedViewVisible();
        // openBillView stores sompageid for a child form, and hideSubViewToolBar on the next line
        // depends on that page id to find the child view.
        openBillView(billID, bindform, taskid, bizdata,isembed);
        // getErpNumber returns the external ERP number in lower case, so the check matches kdcc in
        // any case; for that ERP the child bill's toolbars and title panel are hidden.
        if(getErpNumber(billTypeId).equalsIgnoreCase("kdcc")){
            hideSubViewToolBar();

        }

        // Only the assigned person may act on the task; the result decides whether the action
        // buttons stay visible.
        boolean samePerson =isSamePerson(personid);

        // The init steps fill separate controls; initCheckPoints and initAttachments depend on the
        // state value cached above, and initAuditRecord is given the source task id, not the
        // quality task id.
        initControlsState(tagPageFrom, state, samePerson);
        initReformPerson(taskid, reformperson, state);
        initCheckPoints(taskid, sampraryLibId, state);
        initAttachments(state);
        initApprovalHandleMsg(formShowParameter);
        initAuditRecord(sourcetaskid,billTypeId);
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Close is handled before the load check, so the page can always be closed even while the
        // bill is still loading.
        if ("close".equalsIgnoreCase(key)) {
            return;
        }

        // "true" 表示单据页面仍在加载中
        String isload = this.getPageCache().get("SSC_FORM_ISLOAD");
        // openNextBillView sets this flag to "true" and openEmbedView sets it to "false", so an
        // embedded bill passes this check at once while a child bill form must first have its flag
        // changed from "true".
        if (StringUtils.isBlank(isload) || "true".equals(isload)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("页面未加载完全，请稍后重试...", "QualityCheckTaskParentPlugin_2",
                            "ssc-task-formplugin", new Object[0]));
            return;
        }

        String billID = this.getPageCache().get("billID");
        String entityNumber = this.getPageCache().get("metadatatType");

        // The flow chart comes from the external ERP's URL for embedded bills and from the child
        // bill view otherwise.
        if ("viewflowchart".equalsIgnoreCase(key)) {
            if (isEmbedBill()) {
                openEmbBillFlowChart();
            }else{
                openNoEmbBillFlowChart();
            }

        } else if ("bar_image".equalsIgnoreCase(key)) {
            viewphoto();
        }else if("uplook".equalsIgnoreCase(key)){
            if(isEmbedBill()){
                this.getView().showTipNotification(ResManager.loadKDString("嵌入式单据暂不支持该功能。",
                        "QualityCheckTaskParentPlugin_33", "ssc-task-formplugin", new Object[0]));
                return;
            }

            // executeOperate resolves the real operation key for the trackup type on the bill
            // entity before invoking it on the child view.
            this.executeOperate(entityNumber, "trackup");
        }else if("downlook".equalsIgnoreCase(key)){
            if(isEmbedBill()){
                this.getView().showTipNotification(ResManager.loadKDString("嵌入式单据暂不支持该功能。",
                        "QualityCheckTaskParentPlugin_33", "ssc-task-formplugin", new Object[0]));
                return;
            }
            this.executeOperate(entityNumber, "trackdown");
        }
        else if("viewvoucher".equalsIgnoreCase(key)){
            if(isEmbedBill()){
                this.getView().showTipNotification(ResManager.loadKDString("嵌入式单据暂不支持该功能。",
                        "QualityCheckTaskParentPlugin_33", "ssc-task-formplugin", new Object[0]));
                return;
            }
            this.executeOperate(entityNumber, "tracevoucher");
        }


    }

    /**
     * 打开嵌入式单据流程图
     */
    private void openEmbBillFlowChart() {
        // The URL comes from the ERP task facade; an empty result shows an error and opens
        // nothing.
        String url = getEmbWFCharUrl();
        if(kd.bos.util.StringUtils.isEmpty(url)){
            this.getView().showErrorNotification(ResManager.loadKDString("嵌入单据流程图url为空。",
                    "QualityCheckTaskParentPlugin_34", "ssc-task-formplugin", new Object[0]));
            return;
        }
        this.getView().openUrl(url);
    }

    /**
     * Builds the workflow chart URL for an embedded bill; a task from the completed pool is asked
     * for as history, any other pool type as a live task.
     */
    private String getEmbWFCharUrl() {
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        String pooltype = (String) this.getView().getFormShowParameter().getCustomParam("pooltype");
        // The pool type arrives under pooltype or, when opened from the my-task page, under
        // pooltype-mytask; a missing value counts as not completed.
        if(pooltype==null){
            pooltype = (String) this.getView().getFormShowParameter().getCustomParam("pooltype-mytask");
        }
        boolean isHis = false;
        if(TaskPoolTypeEnum.COMPLETE.getValue().equalsIgnoreCase(pooltype)){//已完成任务
            isHis = true;
        }else{//待处理、待抢
            isHis = false;
        }

        // getErpNumberAndCacheBindNum caches the ERP number after the first lookup, so repeated
        // clicks do not query task_taskbill again.
        TaskFacade taskFacade = ErpFactory.getTaskFacade(getErpNumberAndCacheBindNum());
        log.info("kd.ssc.task.formplugin.QualityCheckTaskParentPlugin.getEmbWFCharUrl taskID:" + taskId + ";isHis:" + isHis);
        String url = taskFacade.getEmbedWFUrl(taskId, isHis);
        log.info("kd.ssc.task.formplugin.QualityCheckTaskParentPlugin.getEmbWFCharUrl end");
        return  url;
    }

    /**
     * Uses the child bill view cached under sompageid: for the EAS ERP the flow chart is built
     * from the cached bill id, otherwise the workflow service shows it for the id of the child
     * view's data entity.
     */
    private void openNoEmbBillFlowChart() {

        IFormView subView = this.getView().getViewNoPlugin(this.getPageCache().get("sompageid"));
        DynamicObject billData = subView.getModel().getDataEntity(true);

        // getErpNumber(null) takes the bill type id from the cache, and because the result is
        // lower case the comparison ignores case.
        if (getErpNumber(null).equalsIgnoreCase(
                "EAS")) {
            ViewFlowchartUtil.viewFlowchart(log, subView, this.getPageCache().get("billID"), this.getView());
        } else {

            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billData.get("id"));
        }
    }

    /**
     * Decides which action buttons stay visible. From the management page, or for a user other
     * than the assignee, everything is read-only and qcpend is 1. Otherwise only the my-task page
     * changes anything: a paused state hides save and submit and sets qcpend to 1, any other state
     * sets qcpend to 0, and a completed check hides save, submit and pending. When the assignee
     * opens the page without either page marker, nothing is hidden.
     */
    private void initControlsState( String pageTag, String state,boolean samePerson) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        if (!"ismanagepage".equalsIgnoreCase(pageTag) && samePerson) {
            if ("mytask".equalsIgnoreCase(pageTag)) {
                List<String> pauseState = Arrays.asList(TaskStateEnum.PAUSE_CHECKING.getValue(),
                        TaskStateEnum.PAUSE_RECTIFYING.getValue(),
                        TaskStateEnum.PAUSE_REVIEW.getValue());
                if (pauseState.contains(state)) {// 你已经挂起，只允许取消挂起
                    view.setVisible(Boolean.FALSE, new String[] {"save", "checksubmit", "subandnext","nexttask"});
                    model.setValue("qcpend", 1);
                } else {// 可以设置挂起
                    model.setValue("qcpend", 0);
                }

                if(StringUtils.equals(TaskStateEnum.QUA_CHECK_COMPLETED.getValue(),state)){
                    view.setVisible(Boolean.FALSE, new String[] {"save", "checksubmit",  "bar_pending"});
                }
            }
        } else {
            // 审批页面或非当前处理人只能查看
            view.setVisible(Boolean.FALSE, new String[] { "save", "checksubmit", "bar_pending", "subandnext","bar_nexttask" });

            model.setValue("qcpend", 1);
        }

        // The approval opinion, inner message and rule selectors are disabled on every path,
        // whatever the page source or user.
        this.getView().setEnable(Boolean.FALSE , new String[] {"opinion", "innermsg", "selectbreakrule", "selectsubscorerule"});
    }



    /**
     * Looks up the task bill type in task_taskbill and returns the number of its external ERP in
     * lower case. A null argument makes it read billtypeid from the page cache; unlike
     * getErpNumberAndCacheBindNum it queries on every call.
     */
    protected String getErpNumber(Long billtypeid) {
        if (billtypeid == null) {
            String billTypeIdStr = this.getPageCache().get("billtypeid");
            billtypeid = (billTypeIdStr == null ? null : Long.valueOf(billTypeIdStr));
        }
        ORM orm = ORM.create();
        DynamicObject billType = orm.queryOne("task_taskbill", // 任务单据类型
                "id,externalerp.id,externalerp.number",
                new QFilter[] { new QFilter("id", "=", billtypeid) });
        String erpNumber = (String) billType.get("externalerp.number");
        return erpNumber.toLowerCase();
    }

    /**
     * 隐藏子页面顶部按钮区域
     */
    private void hideSubViewToolBar(){
        // Does nothing when no child view is registered under sompageid, for example when the bill
        // is embedded; otherwise it hides every toolbar and the title panel and pushes the changes
        // to the client.
        IFormView iFormView = this.getView().getViewNoPlugin(this.getPageCache().get("sompageid"));
        if(iFormView!=null){
            Control rootControl = iFormView.getRootControl();
            interceptAndHideToolbar(rootControl);
            iFormView.setVisible(false, "titlepanelflex");
            this.getView().sendFormAction(iFormView);
        }

    }

    /**
     * 查找并隐藏子页面上按钮区域
     * @param rootControl
     */
    private void interceptAndHideToolbar(Control rootControl){
        // Walks the control tree breadth first, using the list as a queue: each container's items
        // are appended to the end, each toolbar is hidden in the child view, and the head is
        // removed, so the loop ends once every reachable control has been visited.
        List<Control> controlList = new ArrayList<>();
        controlList.add(rootControl);
        while (controlList.size() > 0){
            Control control = controlList.get(0);
            if (control instanceof Toolbar) {
                IFormView subview = this.getView().getViewNoPlugin(this.getPageCache().get("sompageid"));
                subview.setVisible(false, control.getKey());
                this.getView().sendFormAction(subview);
            } else if (control instanceof Container) {
                controlList.addAll(((Container) control).getItems());
            }
            controlList.remove(0);
        }
        for (Control control : controlList) {
            if (control instanceof Container) {
                controlList.addAll(((Container) control).getItems());
                controlList.remove(control);
            } else if (control instanceof Toolbar) {
                this.getView().setVisible(false, control.getKey());
                controlList.remove(control);
            }
        }
    }

    /**
     * Chooses the default reform person. For a completed check the passed value is shown
     * unchanged. Otherwise the task row decides: for an auto-processed task without a reform
     * person, scheme rule "1" takes the task's own handler and rule "0" takes the worker with the
     * least rectification workload. In every other case, including a missing task row, the passed
     * value is kept.
     */
    private void initReformPerson(Long taskid, String reformperson, String state) {
        String entityName = "task_task";
        if (TaskStateEnum.QUA_CHECK_COMPLETED.getValue().equals(state)) {
            this.getModel().setValue("reformperson", reformperson);
            return;
        }
        // 获取人员信息
        QFilter filterTaskId = new QFilter("id", "=", taskid);
        DynamicObject task =
                BusinessDataServiceHelper.loadSingle(entityName,
                        "id,personid,reformperson,autoprocess,autoprocessforcheck,sourcetaskid,qualitysamplelibrary.id",
                        new QFilter[] { filterTaskId });
        // 设置缺省整改人员
        if(task != null){
            boolean autoprocess = task.getBoolean("autoprocess");
            // A reform person id of "0" is treated like a blank one, so both count as no reform
            // person yet.
            String oriReformperson = task.getString("reformperson.id");
            Long libId = task.getLong("qualitysamplelibrary.id");
            DynamicObject qcScheme  = QualityCheckSchemeUtil.getQualityCheckScheme(libId);
            String disrule = qcScheme.getString("disrule");
            // Both branches require autoprocess and an empty reform person; only the scheme's
            // disrule value selects between the task's own handler and the workload query.
            if(autoprocess && "1".equals(disrule) && (StringUtils.isBlank(oriReformperson) || "0".equals(oriReformperson))){
                //不走负载均衡
                reformperson = task.getString("personid.id");
            }else if(autoprocess && "0".equals(disrule) && (StringUtils.isBlank(oriReformperson) || "0".equals(oriReformperson))){
                //组装工作量查询实体
                String selectFields = "id,tasktypeid,billtype,state,orgid,sscid";
                // The source task's history row supplies the task type, bill type, org and service
                // centre that limit which workers the workload query considers.
                Long sourcetaskid = task.getLong("sourcetaskid");
                List<String> tTypeBTypeList = new ArrayList<>();
                List<String> orgIDList = new ArrayList<>();
                List<String> sscList = new ArrayList<>();
                // 获取人员信息
                ORM orm = ORM.create();
                QFilter filterHistoryTaskId = new QFilter("id", "=", sourcetaskid);
                DynamicObject taskHistory = orm.queryOne("task_taskhistory",
                        selectFields, new QFilter[]{filterHistoryTaskId});
                // Task type and bill type are joined with a comma into one key, for example task
                // type 12 and bill type 34 give "12,34".
                String tTypeBType = taskHistory.getString("tasktypeid") + "," + taskHistory.getString("billtype");
                tTypeBTypeList.add(tTypeBType);
                orgIDList.add(taskHistory.getString("orgid"));
                sscList.add(taskHistory.getString("sscid"));
                //查询处理人工作量
                UserWorkLoadFormPlugin workload = new UserWorkLoadFormPlugin();
                workload.setTaskSscGlList(sscList);
                workload.setTaskOrgList(orgIDList);
                workload.settIDTTypeBTypeGlList(tTypeBTypeList);
                // Robots are excluded, the current task id is passed and rectification mode is set
                // before asking for the worker with the minimum workload.
                workload.setExceptRebots(true);//去除机器人
                workload.setTaskIds(Collections.singletonList(taskid));
                workload.setRectification(true);
                WorkerStatusPojo workerStatusPojo = workload.queryReformerMinWorkload();
                // The reform person is cleared first, so when the workload query finds no worker
                // the field ends up empty rather than keeping the passed value.
                reformperson = null;
                if(workerStatusPojo != null){
                    reformperson = workerStatusPojo.getUserId().toString();
                }
            }
        }
        this.getModel().setValue("reformperson", reformperson);
    }

    /**
     * 根据不同的任务状态，展示质检项
     *
     * @param state
     * @param sampleLibId
     * @param taskid
     */
    private void initCheckPoints(Long taskid, String sampleLibId, String state) {
        // An unknown state leaves every check-point grid empty.
        TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
        if (taskState == null) {
            return;
        }

        // Distribution and checking states, paused or not, fill the editable check grid;
        // rectifying states split points into fail, reform-pass and success tabs; review and
        // completed states use the same three tabs with the review columns.
        switch (taskState) {
            case TO_BE_DIS:
            case TO_BE_MANUAL_DIS:
            case DIS_EXCEPTION:
            case PAUSE_CHECKING:
            case CHECKING: // 待质检
                this.getCheckPoints(taskid, sampleLibId);
                break;
            case PAUSE_RECTIFYING:
            case RECTIFYING: // 待整改
                initRectifyCheckPoints(taskid, sampleLibId);
                break;
            case PAUSE_REVIEW:
            case REVIEW: // 待复核
            case QUA_CHECK_COMPLETED: // 质检完成优先考虑复核的质检点
                initRecviewCheckPoints(taskid, sampleLibId);
                break;
            default:
                break;
        }
    }

    /**
     * Quality-check attachments are stored under point id 0 and rectification attachments under
     * point id 1 in task_qcattachment; getAttachmentId returns null when none exist, which clears
     * the field.
     */
    private void initAttachments(String state) {
        IDataModel model = this.getModel();
        String taskId = this.getPageCache().get("taskid");
        long taskIdInt = Long.parseLong(taskId);
        // 获取质检附件
        Object[] attachmentIds = this.getAttachmentId(taskIdInt, null, Collections.singletonList(0L));
        model.setValue("qcattachment", attachmentIds);

        // 整改附件
        List<String> rectifyStateList = Arrays.asList(TaskStateEnum.RECTIFYING.getValue(),
                TaskStateEnum.REVIEW.getValue(),
                TaskStateEnum.QUA_CHECK_COMPLETED.getValue());
        // Rectification attachments load only in rectifying, review and completed states; the
        // paused rectifying state is not in this list.
        if (rectifyStateList.contains(state)) {
            Object[] rectifyattachmentIds = this.getAttachmentId(taskIdInt, null, Collections.singletonList(1L));
            model.setValue("rectifyattachment", rectifyattachmentIds);
        }
    }

    /**
     * 保存附件
     *
     * @param attachmentKey 附件字段名称
     * @param taskId 任务id
     * @param pointId 质检点id
     *
     */
    public void fireSaveAttachments(String attachmentKey, long taskId, long pointId) {
        // Reads the attachment panel named by attachmentKey and saves it under the given task and
        // point; an empty panel skips saving, so rows already stored stay untouched.
        IDataModel model = getModel();
        DynamicObjectCollection attachemnts = (DynamicObjectCollection) model.getValue(attachmentKey);// 附件面板
        String formID = this.getView().getEntityId();
        if (attachemnts.size() > 0) {
            this.saveAttachmentsExt(attachemnts, taskId, formID, pointId);
        }

    }

    /**
     * 质检任务是否成功
     *
     * @param taskid
     * @param sampleLibId
     * @return
     */
    public boolean isQualityTaskSuccess(Long taskid, String sampleLibId) {
        // Returns true only when the scheme of the sample library has check points and every
        // point's latest check-type ("0") record passes isCheckSuccessPoints. A blank library id
        // or a scheme without points gives false. With three points where the second fails, the
        // loop returns false at the second point without testing the third.
        if (StringUtils.isBlank(sampleLibId)) {
            return false;
        }
        Long libId = Long.valueOf(sampleLibId);
        DynamicObject checkscheme = QualityCheckSchemeUtil.getQualityCheckScheme(libId);
        DynamicObjectCollection points = checkscheme.getDynamicObjectCollection("cpentry");
        if (points == null || points.size() == 0) {
            return false;
        }

        Set<Long> pointIds = new HashSet<Long>();
        for (DynamicObject item : points) {
            long pointId = (long) item.get("cpname.id");
            pointIds.add(pointId);
        }

        // One query fetches the ordered records for all points, keyed by point id, so each point's
        // result is looked up in the map rather than queried one by one.
        Map<Long, DynamicObject> dyMessageRecordCol =
                QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(pointIds, taskid, Collections.singletonList("0"));

        for (DynamicObject item : points) {
            long pointId = (long) item.get("cpname.id");
            boolean isSuccessPoint = QualityCheckSchemeUtil.isCheckSuccessPoints(dyMessageRecordCol.get(pointId));
            if (!isSuccessPoint) {
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化复核质检点
     *
     * @param taskid
     * @param sampleLibId
     */
    private void initRecviewCheckPoints(Long taskid, String sampleLibId) {
        if (StringUtils.isBlank(sampleLibId)) {
            return;
        }
        Long libId = Long.valueOf(sampleLibId);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        IFormView view = getView();
        DynamicObject checkscheme = QualityCheckSchemeUtil.getQualityCheckScheme(libId);
        DynamicObjectCollection points = checkscheme.getDynamicObjectCollection("cpentry");
        if (points == null || points.size() == 0) {
            return;
        }
        // 按列表显示
        List<DynamicObject> successPoints = new ArrayList<DynamicObject>();// 标记为复核成功
        List<DynamicObject> rectifyPassPoints = new ArrayList<DynamicObject>();// 复核整改通过
        List<DynamicObject> rectifyRebackPoints = new ArrayList<DynamicObject>();// 复核退回整改
        Set<Long> pointIds = new HashSet<Long>();
        for (DynamicObject item : points) {
            long pointId = (long) item.get("cpname.id");
            pointIds.add(pointId);

        }
        Map<Long, DynamicObject> dyRecordMessageCol =
                QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(pointIds, taskid, Collections.singletonList("0"));

        for (DynamicObject item : points) {
            long pointId = (long) item.get("cpname.id");
            boolean isSuccessPoint = QualityCheckSchemeUtil.isCheckSuccessPoints(dyRecordMessageCol.get(pointId));
            if (isSuccessPoint) {
                successPoints.add(item);
            } else {
                if (QualityCheckSchemeUtil.isRectifyPassPoints(dyRecordMessageCol.get(pointId))) {// 最终整改通过的点
                    rectifyPassPoints.add(item);
                } else {// 其他都归类为失败点
                    rectifyRebackPoints.add(item);
                }
            }
        }
        // 质检失败并复核退回整改
        if (rectifyRebackPoints.size() > 0) {
            view.setVisible(Boolean.TRUE, "qcfailtab");
            Set<Long> rectfiPointIds = new HashSet<Long>(10);
            for (DynamicObject item : rectifyRebackPoints) {
                rectfiPointIds.add(item.getLong("cpname.id"));
            }
            // 获取对应质检点的质检结果信息（一条）
            Map<Long, DynamicObject> dyMessageRecordCol =
                    QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(rectfiPointIds, taskid,
                            Collections.singletonList("0"), new QFilter("rebackcount", "=", 0));// 获取旧的记录

            Map<Long, DynamicObject> dyNewMessageRecordCol =
                    QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(rectfiPointIds, taskid,
                            Collections.singletonList("1"), new QFilter("rebackcount", "=", 1));// 获取复核退回整改的记录
            // 获取质检点
            Map<Long, DynamicObject> ckPointMap = QualityCheckSchemeUtil.getCheckPointMap(pointIds);
            String ckName = null;
            String ckDescription = null;
            long checkPoint = 0;
            // Rows are collected in a TableValueSetter keyed by field name and row index, created
            // in one batch between beginInit and endInit, and the grid is then redrawn with
            // updateView.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i < rectifyRebackPoints.size(); i++) {
                checkPoint = (long) rectifyRebackPoints.get(i).get("cpname.id");
                vs.set("pointid", checkPoint, i);
                DynamicObject dyCheckPoint = ckPointMap.get(checkPoint);
                ckName = dyCheckPoint.getString("name");
                ckDescription = dyCheckPoint.getString("description");
                vs.set("description", String.format("- %s", ckDescription), i);
                // Rows are numbered from 1 in list order, for example the first failed point named
                // Amount shows as "1. Amount", and its description gets a leading "- ".
                vs.set("name", String.format("%d. %s", (i + 1), ckName), i);
                DynamicObject checkRecordRectify = dyNewMessageRecordCol.get(checkPoint);// 复核
                if (checkRecordRectify != null) {
                    // 有复核记录，处理方法使用复核的处理方法
                    String handlemethod = checkRecordRectify.getString("handlemethod");
                    vs.set("handlemethod", handlemethod, i);
                    // 复核申诉处理
                    if ("2".equals(handlemethod)) {// 1：整改完成，2：申诉
                        vs.set("handlemethodname",
                                ResManager.loadKDString("【申诉】", "QualityCheckTaskParentPlugin_16",
                                        "ssc-task-formplugin", new Object[0]),
                                i);
                        String checkinfo =
                                ResManager.loadKDString("申诉通过", "QualityCheckTaskReviewPlugin_8",
                                        "ssc-task-formplugin", new Object[0]);
                        vs.set("checkinfo", checkinfo, i);
                    } else {
                        vs.set("handlemethodname",
                                ResManager.loadKDString("【整改完成】", "QualityCheckTaskParentPlugin_17",
                                        "ssc-task-formplugin", new Object[0]),
                                i);
                        String checkinfo =
                                ResManager.loadKDString("整改通过", "QualityCheckTaskReviewPlugin_9",
                                        "ssc-task-formplugin", new Object[0]);
                        vs.set("checkinfo", checkinfo, i);
                    }

                    DynamicObjectCollection entities = checkRecordRectify.getDynamicObjectCollection("entryentity");
                    // Each entry overwrites the same cell, so the last entry's message is the one
                    // kept.
                    for (DynamicObject dy : entities) {
                        String declare = dy.getString("message");
                        vs.set("checkdeclare", declare, i);
                    }
                }

                DynamicObject checkRecordInfo = dyMessageRecordCol.get(checkPoint);
                if (checkRecordInfo != null) {
                    String reviewmethod = checkRecordInfo.getString("reviewmethod");
                    // A saved review method "3" marks the row as sent back for rectification; any
                    // other value, or no saved record at all, marks it as passed.
                    if ("3".equals(reviewmethod)) {//退回整改
                        vs.set("checkreback", true, i);
                    } else {//第一次就是质检失败，复核后失败
                        vs.set("checkpass", true, i);
                    }

                    DynamicObjectCollection entities = checkRecordInfo.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dy : entities) {
                        String declare = dy.getString("message");
                        vs.set("checkinfo", declare, i);
                    }
                } else {
                    vs.set("checkpass", true, i);
                }
            }

            model.batchCreateNewEntryRow("entryentityfail", vs);
            model.endInit();
            view.updateView("entryentityfail");
        } else {
            view.setVisible(Boolean.FALSE, "qcfailtab");
        }

        // 复核整改通过的质检点
        this.initTabCheckPoints(model, view, taskid, rectifyPassPoints, "qcreformpasstab", "entryentityreform", 2);
        // 复核质检成功的质检点
        this.initTabCheckPoints(model, view, taskid, successPoints, "qcsuccesstab", "entryentitysuccess", 1);
    }

    /**
     * 初始化整改质检点
     *
     * @param taskid
     * @param sampleLibId
     */
    private void initRectifyCheckPoints(Long taskid, String sampleLibId) {
        if (StringUtils.isBlank(sampleLibId)) {
            return;
        }
        Long libId = Long.valueOf(sampleLibId);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        IFormView view = getView();
        DynamicObject checkscheme = QualityCheckSchemeUtil.getQualityCheckScheme(libId);
        DynamicObjectCollection points = checkscheme.getDynamicObjectCollection("cpentry");
        if (points == null || points.size() == 0) {
            return;
        }

        List<DynamicObject> successPoints = new ArrayList<DynamicObject>();// 标记为复核成功
        List<DynamicObject> failPoints = new ArrayList<DynamicObject>();// 失败点（待整改或申诉）
        List<DynamicObject> reformPassPoints = new ArrayList<DynamicObject>();// 整改通过的点
        Set<Long> pointIds = new HashSet<Long>();
        for (DynamicObject item : points) {
            long pointId = (long) item.get("cpname.id");
            pointIds.add(pointId);
        }
        Map<Long, DynamicObject> dyRecordMessageCol =
                QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(pointIds, taskid, Collections.singletonList("0"));

        for (DynamicObject item : points) {
            long pointId = (long) item.get("cpname.id");
            boolean isSuccessPoint = QualityCheckSchemeUtil.isCheckSuccessPoints(dyRecordMessageCol.get(pointId));
            if (isSuccessPoint) {
                successPoints.add(item);
            } else {
                if (QualityCheckSchemeUtil.isRectifyPassPoints(dyRecordMessageCol.get(pointId))) {// 最终整改通过
                    reformPassPoints.add(item);
                } else {// 其他都归类为失败点
                    failPoints.add(item);
                }
            }
        }
        // 质检失败的点
        if (failPoints.size() > 0) {
            view.setVisible(Boolean.TRUE, "qcfailtab");
            Set<Long> failPointIds = new HashSet<Long>(10);
            for (DynamicObject item : failPoints) {
                failPointIds.add(item.getLong("cpname.id"));
            }
            // 获取对应质检点的质检结果信息（一条）
            Map<Long, DynamicObject> dyoldMessageRecordCol = QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(failPointIds,
                    taskid, Collections.singletonList("0"));
            Map<Long, DynamicObject> dynewMessageRecordCol = QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(failPointIds,
                    taskid, Collections.singletonList("1"));

            // 获取质检点
            Map<Long, DynamicObject> ckPointMap = QualityCheckSchemeUtil.getCheckPointMap(pointIds);
            String ckName = null;
            String ckDescription = null;
            long checkPoint = 0;
            model.beginInit();
            TableValueSetter tvs = new TableValueSetter();
            for (int i = 0; i < failPoints.size(); i++) {
                checkPoint = (long) failPoints.get(i).get("cpname.id");
                tvs.set("pointid", checkPoint, i);
                DynamicObject dyCheckPoint = ckPointMap.get(checkPoint);
                ckName = dyCheckPoint.getString("name");
                ckDescription = dyCheckPoint.getString("description");
                tvs.set("description", String.format("- %s", ckDescription), i);
                tvs.set("name", String.format("%d. %s", (i + 1), ckName), i);
                DynamicObject checkRecordInfo = dyoldMessageRecordCol.get(checkPoint);
                if (checkRecordInfo != null) {
                    DynamicObjectCollection entities = checkRecordInfo.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dy : entities) {
                        String declare = dy.getString("message");
                        tvs.set("checkdeclare", declare, i);
                    }
                }
                DynamicObject checkRecordRectify = dynewMessageRecordCol.get(checkPoint);
                if (checkRecordRectify != null) {
                    String handlemethod = checkRecordRectify.getString("handlemethod");
                    // Handle method "2" ticks the appeal box and any other value the done box; a
                    // point with no rectify record yet defaults to done.
                    if ("2".equals(handlemethod)) {//申诉
                        tvs.set("checkappeal", true, i);
                    } else {//整改完成
                        tvs.set("checkdone", true, i);
                    }

                    DynamicObjectCollection entities = checkRecordRectify.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dy : entities) {
                        String declare = dy.getString("message");
                        tvs.set("checkinfo", declare, i);
                    }
                } else {
                    tvs.set("checkdone", true, i);
                }
            }
            model.batchCreateNewEntryRow("entryentityfail", tvs);
            model.endInit();
            this.getView().updateView("entryentityfail");
        } else {
            view.setVisible(Boolean.FALSE, "qcfailtab");
        }

        // 质检整改通过的点
        this.initTabCheckPoints(model, view, taskid, reformPassPoints, "qcreformpasstab", "entryentityreform", 2);
        this.initTabCheckPoints(model, view, taskid, successPoints, "qcsuccesstab", "entryentitysuccess", 1);
    }

    /**
     * 初始化不同状态下的质检子tab页
     *
     * @param model
     * @param view
     * @param taskid
     * @param pointsList
     * @param tabPage
     * @param entityEntityTag
     * @param index 字段序号：1->质检成功，2->整改通过
     *
     */
    private void initTabCheckPoints(AbstractFormDataModel model, IFormView view, Long taskid, List<DynamicObject> pointsList,
                                    String tabPage, String entityEntityTag, int index) {
        if (pointsList.size() > 0) {
            view.setVisible(Boolean.TRUE, tabPage);
            Set<Long> pointIds = new HashSet<Long>(10);
            for (DynamicObject item : pointsList) {
                pointIds.add(item.getLong("cpname.id"));
            }
            // 获取对应质检点的质检结果信息（一条）
            Map<Long, DynamicObject> submitMessageRecordDoMap =
                    QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(pointIds, taskid, Collections.singletonList("0"),
                            new QFilter("rebackcount", "=", 1));
            Map<Long, DynamicObject> saveMessageRecordDoMap =
                    QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(pointIds, taskid, Collections.singletonList("0"),
                            new QFilter("rebackcount", "=", 0));
            // 获取质检点
            Map<Long, DynamicObject> ckPointMap = QualityCheckSchemeUtil.getCheckPointMap(pointIds);
            String ckName = null;
            String ckDescription = null;
            long checkPoint = 0;
            // 获取质检结果
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i < pointsList.size(); i++) {
                checkPoint = (long) pointsList.get(i).get("cpname.id");
                vs.set(String.format("pointid%d", index), checkPoint, i);
                DynamicObject dycheckPoint = ckPointMap.get(checkPoint);
                ckName = dycheckPoint.getString("name");
                ckDescription = dycheckPoint.getString("description");
                vs.set(String.format("description%d", index), String.format("- %s", ckDescription), i);
                vs.set(String.format("name%d", index), String.format("%d. %s", (i + 1), ckName), i);
                // 有提交记录的
                DynamicObject submitMessageRecordDo = submitMessageRecordDoMap.get(checkPoint);
                if (submitMessageRecordDo != null) {
                    DynamicObjectCollection entities = submitMessageRecordDo.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dy : entities) {
                        String declare = dy.getString("message");
                        vs.set(String.format("checkinfo%d", index), declare, i);
                    }
                }
                DynamicObject saveMessageRecordDo = saveMessageRecordDoMap.get(checkPoint);
                if (saveMessageRecordDo != null) {
                    DynamicObjectCollection entities = saveMessageRecordDo.getDynamicObjectCollection("entryentity");
                    // The rebackcount test repeats the query's own filter; checknopass is set
                    // inside the entry loop, so a saved record without entries leaves the box at
                    // its default.
                    if ("entryentitysuccess".equals(entityEntityTag) && saveMessageRecordDo.getLong("rebackcount") == 0) {// 质检成功
                        boolean isCheckOk = saveMessageRecordDo.getBoolean("ischeckok");
                        for (DynamicObject dy : entities) {
                            String declare = dy.getString("message");
                            vs.set("checknopass", !isCheckOk, i);
                            vs.set("checkinfo3", declare, i);
                        }
                    }
                }

            }
            model.batchCreateNewEntryRow(entityEntityTag, vs);
            model.endInit();
            this.getView().updateView(entityEntityTag);
        } else {
            view.setVisible(Boolean.FALSE, tabPage);
        }
    }

    /**
     * 获取质检点
     *
     * @param taskid
     * @param sampleLibId
     */
    public void getCheckPoints(Long taskid, String sampleLibId) {
        if (StringUtils.isBlank(sampleLibId)) {
            return;
        }
        Long libId = Long.valueOf(sampleLibId);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject checkscheme = QualityCheckSchemeUtil.getQualityCheckScheme(libId);
        DynamicObjectCollection col = checkscheme.getDynamicObjectCollection("cpentry");
        if (CollectionUtils.isEmpty(col)) {
            return;
        }

        Set<Long> pointIds = new HashSet<Long>();
        for (DynamicObject item : col) {
            pointIds.add(item.getLong("cpname.id"));
        }
        Map<Long, DynamicObject> dyMessageCol = QualityCheckSchemeUtil.getCheckPointRecordColOrderByTime(pointIds, taskid, Collections.singletonList("0"));
        // 获取质检点
        Map<Long, DynamicObject> ckPointMap = QualityCheckSchemeUtil.getCheckPointMap(pointIds);
        Set<Long> noPassPoint = new HashSet<Long>();// 质检不通过的点
        long checkPoint = 0;
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < col.size(); i++) {
            checkPoint = (long) col.get(i).get("cpname.id");
            vs.set("point", checkPoint, i);
            vs.set("pointid", checkPoint, i);
            Boolean ckDefcorrect = ckPointMap.get(checkPoint).getBoolean("defcorrect");
            if (ckDefcorrect) {
                vs.set("checksuccess", true, i);
                vs.set("checkinfo",
                        ResManager.loadKDString("质检合格", "QualityCheckTaskParentPlugin_18", "ssc-task-formplugin",
                                new Object[0]),
                        i);
                // Removing a point that is not in the set does nothing; the add and remove calls
                // keep the set equal to the points whose final state is failing.
                noPassPoint.remove(checkPoint);
            } else {
                noPassPoint.add(checkPoint);
            }

            DynamicObject checkRecordInfo = dyMessageCol.get(checkPoint);
            if (checkRecordInfo != null) {
                if (checkRecordInfo.getBoolean("ischeckok")) {
                    vs.set("checksuccess", true, i);
                    noPassPoint.remove(checkPoint);
                } else {
                    vs.set("checksuccess", false, i);
                    noPassPoint.add(checkPoint);
                }
                DynamicObjectCollection entities = checkRecordInfo.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(entities)) {
                    // Only the first entry's message is shown here, while the tab builders keep
                    // the last entry's message.
                    vs.set("checkinfo", entities.get(0).getString("message"), i);
                }
            }
        }

        model.batchCreateNewEntryRow("entryentitycheck", vs);
        model.endInit();
        getView().updateView("entryentitycheck");

        // nopassnum is cached as a string so other handlers on this page can read the failing
        // count later.
        this.getPageCache().put("nopassnum", noPassPoint.size() + "");
        if (noPassPoint.size() > 0) {// 不通过原因
            this.getView().setVisible(Boolean.TRUE, "nopasslabel");
            this.getView().setVisible(Boolean.FALSE, "allpasslabel");
            model.setValue("allpass", false);
        } else {// 通过合格
            this.getView().setVisible(Boolean.FALSE, "nopasslabel");
            this.getView().setVisible(Boolean.TRUE, "allpasslabel");
            model.setValue("allpass", true);
        }
    }

    /**
     * 根据质检点和条件获取质检记录
     *
     * @param pointid
     * @param taskid
     * @param messageTypes
     *
     */
    public DynamicObject[] getCheckPointCols(long pointid, long taskid, List messageTypes) {
        QFilter filterPoint = new QFilter("point", "=", pointid);
        QFilter filterCheck = new QFilter("qualitycheck", "=", taskid);
        QFilter filterSubmit = new QFilter("rebackcount", "=", 1);
        QFilter filterMessageType = new QFilter("entryentity.messagetype", "in", messageTypes);
        DynamicObject[] checkRecords =
                BusinessDataServiceHelper.load("task_qualitymessagerecord", FIELD_QUALITYMESSAGERECORD,
                        new QFilter[] { filterPoint, filterCheck, filterMessageType, filterSubmit },
                        "entryentity.datetime asc");
        return checkRecords;
    }

    /**
     * 加载质检点的质检记录到审批记录控件
     *
     * @param pointid
     * @param taskid
     *
     */
    @SuppressWarnings("unchecked")
    public void initCheckRecord(long pointid, long taskid, List messageTypes) {
        DynamicObject[] checks = this.getCheckPointCols(pointid, taskid, messageTypes);
        if (checks == null || checks.length == 0) {
            return;
        }
        List<Map<String, Object>> approvalRecordItems = new ArrayList<>();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < checks.length; i++) {
            DynamicObject record = checks[i];
            String handlemethod = record.getString("handlemethod");// 1：整改完成，2：申诉
            String reviewmethod = record.getString("reviewmethod");// 1：整改通过，2：申诉通过，3：退回整改，4：质检不合格
            DynamicObjectCollection cols = record.getDynamicObjectCollection("entryentity");
            if (cols == null || cols.size() == 0) {
                return;
            }

            // 记录信息
            for (DynamicObject row : cols) {
                Map<String, Object> item = new HashMap<>();
                item.put("group", "approved");
                item.put("groupDecisionType", "approve");

                List<Map<String, Object>> childrenItems = new ArrayList<>();
                Map<String, Object> childrenItem = new HashMap<>();
                childrenItem.put("openId", row.get("usercheck.useropenid"));

                //用户头像
                Long checkId = row.getLong("usercheck.id");
                if (checkId != null) {
                    // The avatar service is asked for one user per entry row; an empty path falls
                    // back to COMMON_URL.
                    Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(Collections.singletonList(Long.parseLong(checkId.toString())), true);
                    if (StringUtils.isNotEmpty(userAvatarPath.get(checkId))) {
                        childrenItem.put("avatar", userAvatarPath.get(checkId));
                    } else {
                        childrenItem.put("avatar", COMMON_URL);
                    }
                }
                childrenItem.put("userName", row.get("usercheck.name"));
                String messageType = row.getString("messagetype");
                // 质检结果
                String operation = this.getOperation(messageType, handlemethod, reviewmethod);
                String decisionType = this.getDecisionType(messageType, reviewmethod);

                // A missing entry time leaves the time field null rather than formatted.
                Date currentTime = (Date) row.getDate("datetime");
                String timeStr = null;
                if (null != currentTime) {
                    timeStr = dateFormat.format(currentTime);
                }

                childrenItem.put("decisionType", decisionType);
                // 处理结果和时间
                childrenItem.put("resultName", operation);
                childrenItem.put("time", timeStr);
                // 处理意见
                childrenItem.put("message", row.get("message"));
                childrenItems.add(childrenItem);
                item.put("children", childrenItems);
                approvalRecordItems.add(item);
            }
        }

        if (!approvalRecordItems.isEmpty()) {
            ApprovalRecord approvalRecord = this.getControl("approvalrecordap");
            Map<String, Object> parameters = new HashMap<>(1);
            // hideMoreChat and isPC are the only display parameters sent to the approval-record
            // control.
            parameters.put("hideMoreChat", true);
            parameters.put("isPC", "true");
            approvalRecord.setParameters(parameters);
            approvalRecord.setData(approvalRecordItems);
        }

    }

    /**
     * Builds the operation label, with "：" inserted at the %s of each resource string. Message
     * type "1" gives the rectify label followed by the appeal tag for handle method "2" or the
     * rectify-done tag otherwise. Any other type is labelled by the review method "1" to "4", and
     * an unknown or empty method gives the plain check label. Example: type "0" with review method
     * "3" gives "：复核【退回整改】".
     */
    private String getOperation(String messageType, String handlemethod, String reviewmethod) {
        StringBuilder sbOperation = new StringBuilder();
        if ("1".equals(messageType)) {
            // 整改记录描述
            sbOperation.append(String.format(ResManager.loadKDString("%s整改", "QualityCheckTaskParentPlugin_19",
                    "ssc-task-formplugin", new Object[0]), "："));
            if ("2".equals(handlemethod)) {
                sbOperation.append(ResManager.loadKDString("【申诉】", "QualityCheckTaskParentPlugin_16",
                        "ssc-task-formplugin", new Object[0]));
            } else {
                sbOperation.append(ResManager.loadKDString("【整改完成】", "QualityCheckTaskParentPlugin_17",
                        "ssc-task-formplugin", new Object[0]));

            }
        } else {
            // 复核中描述
            if ("1".equals(reviewmethod)) {
                sbOperation.append(String.format(ResManager.loadKDString("%s复核【整改通过】", "QualityCheckTaskParentPlugin_20",
                        "ssc-task-formplugin", new Object[0]), "："));
            } else if ("2".equals(reviewmethod)) {
                sbOperation.append(String.format(ResManager.loadKDString("%s复核【申诉通过】", "QualityCheckTaskParentPlugin_21",
                        "ssc-task-formplugin", new Object[0]), "："));
            } else if ("3".equals(reviewmethod)) {
                sbOperation.append(String.format(ResManager.loadKDString("%s复核【退回整改】", "QualityCheckTaskParentPlugin_22",
                        "ssc-task-formplugin", new Object[0]), "："));
            } else if ("4".equals(reviewmethod)) {
                sbOperation.append(String.format(ResManager.loadKDString("%s复核【质检不合格】", "QualityCheckTaskParentPlugin_32",
                        "ssc-task-formplugin", new Object[0]), "："));
            } else {
                sbOperation.append(String.format(ResManager.loadKDString("%s质检", "QualityCheckTaskParentPlugin_23",
                        "ssc-task-formplugin", new Object[0]), "："));
            }
        }
        return sbOperation.toString();
    }

    /**
     * Only a check-type message whose review method is "3" (sent back for rectification) is shown
     * as a rejection; every other combination is an approval.
     */
    private String getDecisionType(String messageType, String reviewmethod) {
        String decisionType = "approve";
        if ("0".equals(messageType) && "3".equals(reviewmethod)) {
            decisionType = "reject";
        }
        return decisionType;
    }

    /**
     * 保存质检结果
     *
     * @param checks
     * @param isSubmit
     * @param messagetype
     * @param taskid
     *
     */
    public boolean saveMessage(DynamicObjectCollection checks, boolean isSubmit, long taskid, String messagetype,
                               String state) {
        // Same as the full overload with no tab marker, so point ids come from pointid and
        // messages from checkinfo.
        return this.saveMessage(checks, isSubmit, taskid, messagetype, state, null);
    }

    /**
     * @param checks
     * @param isSubmit
     * @param taskid
     * @param messagetype
     * @param state
     * @param otherParam
     */
    public boolean saveMessage(DynamicObjectCollection checks, boolean isSubmit, long taskid, String messagetype,
                               String state, String otherParam) {
        if (checks == null || checks.size() == 0) {
            return false;
        }
        RequestContext requestContext = RequestContext.get();
        final Long currentUserId = Long.valueOf(requestContext.getUserId());

        final List<DynamicObject> newCheckRecords = new ArrayList<DynamicObject>();// 新记录
        final List<DynamicObject> existedCheckRecords = new ArrayList<DynamicObject>();// 已经存在的记录
        Integer rebackcount = isSubmit ? 1 : 0;

        Set<Long> pointIds = new HashSet<Long>();
        // 收集质检点ID
        for (DynamicObject dy : checks) {
            // The qcsuccesstab marker switches to the success tab's fields, pointid1 and
            // checkinfo3, and limits the existing records to review method "4".
            if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                pointIds.add(dy.getLong("pointid1"));
            } else {
                pointIds.add(dy.getLong("pointid"));
            }
        }

        QFilter filterPoint = new QFilter("point", "in", pointIds);
        QFilter filterCheck = new QFilter("qualitycheck", "=", taskid);
        QFilter filterMessageType = new QFilter("entryentity.messagetype", "in", Collections.singletonList(messagetype));
        QFilter filterIsNewMessage = new QFilter("entryentity.isnewmessage", "=", 1);
        if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
            QFilter filterReviewMethod = new QFilter("reviewmethod", "=", "4"); // 质检没有通过；
            filterPoint.and(filterReviewMethod);
        }

        Map<Long, DynamicObject> messageRecordMap = new HashMap<>();
        Map<Long, DynamicObject> oldMessageRecordMap = new HashMap<>();

        DynamicObject[] dyMessageRecordCol =
                BusinessDataServiceHelper.load("task_qualitymessagerecord", FIELD_QUALITYMESSAGERECORD,
                        new QFilter[] { filterPoint, filterCheck, filterMessageType, filterIsNewMessage });
        if (dyMessageRecordCol != null && dyMessageRecordCol.length > 0) {
            for (DynamicObject item : dyMessageRecordCol) {
                // Records are keyed by point id, so if several match one point the last one loaded
                // is the one updated.
                messageRecordMap.put(item.getLong("point"), item);
            }
        }

        // In review the previous round's records (isnewmessage 0) are also loaded so that the fail
        // tab can keep their ischeckok value.
        if (TaskStateEnum.REVIEW.getValue().equals(state)) { // 获取旧的质检记录
            QFilter filterIsOldNewMessage = new QFilter("entryentity.isnewmessage", "=", 0);
            DynamicObject[] dyOldMessageRecordCol =
                    BusinessDataServiceHelper.load("task_qualitymessagerecord", FIELD_QUALITYMESSAGERECORD,
                            new QFilter[] { filterPoint, filterCheck, filterMessageType, filterIsOldNewMessage });
            if (dyOldMessageRecordCol != null && dyOldMessageRecordCol.length > 0) {
                for (DynamicObject item : dyOldMessageRecordCol) {
                    oldMessageRecordMap.put(item.getLong("point"), item);
                }
            }
        }

        String message = "";
        long pointid;
        for (DynamicObject dy : checks) {
            if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                pointid = dy.getLong("pointid1");
            } else {
                pointid = dy.getLong("pointid");
            }

            if (pointid == 0) {
                continue;
            }

            // 已有记录则更新，否则新建
            DynamicObject checkRecord = messageRecordMap.get(pointid);
            if (checkRecord == null) {// 新建记录，保存后加入到集合newCheckRecords
                checkRecord = BusinessDataServiceHelper.newDynamicObject("task_qualitymessagerecord");
                checkRecord.set("point", pointid);
                checkRecord.set("qualitycheck", taskid);
                newCheckRecords.add(checkRecord);
            } else {// 更新记录
                existedCheckRecords.add(checkRecord);
            }

            if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                message = dy.getString("checkinfo3").trim();
            } else {
                message = dy.getString("checkinfo").trim();
            }

            TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
            switch (taskState) {
                case CHECKING: // 待质检
                {
                    boolean ischeckok = false;
                    boolean ispass = dy.getBoolean("checksuccess");
                    if (ispass) {
                        ischeckok = true;
                    }
                    checkRecord.set("ischeckok", ischeckok);
                    checkRecord.set("rebackcount", rebackcount);
                    // A passing point saved with a blank message gets the standard pass text.
                    if (ischeckok && StringUtils.isBlank(message)) {
                        message =
                                ResManager.loadKDString("质检合格", "QualityCheckTaskParentPlugin_18",
                                        "ssc-task-formplugin", new Object[0]);
                    }
                    break;
                }
                case RECTIFYING: {// 整改中
                    // Done wins over appeal: with both boxes ticked the handle method stays "1",
                    // and only appeal alone gives "2".
                    String handleMethod = "1";
                    boolean isappeal = dy.getBoolean("checkappeal");
                    boolean ischeckdone = dy.getBoolean("checkdone");
                    if (isappeal) {
                        handleMethod = "2";
                    }
                    if (ischeckdone) {
                        handleMethod = "1";
                    }
                    checkRecord.set("handlemethod", handleMethod);
                    checkRecord.set("rebackcount", rebackcount);
                    break;
                }
                case REVIEW: // 复核阶段
                {
                    checkRecord.set("rebackcount", rebackcount);
                    // The success tab writes ischeckok from checknopass and may set review method
                    // "4"; the fail tab keeps the earlier ischeckok and sets the review method
                    // from the pass and send-back boxes.
                    if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                        checkRecord.set("ischeckok", !dy.getBoolean("checknopass"));
                        message = this.setQcSuccessTabCheckRecord(message, dy, checkRecord);
                    } else {
                        DynamicObject oldCheckRecord = oldMessageRecordMap.get(pointid);
                        boolean ischeckok = oldCheckRecord.getBoolean("ischeckok");//使用原来的值
                        checkRecord.set("ischeckok", ischeckok);
                        message = this.setQcFailTabCheckRecord(message, dy, checkRecord);
                    }

                    break;
                }
                default:
                    break;
            }

            DynamicObjectCollection objEntrys = (DynamicObjectCollection) checkRecord.get("entryentity");
            DynamicObject objentry = null;
            // A record whose entry collection is null gets no entry written; an empty collection
            // receives a new row, and otherwise the first row is overwritten.
            boolean isNew;
            if (objEntrys == null) {
                isNew = true;
            } else if (objEntrys.size() == 0) {// 无记录
                objentry = new DynamicObject(objEntrys.getDynamicObjectType());
                isNew = true;
            } else {// 有记录，更新第一条质检记录
                objentry = objEntrys.get(0);
                isNew = false;
            }

            if (objentry != null) {
                objentry.set("message", message);// 质检结果描述
                objentry.set("datetime", new Date());
                objentry.set("messagetype", messagetype);// 质检||整改||复核
                objentry.set("usercheck", currentUserId);
                objentry.set("isnewmessage", 1);
                if (isNew) {
                    objEntrys.add(objentry);
                }
            }

        }

        // Saving happens only after every row has been processed, so an exception in the loop
        // leaves all records of this call unsaved.
        if (newCheckRecords.size() > 0) {
            DynamicObject[] newCheckRecordsArray = new DynamicObject[newCheckRecords.size()];
            SaveServiceHelper.save(newCheckRecords.toArray(newCheckRecordsArray));
        }
        if (existedCheckRecords.size() > 0) {
            DynamicObject[] existedCheckRecordsArray = new DynamicObject[existedCheckRecords.size()];
            SaveServiceHelper.save(existedCheckRecords.toArray(existedCheckRecordsArray));
        }
        return true;
    }

    /**
     * Changes the record only when checknopass is ticked: a blank message becomes the "check
     * failed" text and the review method becomes "4"; otherwise the review method and message are
     * left as they were.
     */
    private String setQcSuccessTabCheckRecord(String message, DynamicObject dy, DynamicObject checkRecord) {
        String reviewmethod;
        boolean checknopass = dy.getBoolean("checknopass");
        if (checknopass) {
            if (StringUtils.isBlank(message)) {
                message =
                        ResManager.loadKDString("质检不合格！", "QualityCheckTaskParentPlugin_31",
                                "ssc-task-formplugin", new Object[0]);
            }
            reviewmethod = "4"; // 质检没有通过；
            checkRecord.set("reviewmethod", reviewmethod);
        }
        return message;
    }

    /**
     * Review method starts at "3" (send back). A ticked pass box gives "2" when the row's handle
     * method is "2" (appeal) and "1" otherwise, each with a default message when blank. A ticked
     * send-back box then forces "3" again, so pass and send-back together give "3". The handle
     * method is read from the grid row, not from the record.
     */
    private String setQcFailTabCheckRecord(String message, DynamicObject dy, DynamicObject checkRecord) {
        String reviewmethod = "3"; // 退回整改
        boolean ispass = dy.getBoolean("checkpass");
        boolean isreback = dy.getBoolean("checkreback");
        String handlemethod = dy.getString("handlemethod");
        if (ispass) {
            if ("2".equals(handlemethod)) { // 申诉通过
                reviewmethod = "2";
                if (StringUtils.isBlank(message)) {
                    message =
                            ResManager.loadKDString("申诉通过。", "QualityCheckTaskParentPlugin_24",
                                    "ssc-task-formplugin", new Object[0]);
                }
            } else { // 整改通过
                reviewmethod = "1";
                if (StringUtils.isBlank(message)) {
                    message =
                            ResManager.loadKDString("整改通过。", "QualityCheckTaskParentPlugin_25",
                                    "ssc-task-formplugin", new Object[0]);
                }
            }

        }
        if (isreback) { // 退回整改
            reviewmethod = "3";
        }

        checkRecord.set("reviewmethod", reviewmethod);

        return message;
    }

    /**
     * 更新质检消息是否是新消息的标记
     *
     * @param checks 质检消息集合
     * @param taskid 质检任务ID
     * @param messagetype 消息类型 0->质检,1->整改,2->复核
     * @param state 任务状态
     * @param changeData 更新参数
     *
     */
    public boolean updateMessageState(DynamicObjectCollection checks, long taskid, String messagetype, String state,
                                      Map<String, Object> changeData) {
        // Same as the full overload with no tab marker, so point ids come from pointid.
        return this.updateMessageState(checks, taskid, messagetype, state, changeData, null);
    }

    /**
     * 更新质检消息是否是新消息的标记
     *
     * @param checks 质检消息集合
     * @param taskid 质检任务ID
     * @param messagetype 消息类型 0->质检,1->整改,2->复核
     * @param state 任务状态
     * @param changeData 更新参数
     * @param otherParam 复核tab页的标识
     *
     */
    public boolean updateMessageState(DynamicObjectCollection checks, long taskid, String messagetype, String state,
                                      Map<String, Object> changeData, String otherParam) {
        if (checks == null || checks.size() == 0 || changeData == null) {
            return false;
        }
        List<DynamicObject> updateMessageList = new ArrayList<DynamicObject>();
        long pointid;
        for (DynamicObject dy : checks) {
            if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                pointid = dy.getLong("pointid1");
            } else {
                pointid = dy.getLong("pointid");
            }

            if (pointid == 0) {
                continue;
            }

            QFilter filterPoint = new QFilter("point", "=", pointid);
            QFilter filterCheck = new QFilter("qualitycheck", "=", taskid);
            QFilter filterMessageType = new QFilter("entryentity.messagetype", "in", Collections.singletonList(messagetype));
            QFilter filterIsNewMessage = new QFilter("entryentity.isnewmessage", "=", 1);
            if (changeData.get("otherFilter") != null) {
                QFilter otherFilter = (QFilter) changeData.get("otherFilter");
                filterPoint.and(otherFilter);
            }
            DynamicObject checkRecord =
                    BusinessDataServiceHelper.loadSingle("task_qualitymessagerecord", FIELD_QUALITYMESSAGERECORD,
                            new QFilter[] { filterPoint, filterCheck, filterMessageType, filterIsNewMessage });
            if (checkRecord == null) {
                continue;
            }

            //退回质检或者整改都要更新isnewmessage
            Object updateCheckResult = changeData.get("updateCheckResult");
            // On the success tab a ticked checknopass means not ok; on the other tabs checkpass is
            // copied directly.
            if (updateCheckResult != null && ((Boolean) updateCheckResult)) {
                if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
                    boolean checknopass = dy.getBoolean("checknopass");
                    checkRecord.set("ischeckok", !checknopass);
                } else {
                    boolean ispass = dy.getBoolean("checkpass");
                    checkRecord.set("ischeckok", ispass);
                }
            }

            DynamicObjectCollection objEntrys = (DynamicObjectCollection) checkRecord.get("entryentity");
            if (objEntrys == null || objEntrys.size() == 0) {
                continue;
            }

            DynamicObject objentry = objEntrys.get(0);
            Object isnewmessage = changeData.get("isnewmessage");
            if (isnewmessage != null) {
                objentry.set("isnewmessage", isnewmessage);
            }

            updateMessageList.add(checkRecord);
        }
        if (updateMessageList.size() > 0) {
            DynamicObject[] needUpdateArray = new DynamicObject[updateMessageList.size()];
            updateMessageList.toArray(needUpdateArray);
            SaveServiceHelper.save(needUpdateArray);
            return true;
        } else {
            return false;
        }

    }

    /**
     * 同步保存任务信息
     *
     * @param taskId
     * @param personid
     * @param pooltype
     * @param state
     * @param orignalperson
     * @param reformperson
     *
     */
    public void saveTask(long taskId, long personid, String pooltype, String state, String orignalperson,
                         String reformperson) {
        final String fields = "id,personid,pooltype,state,qualitystate,orignalperson,reformperson,"
                + "qualitychecktime,qualityresult";
        QFilter filterId = new QFilter("id", "=", taskId);
        DynamicObject task =
                BusinessDataServiceHelper.loadSingle("task_task", // 任务列表
                        fields, new QFilter[] { filterId });
        if (task == null) {
            return;
        }
        task.set("personid", personid);
        task.set("pooltype", pooltype);
        task.set("state", state);
        task.set("qualitychecktime", new Date());

        if (StringUtils.isNotBlank(orignalperson)) { // 原处理人
            task.set("orignalperson", Long.valueOf(orignalperson));
        }
        if (StringUtils.isNotBlank(reformperson)) { // 整改人
            task.set("reformperson", Long.valueOf(reformperson));
        }

        String sampraryLibId = this.getPageCache().get("sampraryLibId");
        if (this.isQualityTaskSuccess(taskId, sampraryLibId)) {
            task.set("qualityresult", Integer.valueOf(1)); // 质检结果
        } else {
            task.set("qualityresult", Integer.valueOf(0));
        }

        SaveServiceHelper.save(new DynamicObject[] { task });
    }

    /**
     * Returns the task only when its id and its sample library both match; otherwise loadSingle
     * gives null.
     */
    public DynamicObject getTask(long taskId, long qualitysamplelibraryId) {
        final String fields = "id,personid,pooltype,qualitystate,orignalperson,reformperson";
        QFilter filterId = new QFilter("id", "=", taskId);
        QFilter filterqualitysamplelibrary = new QFilter("qualitysamplelibrary", "=", qualitysamplelibraryId);
        DynamicObject task = BusinessDataServiceHelper.loadSingle("task_task", fields,
                new QFilter[] { filterId, filterqualitysamplelibrary });
        return task;
    }

    /**
     * 保存已完成的历史任务记录
     *
     * @param taskId
     * @return
     */
    public Object saveQualityHistoryTask(long taskId) {
        return QualityTaskHelper.saveQualityHistoryTask(taskId);
    }

    /**
     * 更新质检|整改|复核记录则后关联更新记录 质检：用于质检时更新质检阶段的消息记录，保证特定节点参与人权限的有效性 整改：用于整改和复核阶段更新 新消息的标记
     *
     * @param taskId
     * @param changeData
     * @return
     */
    public boolean updateMessageRecord(long taskId, Map<String, Object> changeData) {
        return QualityTaskHelper.updateMessageRecord(taskId, changeData);
    }

    /**
     * 更新附件记录
     *
     * @param taskId
     * @param changeData
     * @return
     */
    public boolean updateAttachmentsRecord(long taskId, Map<String, Object> changeData) {
        return QualityTaskHelper.updateAttachmentsRecord(taskId, changeData);
    }

    /**
     * 删除已完成的任务
     *
     * @param taskId
     * @return
     */
    public boolean deleteCompleteTask(long taskId) {
        return QualityTaskHelper.deleteCompleteTask(taskId);
    }

    /**
     * 保存完成状态下的任务信息到历史表
     *
     * @param taskId
     *
     */
    public Object insertQualityTaskHistory(long taskId) {
        final String selectFields = "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,sscid,"
                + "creator,subject,state,innermsg,apprevalmessage,taskcreatetime,"
                + "imageuploadtime,"
                + "receivetime,completetime,personid,tasklevelid,imageok,flagmsg,autoprocess,pooltype,"
                + "expirestate,bizdata_tag,billid,procinstid,coefficient,unpassreasondesc,qualitysamplelibrary,"
                + "qualitystate,orignalperson,reformperson,qualityresult,qualitychecktime,"
                + "sysbillid,multistate,level,extenderp,source,auditor,"
                + "assignid,oldtaskstate,recyclestate,unpassreasonid,"
                + "info,consignerid,flowbackstgid," + "waittime,pausewaittime,rescanwaittime,"
                + "allocatecount,islastaudit,hasallocated,"
                + "createruleid,imagenumber,reverseoprt,oprt,orglongnumber,sourcetaskid,autoprocessforcheck,matchrule,"
                + "firstreceivetime,firstcostwaittime";
        QFilter fiterTaskId = new QFilter("id", "=", taskId);
        QFilter fiterPoolType = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
        DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", // 任务
                selectFields, new QFilter[] { fiterTaskId, fiterPoolType });
        DynamicObject historyTask =
                BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
        historyTask.set("sourcetaskid", taskData.get("sourcetaskid")); // 源任务id
        historyTask.set("subject", taskData.get("subject"));
        historyTask.set("billno", taskData.get("billno"));
        historyTask.set("state", taskData.get("state")); // 任务状态
        historyTask.set("innermsg", taskData.get("innermsg")); // 内部信息
        historyTask.set("billnumber", taskData.get("billnumber"));
        historyTask.set("apprevalmessage", taskData.get("apprevalmessage")); // 审核信息
        historyTask.set("completetime", new Date()); // 完成时间
        historyTask.set("receivetime", taskData.get("receivetime")); // 接单时间
        historyTask.set("firstreceivetime", taskData.get("firstreceivetime")); // 首次接单时间
        historyTask.set("personid", taskData.get("personid")); // 处理人

        historyTask.set("usergroup", taskData.get("usergroup")); // 用户组
        historyTask.set("tasklevelid", taskData.get("tasklevelid")); // 任务级别
        historyTask.set("imageok", taskData.get("imageok"));// 影像上传, 0，待上传，1 已上传
        historyTask.set("flagmsg", taskData.get("flagmsg"));
        historyTask.set("autoprocess", taskData.get("autoprocess"));
        historyTask.set("pooltype", taskData.get("pooltype")); // 任务池id
        historyTask.set("expirestate", taskData.get("expirestate"));
        historyTask.set("creator", taskData.get("creator"));// 创建人
        historyTask.set("sscid", taskData.get("sscid")); // 【SSC】
        historyTask.set("tasktypeid", taskData.get("tasktypeid")); // 【任务类型】
        historyTask.set("billtype", taskData.get("billtype")); // 单据类型
        historyTask.set("orgid", taskData.get("orgid")); // 【组织】
        historyTask.set("createtime", taskData.get("taskcreatetime")); // 【创建时间】
        historyTask.set("taskcreatetime", taskData.get("taskcreatetime")); // 【任务流转用创建时间】
        historyTask.set("imageuploadtime", taskData.get("imageuploadtime")); // 【影像上传时间】
        historyTask.set("costwaittime", taskData.get("costwaittime"));//处理等待时长
        historyTask.set("firstcostwaittime", taskData.get("firstcostwaittime"));//首次处理等待时长
        historyTask.set("resttime", taskData.get("resttime"));//处理总时长

        // 保存单据类型信息
        historyTask.set("bizdata_tag", taskData.get("bizdata_tag"));
        historyTask.set("billid", taskData.get("billid"));
        historyTask.set("procinstid", taskData.get("procinstid"));
        historyTask.set("coefficient", taskData.get("coefficient"));
        historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));

        historyTask.set("qualitystate", taskData.get("qualitystate"));
        historyTask.set("qualitysamplelibrary", taskData.get("qualitysamplelibrary.id"));
        historyTask.set("orignalperson", taskData.get("orignalperson.id"));
        historyTask.set("reformperson", taskData.get("reformperson.id"));
        historyTask.set("qualityresult", taskData.get("qualityresult"));
        historyTask.set("qualitychecktime", taskData.get("qualitychecktime"));

        historyTask.set("sysbillid", taskData.get("sysbillid"));
        historyTask.set("multistate", taskData.get("multistate"));
        historyTask.set("level", taskData.get("level"));

        historyTask.set("extenderp", taskData.get("extenderp"));
        historyTask.set("source", taskData.get("source"));
        historyTask.set("auditor", taskData.get("auditor"));

        historyTask.set("assignid", taskData.get("assignid"));
        historyTask.set("oldtaskstate", taskData.get("oldtaskstate"));
        historyTask.set("recyclestate", taskData.get("recyclestate"));
        historyTask.set("unpassreasonid", taskData.get("unpassreasonid"));
        historyTask.set("info", taskData.get("info"));
        historyTask.set("consignerid", taskData.get("consignerid"));

        historyTask.set("flowbackstgid", taskData.get("flowbackstgid"));
        historyTask.set("waittime", taskData.get("waittime"));
        historyTask.set("pausewaittime", taskData.getDate("pausewaittime"));
        historyTask.set("rescanwaittime", taskData.getDate("rescanwaittime"));
        historyTask.set("allocatecount", taskData.get("allocatecount"));
        historyTask.set("islastaudit", taskData.get("islastaudit"));
        historyTask.set("hasallocated", taskData.get("hasallocated"));
        historyTask.set("createruleid", taskData.get("createruleid"));
        historyTask.set("imagenumber", taskData.get("imagenumber"));

        historyTask.set("reverseoprt", taskData.get("reverseoprt"));
        historyTask.set("oprt", taskData.get("oprt"));

        historyTask.set("orglongnumber", taskData.get("orglongnumber"));
        historyTask.set("autoprocessforcheck", taskData.get("autoprocessforcheck"));
        historyTask.set("matchrule", taskData.get("matchrule"));

        Object[] ret = SaveServiceHelper.save(new DynamicObject[] { historyTask });
        if (ret != null && ret.length > 0) {
            DynamicObject newTask = (DynamicObject) ret[0];
            return newTask.getPkValue();
        }
        return null;
    }

    /**
     * 查看影像
     *
     *
     */
    private void viewphoto() {
        String billID = this.getPageCache().get("billID");
        String billtype = this.getPageCache().get("metadatatType");
        String taskid = this.getPageCache().get("taskid");
        String state = this.getPageCache().get("state");
        boolean isHistory = TaskStateEnum.QUA_CHECK_COMPLETED.getValue().equals(state);
        DynamicObject dataTask = TaskQueryServiceHelper.getDataTask(taskid, isHistory);
        String imageNumber = dataTask.getString("imagenumber");
        String isEdit = "0";
        SscImageServiceHelper.viewphoto(imageNumber,billID, billtype, this.getView(), isEdit);
    }

    /**
     * 更改质检方案
     *
     *
     *
     */
    public boolean changeQualitySampleLib(long sampleLibId, Map<String, Object> changeData) {
        return QualityCheckSchemeUtil.changeQualitySampleLib(sampleLibId, changeData);
    }

    /**
     * 判断质检方案的任务是否全部质检完成，质检完成更新方案状态/配置状态
     *
     * @param sampleLibId
     * @return
     */
    public boolean isCompleteQualityCheckLibrary(long sampleLibId) {
        return QualityCheckSchemeUtil.isCompleteQualityCheckLibrary(sampleLibId);
    }

    /**
     * 是否存在待处理的质检任务
     *
     * @param sampleLibId
     * @return
     */
    public boolean isExistToDoQualityCheckTask(long sampleLibId) {
        return QualityCheckSchemeUtil.isExistToDoQualityCheckTask(sampleLibId);
    }

    /**
     * 切换质检点显示
     *
     */
    public void initPointName() {
        IDataModel model = this.getModel();
        DynamicObjectCollection failChecks = (DynamicObjectCollection) model.getEntryEntity("entryentityfail");
        if (failChecks != null && failChecks.size() > 0) {
            int index = model.getEntryCurrentRowIndex("entryentityfail");
            Object cpName = model.getValue("name", index);
            if (null != cpName) {
                model.setValue("cpname", String.format(
                        ResManager.loadKDString("%s质检记录详情：", "QualityCheckTaskParentPlugin_29", "ssc-task-formplugin", new Object[0]),
                        cpName));
            }

            return;
        }

        DynamicObjectCollection reformChecks = (DynamicObjectCollection) model.getEntryEntity("entryentityreform");
        if (reformChecks != null && reformChecks.size() > 0) {
            int index = model.getEntryCurrentRowIndex("entryentityreform");
            Object cpName = model.getValue("name2", index);
            if (null != cpName) {
                model.setValue("cpname", String.format(
                        ResManager.loadKDString("%s质检记录详情：", "QualityCheckTaskParentPlugin_29", "ssc-task-formplugin", new Object[0]),
                        cpName));
            }

            return;
        }

        DynamicObjectCollection successChecks = (DynamicObjectCollection) model.getEntryEntity("entryentitysuccess");
        if (successChecks != null && successChecks.size() > 0) {
            int index = model.getEntryCurrentRowIndex("entryentitysuccess");
            Object cpName = model.getValue("name1", index);
            if (null != cpName) {
                model.setValue("cpname", String.format(
                        ResManager.loadKDString("%s质检记录详情：", "QualityCheckTaskParentPlugin_29", "ssc-task-formplugin", new Object[0]),
                        cpName));
            }

            return;
        }
    }

    /**
     * 初始化首条质检意见
     *
     */
    public void initFirstQualityAdvice() {
        IDataModel model = this.getModel();
        DynamicObjectCollection checks = null;
        String index = "";
        checks = (DynamicObjectCollection) model.getEntryEntity("entryentityfail");
        if (checks == null || checks.size() == 0) {
            checks = (DynamicObjectCollection) model.getEntryEntity("entryentityreform");
            index = "2";
        }
        if (checks == null || checks.size() == 0) {
            checks = (DynamicObjectCollection) model.getEntryEntity("entryentitysuccess");
            index = "1";
        }

        if (checks == null || checks.size() == 0) {
            return;
        }

        String taskId = this.getPageCache().get("taskid");
        DynamicObject check = checks.get(0);
        String pointName = String.format("pointid%s", index);
        long point = check.getLong(pointName);
        // Message types "0", "1" and "2" load the check, rectify and review messages together.
        this.initCheckRecord(point, Long.parseLong(taskId), Arrays.asList("0", "1", "2"));
    }

    /**
     * 初始化默认显示的tab页
     *
     */
    public void initSelectTab() {
        IDataModel model = this.getModel();
        Tab tabap = this.getControl("tabap");
        String selectTabPage = "";
        DynamicObjectCollection checks = (DynamicObjectCollection) model.getEntryEntity("entryentityfail");
        if (checks == null || checks.size() == 0) {
            checks = (DynamicObjectCollection) model.getEntryEntity("entryentityreform");
        } else {
            selectTabPage = "qcfailtab";
        }

        if (StringUtils.isNotBlank(selectTabPage)) {
            tabap.activeTab(selectTabPage);
            return;
        }

        if (checks == null || checks.size() == 0) {
            checks = (DynamicObjectCollection) model.getEntryEntity("entryentitysuccess");
        } else {
            selectTabPage = "qcreformpasstab";
        }

        if (StringUtils.isNotBlank(selectTabPage)) {
            tabap.activeTab(selectTabPage);
            return;
        }

        if (checks == null) {
            return;
        } else {
            selectTabPage = "qcsuccesstab";
        }

        if (StringUtils.isNotBlank(selectTabPage)) {
            tabap.activeTab(selectTabPage);
            return;
        }
    }

    /**
     ************************************** 影像附件处理****************************
     **/

    /**
     * 保存附件到附件表
     *
     * @param attachemnts
     * @param taskId
     * @param formId
     * @param pointId
     * @return
     *
     */
    public boolean saveAttachmentsExt(DynamicObjectCollection attachemnts, long taskId, String formId, long pointId) {
        if (attachemnts == null || attachemnts.size() == 0) {
            return false;
        }
        // 保存附件面板中的临时附件
        AttachmentFieldServiceHelper.saveTempAttachments(this.getView().getPageId());

        RequestContext requestContext = RequestContext.get();
        final Long currentUserId = Long.valueOf(requestContext.getUserId());

        // 保存任务附件相关信息到数据库表
        QFilter filterTaskId = new QFilter("taskid", "=", taskId);
        // 加入相应质检点判断，防止质检点删除后，数据依然存在的情况
        QFilter filterPointId = new QFilter("pointid", "=", pointId);
        // Filtering on the point as well keeps the attachments of different points, such as 0 for
        // check and 1 for rectification, in separate rows.
        filterTaskId.and(filterPointId);
        DynamicObject dyAttachment = BusinessDataServiceHelper.loadSingle("task_qcattachment", // 任务影像附件实体
                selectAttachmentFields, filterTaskId.toArray());
        if (dyAttachment == null) {// 数据不存在，则新建数据
            dyAttachment = BusinessDataServiceHelper.newDynamicObject("task_qcattachment");
            dyAttachment.set("taskid", taskId);
            dyAttachment.set("pointid", pointId);
        }

        DynamicObjectCollection objEntrys = (DynamicObjectCollection) dyAttachment.get("entryentity");
        Set<Long> allNewEntryIds = new HashSet<>();
        for (DynamicObject item : attachemnts) {
            long attachmentid = item.getLong("fbasedataid_id");
            boolean isNew = true;
            if (objEntrys != null && objEntrys.size() > 0) {
                for (DynamicObject entry : objEntrys) {
                    long entryAttachmentId = entry.getLong("attachmentid");
                    if (entryAttachmentId == attachmentid) {
                        entry.set("modifytime", new Date()); // 修改时间
                        isNew = false;
                        break;
                    }
                }

            }

            // 新附件
            if (isNew) {
                DynamicObject objentry = new DynamicObject(objEntrys.getDynamicObjectType());
                objentry.set("taskformid", formId);
                objentry.set("createtime", new Date()); // 创建时间
                objentry.set("attachmentid", attachmentid);
                objentry.set("userid", currentUserId);
                objEntrys.add(objentry);
            }
            // Every panel id, new or matched, is kept in this set, which the pruning step below
            // uses to decide which stored rows survive.
            allNewEntryIds.add(attachmentid);
        }

        // 移除已经删除的附件
        if (objEntrys != null && objEntrys.size() > 0) {
            Iterator<DynamicObject> it = objEntrys.iterator();
            while (it.hasNext()) {
                DynamicObject dy = it.next();
                long id = dy.getLong("attachmentid");
                if (!allNewEntryIds.contains(id)) {
                    it.remove();
                }
            }
        }

        dyAttachment.set("entryentity", objEntrys);
        SaveServiceHelper.save(new DynamicObject[] { dyAttachment });
        return true;
    }

    /**
     * 获取附件ID
     *
     * @param taskId
     * @param formIds
     * @param pointIds
     * @return
     *
     */
    public Object[] getAttachmentId(long taskId, List<String> formIds, List<Long> pointIds) {
        QFilter filterId = new QFilter("taskid", "=", taskId);
        if (pointIds != null && pointIds.size() > 0) {
            QFilter filterPointId = new QFilter("pointid", "in", pointIds);
            filterId.and(filterPointId);
        }
        DynamicObject dyAttachment = BusinessDataServiceHelper.loadSingle("task_qcattachment", // 任务影像附件实体
                "entryentity.attachmentid", filterId.toArray());
        if (dyAttachment == null) {
            return null;
        }
        DynamicObjectCollection cols = dyAttachment.getDynamicObjectCollection("entryentity");
        if (cols == null || cols.size() == 0) {
            return null;
        }

        Object[] ret = new Object[cols.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = cols.get(i).get("attachmentid");
        }
        return ret;
    }

    /**
     * 保存挂起记录
     *
     * @param taskId
     * @param orgType
     * @param data
     * @return
     *
     */
    public boolean savePauseRecord(long taskId, String orgType, Map<String, Object> data) {
        RequestContext requestContext = RequestContext.get();
        final Long currentUserId = Long.valueOf(requestContext.getUserId());
        QFilter filterId = new QFilter("qctaskid", "=", taskId);
        DynamicObject pauseRecord =
                BusinessDataServiceHelper.loadSingle("task_qcpauserecord", // 质检暂挂
                        selectPauseRecord, new QFilter[] { filterId });
        if (pauseRecord == null) {
            pauseRecord = BusinessDataServiceHelper.newDynamicObject("task_qcpauserecord");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
            String cruDate = sdf.format(new Date());
            pauseRecord.set("number", String.format("%s-%s", "ZJZG", cruDate));
            pauseRecord.set("name", String.format("%s-%s",
                    ResManager.loadKDString("质检暂挂", "QualityCheckTaskParentPlugin_30", "ssc-task-formplugin", new Object[0]),
                    cruDate));
            pauseRecord.set("qctaskid", taskId);
        }
        pauseRecord.set("pauseuser", currentUserId); // 暂挂用户
        pauseRecord.set("orgtype", orgType); // 暂挂时的角色

        Object createTime = data.get("pausecreatetime");
        if (createTime != null) {
            Object oldCreateTime = pauseRecord.get("pausecreatetime");
            if (oldCreateTime == null) {// 只记录一次挂起
                pauseRecord.set("pausecreatetime", createTime);
            }
        }
        Object cancelTime = data.get("pausecanceltime");
        if (cancelTime != null) {
            pauseRecord.set("pausecanceltime", cancelTime);
        }

        SaveServiceHelper.save(new DynamicObject[] { pauseRecord });
        return false;
    }

    /**
     * 设置页面控件状态
     *
     * @param flag
     * @param type
     */
    public void setPageControlState(boolean flag, String type) {
        IFormView view = this.getView();
        if (TaskStateEnum.CHECKING.getValue().equals(type)) {
            view.setEnable(Boolean.valueOf(flag), new String[] { "reformperson", "qcattachment" });
        } else if (TaskStateEnum.RECTIFYING.getValue().equals(type)) {
            view.setEnable(Boolean.valueOf(flag), "rectifyattachment");
        } else if (TaskStateEnum.REVIEW.getValue().equals(type)) {
            view.setEnable(Boolean.valueOf(flag), new String[] { "qcattachment", "rectifyattachment" });
        }

        view.setVisible(Boolean.valueOf(flag), new String[] { "save", "checksubmit" });

    }

    /**
     * 判断任务是否是挂起状态
     *
     * @param taskId
     * @return
     */
    public boolean isPendingState(Long taskId) {
        QFilter filterId = new QFilter("id", "=", taskId);
        DynamicObject task =
                BusinessDataServiceHelper.loadSingle("task_task", "state", new QFilter[] { filterId });
        if (task == null) {
            return false;
        }
        String state = task.getString("state");

        List<String> pauseStateList = Arrays.asList(TaskStateEnum.PAUSE_CHECKING.getValue(),
                TaskStateEnum.PAUSE_RECTIFYING.getValue(),
                TaskStateEnum.PAUSE_REVIEW.getValue());
        if (pauseStateList.contains(state)) {
            return true;
        }
        return false;
    }

    /**
     * 打开单据
     *
     *
     */
    private void openBillView(final String billID, String bindform, Long taskid, String bizdata,boolean isembed) {
        //判断单据是否是嵌入式
        if(isembed){
           openEmbedView(billID);
        }else{
            openNextBillView( billID, bindform,  taskid,  bizdata);
        }
    }

    /**
     * Opens the bill inside billcontainer in view mode with rights granted and the shared-service
     * bill plugin added. The load flag is set to "true" and the child page id is cached before
     * showForm, so itemClick waits and other methods can find the child view under sompageid.
     */
    private void openNextBillView(final String billID, String bindform, Long taskid, String bizdata){
        BillShowParameter parameter = new BillShowParameter();
        if (bizdata != null) {
            parameter.getCustomParams().put("bizdata", bizdata);
        }
        parameter.setPkId(billID);
        parameter.setFormId(bindform);
        parameter.getOpenStyle().setTargetKey("billcontainer");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("taskID", taskid);
        parameter.setCustomParam("billID", billID);
        parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.setHasRight(true);
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillFormShowCustomerPlugin");
        this.getPageCache().put("SSC_FORM_ISLOAD", "true");
        this.getPageCache().put("sompageid", parameter.getPageId());
        this.getView().showForm(parameter);
    }

    private void setEmbedViewVisible() {
        if(!isEmbedBill()){
            this.getView().setVisible(false, "iframeap");
        }
    }

    /**
     * 是否为嵌入式单据
     * @return
     */
    private boolean isEmbedBill() {
        // A missing isembed parameter means not embedded, the same rule afterCreateNewData uses.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Boolean isembed = formShowParameter.getCustomParam("isembed") == null ? Boolean.FALSE : (Boolean) formShowParameter.getCustomParam("isembed");
        return isembed;
    }

    /**
     * 打开嵌入式单据iframe
     * @param billID
     */
    private void openEmbedView(String billID) {
        // The load flag is set to "false" at once because the iframe is not a child form and no
        // load signal is awaited.
        this.getPageCache().put("SSC_FORM_ISLOAD", "false");

        String taskID = this.getPageCache().get("taskid");
        String state = this.getPageCache().get("state");

        TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
        boolean isHis = false;
        // Only a completed check is opened as history; every other state, including unknown ones,
        // opens the live task.
        if(TaskStateEnum.QUA_CHECK_COMPLETED == taskState){
            isHis = true;
        }

        String extUrl = getExtUrl(billID,taskID,isHis);

        IFrame frame = this.getControl("iframeap");
        frame.setSrc(extUrl);
    }

    private String getExtUrl(final String billID, String taskID, boolean isHis) {
        TaskFacade taskFacade = ErpFactory.getTaskFacade(getErpNumberAndCacheBindNum());
        log.info("kd.ssc.task.formplugin.QualityCheckTaskParentPlugin.getExtUrl getEmbedViewUrl billID : " + billID + "; taskID: " + taskID + "; isHis:" + isHis);
        String extUrl = taskFacade.getEmbedViewUrl(billID,taskID,isHis);
        log.info("kd.ssc.task.formplugin.QualityCheckTaskParentPlugin.getExtUrl getEmbedViewUrl end");
        return extUrl;
    }


    /**
     * Returns the cached lower-case ERP number if present; otherwise it reads the bill type from
     * task_taskbill and caches both the ERP number and the bound bill number. It needs billtypeid
     * in the cache, which afterCreateNewData writes.
     */
    private String getErpNumberAndCacheBindNum() {
        String erpNumber = this.getPageCache().get("erpNumber");
        if(this.getPageCache().get("erpNumber") != null){
            return erpNumber;
        }
        String billtypeidStr = this.getPageCache().get("billtypeid");
        long billtypeid = Long.parseLong(billtypeidStr);
        ORM orm = ORM.create();
        DynamicObject billType = orm.queryOne("task_taskbill", // 任务单据类型
                "id,externalerp.id,externalerp.number,bindbill.number",
                new QFilter[] { new QFilter("id", "=", billtypeid) });
        erpNumber = (String) billType.get("externalerp.number");
        String bindbillNumber = (String) billType.get("bindbill.number");
        this.getPageCache().put("erpNumber", erpNumber.toLowerCase());
        this.getPageCache().put("bindbillNumber", bindbillNumber);
        return erpNumber.toLowerCase();
    }


    private boolean isHisTask() {
        Object sourcetaskid = this.getView().getFormShowParameter().getCustomParam("sourcetaskid");
        // A task counts as history when sourcetaskid parses to a number above 0; the value may be
        // of any type whose string form is numeric.
        return sourcetaskid != null && Long.parseLong(sourcetaskid.toString()) > 0L;
    }

    /**
     * 初始化审批信息和内部信息
     *
     * @param formShowParameter
     */
    private void initApprovalHandleMsg(FormShowParameter formShowParameter) {
        // The approval message and inner message come straight from the show parameters;
        // initControlsState has already disabled both fields.
        String apprevalmessage = (String) formShowParameter.getCustomParam("apprevalmessage");// 审核信息
        String innermsg = (String) formShowParameter.getCustomParam("innermsg");// 内部信息
        IDataModel dataModel = this.getModel();
        dataModel.setValue("opinion", apprevalmessage); // 审批信息
        dataModel.setValue("innermsg", innermsg);
    }

    /**
     * 初始化审批记录
     *
     * @param taskId
     * @param billTypeId
     */
    private void initAuditRecord(Long taskId, Long billTypeId) {
        // The audit record form is built from the source task id and shown, while pause records
        // for the same id fill the pauserecordap control.
        boolean isHist = isHisTask();
        FormShowParameter paramEdit = TaskApproveUtil.setAuditRecord(taskId,billTypeId,isHist);
        this.getView().showForm(paramEdit);

        List<Map<String, Object>> approvalRecords = TaskApproveUtil.setPauseRecord(taskId,isHist);
        ApprovalRecord approvalRecord = this.getControl("pauserecordap");
        approvalRecord.setData(approvalRecords);
    }

    /**
     * Compares the logged-in user id with the task's person id as strings; a null or different
     * person id gives false.
     */
    private boolean isSamePerson(String personid) {
        // 当前处理人信息
        String userId = RequestContext.get().getUserId();
        log.info(String.format("isFromWaiteTrackedState(), userId = %s, personid = %s", userId, personid));
        if (StringUtils.isNotEmpty(userId) && userId.equals(personid)) {
            return true;
        }
        return false;

    }

    /**
     * Opens the pending-reason list as a modal over tabap, filtered to the reason base data
     * visible to the service centre of the task's bill. Closing it returns to this plugin under
     * the key action_quality_pause, with the task ids passed along as a custom parameter.
     */
    public void openQualityPendingDialog(final Long taskId) {
        if (taskId == null) {
            return;
        }

        List<Long> taskIds = new ArrayList<>(8);
        taskIds.add(taskId);

        // 挂起面板
        IFormView view = this.getView();
        final ListShowParameter para = new ListShowParameter();
        para.setFormId("task_qc_approvalpending");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        // 获取任务单据信息
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        // 挂起原因列表
        ListFilterParameter filter = new ListFilterParameter();
        // The filter takes the first service centre id that getTaskBillInfo returns for the single
        // task.
        QFilter baseDataFilter =
                BaseDataServiceHelper.getBaseDataFilter("task_qcpendingreason", billInfo.get("sscid").get(0));
        filter.setFilter(baseDataFilter);
        para.setListFilterParameter(filter);
        para.setCloseCallBack(new CloseCallBack(this, "action_quality_pause"));
        para.setCustomParam("taskIds", taskIds);

        view.showForm(para);
    }

    /**
     * Invokes an operation on the child bill view: a key found by findOperate runs with the entity
     * set as the permission item, and with no match the type string itself is invoked.
     * sendFormAction pushes the child view's changes to the client in both cases.
     */
    private void executeOperate(String entityName, String operateType){
        IFormView subView = this.getView().getViewNoPlugin(this.getPageCache().get("sompageid"));
        String operateKey = findOperate(entityName,operateType);
        if(operateKey == null){
            subView.invokeOperation(operateType);
            this.getView().sendFormAction(subView);
            return;
        }
        subView.getFormShowParameter().setPermissionItemId(entityName);
        subView.invokeOperation(operateKey);
        this.getView().sendFormAction(subView);
    }


    /**
     * Looks up the operation keyed by operateType and returns that key when its type matches too;
     * otherwise it scans all operations of the entity and returns the key of the first one whose
     * type matches. A failed first lookup or no match gives null. Example: if trackup is
     * configured under the key mytrackup, then mytrackup is returned.
     */
    private String findOperate(String entityName, String operateType){
        Map<String, Object> operateMetaMap = null;
        try{
            operateMetaMap = EntityMetadataCache.getDataEntityOperate(entityName,operateType);
        }catch (Exception ex){
            return null;
        }
        String operateType_ = (String)operateMetaMap.get("type");
        if(operateType.equalsIgnoreCase(operateType_)){
            return operateType;
        }
        List<Map<String, Object>> operateMetaMapList = EntityMetadataCache.getDataEntityOperate(entityName);
        for(Map<String, Object> operateMap:operateMetaMapList){
            String type = (String)operateMap.get("type");
            if(operateType.equalsIgnoreCase(type)){
                return (String)operateMap.get("key");
            }
        }
        return null;
    }

    /**
     * 删除质检记录
     * @param checks
     * @param taskid
     * @param messagetype
     * @param otherParam
     */
    public boolean deleteMessage(DynamicObjectCollection checks, long taskid, String messagetype,String otherParam){
        if(checks == null || checks.size() == 0){
            return false;
        }
        Set<Long> pointIds = new HashSet<Long>();
        // 收集质检点ID
        for (DynamicObject dy : checks) {
            if(StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)){
                pointIds.add(dy.getLong("pointid1"));
            }else{
                pointIds.add(dy.getLong("pointid"));
            }
        }
        QFilter filterPoint = new QFilter("point", "in", pointIds);
        QFilter filterCheck = new QFilter("qualitycheck", "=", taskid);
        QFilter filterSave = new QFilter("rebackcount", "=", 0);
        QFilter filterMessageType = new QFilter("entryentity.messagetype", "in", Collections.singletonList(messagetype));
        QFilter filterIsNewMessage = new QFilter("entryentity.isnewmessage", "=", 1);
        if (StringUtils.isNotEmpty(otherParam) && "qcsuccesstab".equals(otherParam)) {
            QFilter filterReviewMethod = new QFilter("reviewmethod", "=", "4"); // 质检没有通过；
            filterPoint.and(filterReviewMethod);
        }
        int deleteCount = DeleteServiceHelper.delete("task_qualitymessagerecord",
                new QFilter[]{filterPoint, filterCheck, filterSave, filterMessageType, filterIsNewMessage});
        log.info("删除质检信息记录完成，deleteCount size："+deleteCount);
        return deleteCount > 0;
    }

}
