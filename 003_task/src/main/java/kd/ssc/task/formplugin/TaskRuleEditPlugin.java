/*
 * Edits the rules that decide how tasks are created from a source bill. The parent form holds a
 * card entry of task rows, and each row's detail is edited in an embedded task_taskbill_child page
 * that is linked by the row's childpkid. The page cache carries state between events: currentIndex
 * and childrenPageId locate the open child page, oldbindbill and oldTaskoprt drive the
 * operation-rule binding, and save, cancelChanged, sourceBillIsChanged and isParTask act as flags.
 * Switching rows, adding a row or saving the parent first checks the multi-level task graph, then
 * saves the child page and writes the returned id into childpkid. After a successful save, the
 * flow definition and each child's nexttasks are rebuilt or cleared, the bill status is set and
 * the source bill field is locked.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.OpreationRuleEnum;
import kd.ssc.enums.TaskFieldConfigEnum;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.formplugin.util.MetadataUtil;
import kd.ssc.task.partask.analyzation.ParTaskFlowAnaFromBill;
import kd.ssc.task.partask.meta.ParTaskFlowNodeMeta;
import kd.ssc.task.partask.service.impl.ParTaskFlowServiceImpl;
import kd.ssc.task.partask.util.ParTaskFlowVerifyUtil;

/**
 * <p/>
 * 类的用途：  任务生成规则配置插件
 */
public class TaskRuleEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, ItemClickListener,
        BeforeF7SelectListener, BeforeQuickAddNewListener{

    /**
     * Description:日志记录
     */
    private static final Log log = LogFactory.getLog(TaskRuleEditPlugin.class);
    /**
     * Description:共享中心职能类型
     */
    private static final String ORGTYPE = "10"; //orgType, 共享中心
    /**
     * 来源单据切换确认的回调标识
     */
    private static final String CALLBACKID_SOURCE_CHANGED = "sourceChanged";
    /**
     * 表单切换确认的回调标识
     */
    private static final String CALLBACKID_FORM_CHANGED = "formChanged";
    /**
     * 提示是否存在相同任务级次
     */
    private static final String CALLBACKID_REPETITION_TASKLEVEL = "repetitionTaskLevel";
    /**
     * Page-cache key that is set to "true" when the user answers Yes to the duplicate task-level
     * prompt. The save that confirmCallBack then re-invokes finds it in beforeDoOperation, removes
     * it and skips the prompt, so the confirmation applies to that one save only.
     */
    private static final String CACHE_CONFIRM_SAME_TASKLEVEL = "confirmSameTaskLevel";


    //初始化监听
    @Override
    public void initialize() {
        // Wires every control this plugin reacts to. getControl results are used without null
        // checks, so each of these control keys must exist on the form or initialization fails.
        super.initialize();
        //添加按钮监听
        this.addItemClickListeners("tbmain","advcontoolbarap1");
        Image image = this.getControl("imagedelete");
        image.addClickListener(this);

        AbstractGrid entryentity = this.getControl("entryentity");
        entryentity.addRowClickListener(this);

        BasedataEdit sscbillorgpar = this.getControl("sscbillorgpar");
        sscbillorgpar.addBeforeF7SelectListener(this);

        BasedataEdit bindbill = this.getControl("bindbill");
        bindbill.addBeforeF7SelectListener(this);

        TextEdit source = this.getControl("sourcefieldname");
        // The button on the source field cell reaches click() with key "sourcefieldname", which
        // opens the source field picker for the current field row.
        source.addButtonClickListener(this);

        BasedataEdit externalerp = this.getControl("externalerp");
        externalerp.addBeforeQuickAddNewListener(this);

        this.addClickListeners("tipsclose");
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // changelabel is handled in click(), where it switches createtaskmodel to "0" and hides
        // the tip panel.
        this.addClickListeners("changelabel");

    }


    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }

    //bindata绑定数据 后事件
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model =getModel();
        // In edit status, number and ssccenter are locked. Only a new bill shows the creation-mode
        // tip panel and gets createtaskmodel "1", which propertyChanged describes as the
        // single-bill task mode.
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if(opStatus.equals(OperationStatus.EDIT)){
            this.getView().setEnable(false, "number","ssccenter");
        }
        if(opStatus.equals(OperationStatus.ADDNEW)){
            getView().setVisible(true,"noticetipsflex");
            model.setValue("createtaskmodel","1");
        }
        else {
            getView().setVisible(false,"noticetipsflex");
        }

        DynamicObject dyn = (DynamicObject) this.getModel().getValue("bindbill");
        // Caches the bound source bill number so that a later bar_save can tell an existing
        // operation-rule binding, which must be replaced, from a first binding.
        if(dyn!=null) {
            this.getPageCache().put("oldbindbill", dyn.getString("number"));
        }
        CardEntry cardEntry = this.getControl("entryentity");//获取分录控件
        // Selects row 0 so the grid selection matches the child page that beforeBindData or
        // afterCreateNewData opens for row 0.
        cardEntry.selectRows(0);
        int rowCount = model.getEntryRowCount("entryentityfield");
        //单据字段配置下：
        //1、如果是"组织"，值为不可编辑;
        //2、如果配置了“提单人”选项，提单人值为不可编辑;
        ComboEdit comboEdit =this.getControl("fieldconfiguration");
        for(int i=0;i<rowCount;i++){
            String fieldConfig = (String) model.getValue("fieldconfiguration", i);
            // The organization row and the applier row are filled from the source bill, so their
            // field-type combo is made read-only per row.
            if(fieldConfig.equals(TaskFieldConfigEnum.ORG.getFieldKey())
                    || fieldConfig.equals(TaskFieldConfigEnum.APPLIER.getFieldKey())){
                comboEdit.setEnable(null,false,i);
            }
        }
        // Clears the dirty flag so the default values written above are not counted as user
        // changes to the bill.
        model.setDataChanged(false);
    }

    //监听分录点击事件  切换页面
    @Override
    public void entryRowClick(RowClickEvent e) {

        Control control = (Control) e.getSource();//获取触发事件的控件

        String key = control.getKey();//获取控件ID
        String currentIndex=this.getPageCache().get("currentIndex");
        int index=this.getModel().getEntryCurrentRowIndex("entryentity");

        // A negative index means the grid has no current row, so there is nothing to switch to.
        if(index<0){
            return;
        }
        // Acts only when the clicked row differs from the one whose child page is open. Example:
        // currentIndex "0" and a click on row 2 check and save the open child, close it and open
        // row 2. If the check or save fails, the grid is reselected at row 0 and the unsaved child
        // stays open.
        if ("entryentity".equals(key)&&!currentIndex.equals(index+"")) {
            Boolean needCtrl = Boolean.FALSE;
            // Bills with an in-flight multi-level task keep the cache flag from beforeBindData, so
            // each newly opened child page is also told to lock its task properties.
            if(this.getPageCache().get("isExistParTaskOnProcessing")!=null){
                needCtrl = Boolean.TRUE;
            }
            if (isSavePre(false)) {
                this.closePage();
                this.openShowTaskCreateRule(index,null,needCtrl);
            } else {
                CardEntry cardEntry = this.getControl("entryentity");//获取分录控件
                cardEntry.selectRows(Integer.parseInt(currentIndex));
            }
        }
    }

    /**
     * Runs the multi-level graph check, then saves the open child page and records its new id.
     * Every branch of the loop returns, so only the first row's childpkid chooses the branch. When
     * it is empty the id goes to row 0; otherwise it goes to the row at currentIndex. An empty
     * entry returns true without saving, and a failed graph check returns false without saving.
     */
    private boolean isSavePre(boolean unEdit){
        //校验是多级任务，做多级任务校验
        if (savedAsPartask(unEdit)) {

            //是多级任务  ，单据如果是新增的要先保存 再跳转
            DynamicObjectCollection entryCount = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i <entryCount.size() ; i++) {
                String childpkid= this.getModel().getValue("childpkid", i)==null?null:this.getModel().getValue("childpkid", i).toString();
                if(StringUtils.isEmpty(childpkid)){
                    //增加保存
                    OperationResult isSuccess = invokeBillOperation();

                    if (isSuccess.isSuccess()) {
                        Long childPkId = (Long) isSuccess.getSuccessPkIds().get(0);
                        this.getModel().setValue("childpkid",childPkId,i);
                        return true;
                    } else {
                        this.validateErrorInFo(isSuccess);
                        return false;
                    }
                }else{
                    //处理修改
                    OperationResult isSuccess = invokeBillOperation();
                    if (isSuccess.isSuccess()) {
                        Long childPkId = (Long) isSuccess.getSuccessPkIds().get(0);
                        int currentIndex=Integer.parseInt(this.getPageCache().get("currentIndex"));
                        this.getModel().setValue("childpkid",childPkId,currentIndex);
                        return true;
                    } else {
                        this.validateErrorInFo(isSuccess);
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Turns any failure of canBeSaveAsPartask into false after logging it. A KDException with code
     * "taskType", which getAlterTaskInfo throws when the child page has no task type, is also
     * shown to the user as a tip.
     */
    private boolean savedAsPartask(boolean unEdit){

        //校验是多级任务，做多级任务校验
        boolean canBeSaved = false;
        try {
           canBeSaved = canBeSaveAsPartask(unEdit);
        } catch (Throwable e) {
            if (e instanceof KDException) {
                KDException kdException = (KDException) e;
                if ("taskType".equals(kdException.getErrorCode().getCode())) {
                    this.getView().showTipNotification(ResManager.loadKDString("新增分录任务类型为空，请录入任务类型。",
                            "TaskRuleEditPlugin_9", "ssc-task-formplugin"));
                }
            }
            log.warn("多级任务校验", e);
        }
        return canBeSaved;
    }

    /**
     * Collects every task row, using the open child page's unsaved values in place of its stored
     * copy, and rejects the save in any of these cases: the voucher-handler flag would be set on
     * more than one row; the multi-level flow has no start node; a multi-level task is itself a
     * start node; or the flow contains a closed loop. It also caches isParTask, which itemClick
     * later uses to pick the operation rule.
     */
    private boolean canBeSaveAsPartask(boolean unEdit) throws Exception {
        //校验是多级任务，做多级任务校验
        IDataModel model = this.getModel();
        DynamicObjectCollection entryInfo = model.getEntryEntity("entryentity");
        // currentIndex is cached by openShowTaskCreateRule. Integer.parseInt throws if no child
        // page has been opened yet.
        int index=Integer.parseInt(this.getPageCache().get("currentIndex"));

        Long currentChildPkId = (Long)model.getValue("childpkid", index);
        List<DynamicObject> taskInfos = null;

            taskInfos = getTaskFromBillChild(entryInfo, currentChildPkId,unEdit);
        boolean isNeedVoucher = (boolean) model.getValue("isneedvoucher");
        // When the bill needs vouchers and the open child marks itself as voucher handler, any
        // other saved row whose stored isvoucherhandler is set blocks the save. This keeps the
        // flag on at most one row per bill.
        if(isNeedVoucher){
            DynamicObject addnew = getAlterTaskInfo();
            if(addnew.getBoolean("isvoucherhandler")){
                DynamicObject[] needChangeDatas = getOtherChildEntries();
                if(needChangeDatas.length > 0){
                    this.getView().showTipNotification(ResManager.loadKDString("一个业务单据只能开启一个“共享处理人为凭证制证人”参数","TaskRuleEditPlugin_19","ssc-task-formplugin"));
                    return false;
                }
            }
        }
        // A bill with no multi-level task (source "2") needs no graph checks, so it can be saved
        // at once.
        if (!isParTask(taskInfos)) {
            this.getPageCache().put("isParTask", "false");
            return true;
        }
        this.getPageCache().put("isParTask", "true");
        Map<String, ParTaskFlowNodeMeta> defMap = new HashMap<>(4);
        // defMap is keyed by localized task type name, and the start nodes are computed from that
        // map.
        getParTaskFlowByEntryInfo(defMap, taskInfos);
        List<String> startNodeList = new ParTaskFlowServiceImpl().getStartNodeFromDefMap(defMap);
        if (startNodeList == null || startNodeList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("多级任务不存在开始节点，请检查", "TaskRuleEditPlugin_6",
                    "ssc-task-formplugin"));
            return false;
        }

        List<DynamicObject> parTaskList = getParTaskFormBillChild(taskInfos);
        List<String> parTaskNameList = getTaskName(parTaskList);

        // Each start node returned for the graph is compared by name with the task types whose
        // source is multi-level. A match is rejected with a tip that names the task and asks for a
        // predecessor to be set on it.
        if(!parTaskNameList.isEmpty()) {
            for (String startNode : startNodeList) {
                if(parTaskNameList.contains(startNode)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("请为任务来源选择多级任务的单据任务【%s】设置前置任务", "TaskRuleEditPlugin_20",
                                "ssc-task-formplugin"), startNode));
                    return false;
                }
            }
        }


        List<String> visited = new ArrayList<>(4);
        // closedLoopCheck walks the graph from the "" key and fills visited. When it reports a
        // loop, getLoop turns that trail into the path shown in the tip.
        if (ParTaskFlowVerifyUtil.closedLoopCheck(defMap, "", visited)) {
            this.getView().showTipNotification(ResManager.loadKDString("多级任务存在闭环，请检查闭环", "TaskRuleEditPlugin_8",
                    "ssc-task-formplugin") + "\t" + getLoop(visited));
            return false;
        }
        return true;

    }

    /**
     * Takes the last visited node as the repeated one and prints the span from its first to its
     * last occurrence. Example: visited [A, B, C, B] gives flag B, from 1 and to 3, so the result
     * is "B -> C -> B". The list must not be empty.
     */
    private String getLoop(List<String> visited) {
        String flag = visited.get(visited.size() - 1);
        StringBuilder path = new StringBuilder();
        int from = visited.indexOf(flag);
        int to = visited.lastIndexOf(flag);

        for (int i = from; i < to; i++) {
            path.append(visited.get(i)).append(" -> ");
        }
        path.append(visited.get(to));
        return path.toString();
    }

    /**
     * 从单据分录信息中获取多级任务流转定义
     * @param defMap
     * @param taskInfo
     */
    private void getParTaskFlowByEntryInfo(Map<String, ParTaskFlowNodeMeta> defMap, List<DynamicObject> taskInfo) {
        // sourceTypeName and targetTypeName are declared outside the loop. An entry with no
        // predecessor task passes "" as its target. Nodes are keyed by the localized task type
        // name, so two types sharing a display name merge into one node.
        String sourceTypeName = "";
        String targetTypeName = "";
        ParTaskFlowServiceImpl impl = new ParTaskFlowServiceImpl();
        for (DynamicObject entry : taskInfo) {
            DynamicObject taskType = (DynamicObject) entry.get("tasktype");
            DynamicObjectCollection preTasks = entry.getDynamicObjectCollection("pretasks");

            if (preTasks == null || preTasks.isEmpty()) {
                sourceTypeName = taskType.getLocaleString("name").getLocaleValue();
                impl.saveEntry2DefMap(defMap, sourceTypeName, "");
                continue;
            }
            // Each predecessor adds one edge to the current row's task type. Example: row B with
            // pretasks A and C calls saveEntry2DefMap with (A, B) and then with (C, B).
            for (DynamicObject preTaskTmp : preTasks) {
                DynamicObject preTask = (DynamicObject) preTaskTmp.get("fbasedataid");
                sourceTypeName = preTask.getLocaleString("name").getLocaleValue();
                targetTypeName = taskType.getLocaleString("name").getLocaleValue();
                impl.saveEntry2DefMap(defMap, sourceTypeName, targetTypeName);
            }
        }
    }

    //点击事件：来源字段选择、切换创建模式、关闭提示
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        IDataModel model = getModel();

        // The field picker opens only after three checks pass: a source bill is bound, the bill
        // has a name, and the current field row has a field configuration. Each failed check shows
        // its own tip. The picked field is written back in closedCallBack under action id
        // sourcefieldnametree.
        if("sourcefieldname".equals(key)){
            String entityNumber = this.getEntityNumberOfSourceBill();
            if(entityNumber==null){
                return;
            }
            // Appending "" turns a null name into the text "null", which is why that literal is
            // rejected together with the empty string.
            String entityName=model.getValue("name")+"";
            if(StringUtils.isEmpty(entityName)||"null".equals(entityName)){
                this.getView().showTipNotification(ResManager.loadKDString("业务单据的名称没有录入", "TaskRuleChildEditPlugin_12",
                        "ssc-task-formplugin"));
                return;
            }
            int selectedrow=model.getEntryCurrentRowIndex("entryentityfield");
            String fieldconfiguration=(String)model.getValue("fieldconfiguration",selectedrow);
            if(StringUtils.isEmpty(fieldconfiguration)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择任务字段名称", "TaskRuleEditPlugin_15",
                        "ssc-task-formplugin"));
                return;
            }
            MetadataUtil.getBillRule(entityNumber,entityName,key,this,this.getView(),fieldconfiguration);
        }
        else if("changelabel".equals(key)){
            getView().setVisible(false,"noticetipsflex");
            // changelabel switches to mode "0". propertyChanged then enables taskoriginal and
            // shows nexttasks on the child page.
            model.setValue("createtaskmodel","0");
        }
        else if("tipsclose".equals(key)){
            getView().setVisible(false,"noticetipsflex");
        }
    }

    /*获取来源单据的编码*/
      private String getEntityNumberOfSourceBill(){
         IDataModel model = this.getModel();
         DynamicObject bindBill = (DynamicObject)model.getValue("bindbill");
         // A null result means the tip has already been shown, so the caller only returns.
         if(bindBill==null){
             this.getView().showTipNotification(ResManager.loadKDString("来源单据没有录入。", "TaskRuleChildEditPlugin_11",
                     "ssc-task-formplugin"));
             return null;
         }
         return bindBill.getString("number");
     }

    //当前任务若是其它分录任务的前置任务，则不允许删除
    private boolean canBeDeleted() {

        // Refuses to delete the current row when any saved row lists its task type as a
        // predecessor. A row that was never saved (childpkid 0) can always be deleted.
        // Predecessors are read from the stored child records via loadSingle, so pretasks that
        // were edited but not yet saved are not considered.
        IDataModel dataModel = getModel();
        String currentIndex=this.getPageCache().get("currentIndex");
        int index=Integer.parseInt(currentIndex);
        DynamicObject deleteRow = dataModel.getEntryRowEntity("entryentity", index);
        long deleteChildPkId = deleteRow.getLong("childpkid");
        if(deleteChildPkId==0L){
            return true;
        }
        //查询删除的任务类型
       Long deleteTaskTypeId=deleteRow.getLong("tasktype.id");
        //遍历有前置任务的节点
        DynamicObjectCollection entrys=dataModel.getEntryEntity("entryentity");
        for(DynamicObject entry:entrys){
            long childPkId=entry.getLong("childpkid");

            // Unsaved rows have no stored record to load, so they are skipped.
            if(childPkId==0){
                continue;
            }
            DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle(childPkId,"task_taskbill_child");
            DynamicObjectCollection preTask=taskInfo.getDynamicObjectCollection("pretasks");
            if(preTask==null||preTask.isEmpty()){
                continue;
            }
            for(DynamicObject task:preTask){
                Long taskTypeId=(Long)task.get("fbasedataid_id");
                if(taskTypeId.equals(deleteTaskTypeId)){
                    return false;
                }
            }
        }
        //不是其它任务的前置任务
        return true;
    }

    //点击弹出框事件
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        //获取弹出框返回的数据
        Object returnData=e.getReturnData();

        if(returnData==null){
            return ;
        }
        String actionId=e.getActionId();
        if("sourcefieldnametree".equalsIgnoreCase(actionId)){
            //获取树形表弹出结果
            Map<String,String> ret=(Map)returnData;

            // An empty map changes nothing. Otherwise the alias becomes the displayed source field
            // name and the key becomes the field number on the current field row.
            if(ret.size()>0){
                IDataModel model=this.getModel();
                int currentRowfield=this.getModel().getEntryCurrentRowIndex("entryentityfield");
                model.setValue("sourcefieldname",ret.get("alias"),currentRowfield);
                model.setValue("sourcefieldnumber",ret.get("key"),currentRowfield);
            }
        }
    }

    //按钮点击事件
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IPageCache pageCache = this.getPageCache();
        // On bar_save, keeps the source bill's operation-rule binding in step with the bill.
        // newTaskoprt keeps the previous value when no newTaskoprtnumber is cached, stays null
        // when the cached value is "1", and otherwise takes the cached number. The rule id is
        // ParTask or Task, based on the isParTask flag cached by the last graph check. Nothing is
        // bound while no source bill is chosen.
        if ("bar_save".equals(key)) {
            DynamicObject dyn = (DynamicObject) this.getModel().getValue("bindbill");
            this.getView().setVisible(true,"advconbaritemap");
            if(dyn==null){
                return;
            }
            //配置界面保存动作，维护 任务来源与操作业务规则之间的配置关系，“单据任务、多级任务、工作流任务”...
            //oldbindbill  ：之前选择的来源
            //pageCache.get("oldbindbill")  是否之前选择过来源单据  如果选过则需要更新  操作对象，没选过则新增操作对象
            //dyn.getString("number")  现在选择的来源单据
            String oldBindBill = pageCache.get("oldbindbill");
            String newBindBill = dyn.getString("number");

            String oldTaskoprt = pageCache.get("oldTaskoprt");
            String newTaskoprt = null;

            if(pageCache.get("newTaskoprtnumber")==null){
                newTaskoprt = oldTaskoprt;
            } else if(!pageCache.get("newTaskoprtnumber").equals("1")){//不添加时
                newTaskoprt = pageCache.get("newTaskoprtnumber");
            }
            if("true".equals(this.getPageCache().get("isParTask"))){
                this.saveOpBizRule(oldBindBill, newBindBill, oldTaskoprt, newTaskoprt, OpreationRuleEnum.ParTask.getValue());
            }else {
                this.saveOpBizRule(oldBindBill, newBindBill, oldTaskoprt, newTaskoprt, OpreationRuleEnum.Task.getValue());
            }

            // Only a blank newTaskoprt is copied into oldTaskoprt. This makes the delete-only
            // branch of saveOpBizRule, which needs a non-empty old value, run once instead of on
            // every save.
            if(StringUtils.isBlank(newTaskoprt)){//删除操作时同步更新oldTaskoprt
                pageCache.put("oldTaskoprt", newTaskoprt);
            }
            // From now on, the current source counts as previously bound, so the next save
            // replaces its records instead of adding new ones.
            pageCache.put("oldbindbill", newBindBill);
        }
    }

    /**
     * Description: 保存新的【操作对象】、【生成任务时操作规则】之间的匹配关系的核心方法
     *
     * @param oldBindBill 保存后重新初始化界面后的初始来源业务对象
     * @param newBindBill 当前选择的来源业务对象
     * @param oldTaskoprt 操作对象规则下的初始操作对象，可为空
     * @param newTaskoprt 当前选择的操作对象
     * @param opBizRuleId 生成单据任务、多级任务的操作规则
     */
    public void saveOpBizRule(String oldBindBill, String newBindBill, String oldTaskoprt, String newTaskoprt, String opBizRuleId){
        // Covers three cases. With no previous source and an operation, the new source is bound.
        // With a previous source and an operation, all rule records of the previous source are
        // deleted, the helper cache is cleared and the new source is bound. With a previous
        // source, no new operation and an old one, the records are only deleted. Example: old "A",
        // new "B", operation "x" deletes A's records and binds B to x. Other combinations change
        // nothing.
        if(StringUtils.isEmpty(oldBindBill) && !StringUtils.isEmpty(newTaskoprt)){
            OpBizRuleSetServiceHelper.saveOpBizRuleSet(newBindBill, opBizRuleId, Collections.singletonList(newTaskoprt));
        } else if(!StringUtils.isEmpty(oldBindBill) && !StringUtils.isEmpty(newTaskoprt)){
            this.deleteOprationRuleRecords(oldBindBill);
            OpBizRuleSetServiceHelper.clearCache();
            OpBizRuleSetServiceHelper.saveOpBizRuleSet(newBindBill, opBizRuleId, Collections.singletonList(newTaskoprt));
        } else if(!StringUtils.isEmpty(oldBindBill) && StringUtils.isEmpty(newTaskoprt) && !StringUtils.isEmpty(oldTaskoprt)) {
            this.deleteOprationRuleRecords(oldBindBill);
            OpBizRuleSetServiceHelper.clearCache();
        }
    }

    //判断是否有主题
    private void isExistSubject() {
        // Reads tasksubjectid from the open child page and deletes that task_tasksubject record
        // unless the value is a single space.
        IDataModel childModel = this.getView().getView(this.getPageCache().get("childrenPageId")).getModel();
        if(!(" ").equals(childModel.getValue("tasksubjectid"))){
            Long tasksubjectid=Long.valueOf(childModel.getValue("tasksubjectid")+"");
            QFilter filter=new QFilter("id","=",tasksubjectid);
            DeleteServiceHelper.delete("task_tasksubject",filter.toArray());

        }
    }


    /**
     * 当进入界面的时候，根据多级任务再流转将不允许修改的控件设置为不允许修改
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseView view = (BaseView) e.getSource();

        String save=this.getPageCache().get("save");

        // Runs only in edit or view status, and then only on first load (no save flag) or after a
        // save that did not touch an unloaded child page. After a normal save (flag "save"), the
        // rebind does not reopen the child page.
        if(!((view.getStatus()== OperationStatus.EDIT||view.getStatus()== OperationStatus.VIEW)&&(null==save||"unloadChildModel".equals(save)))){
            return;
        }
        //获取该单据是否有正在流转的多级任务,并控制界面显示
        if(view.getFormShowParameter().getCustomParam("isExistParTaskOnProcessing")!=null){
            openShowTaskCreateRule(0,null,true);
            viewControl(view);
            this.getPageCache().put("isExistParTaskOnProcessing","true");
                // The warning appears only on first load, not on the rebind after a save of an
                // unloaded child.
                if(null==save) {
                    view.showTipNotification(ResManager.loadKDString("该业务单据存在正在流转的多级任务，任务相关属性不能修改，如需修改，请先将在流转的任务审批完成。", "TaskRuleEditPlugin_17",
                            "ssc-task-formplugin"));
                }
        }else {
            openShowTaskCreateRule(0, null, false);
            viewNotControl(view);
            this.getPageCache().remove("isExistParTaskOnProcessing");
        }

    }

    //创建一条新数据后触发事件
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        //获取共享中心的在列表页面的参数
        Object useorg=this.getView().getFormShowParameter().getCustomParam("useorg");
        // A new bill from the list inherits the shared-service center passed in as useorg.
        if(useorg!=null&& StringUtils.isNotEmpty(useorg.toString()+"")){
            model.setValue("ssccenter",useorg);
        }
        DynamicObject ssccenter=(DynamicObject)model.getValue("ssccenter");
        // Fills the organization field with the organizations that TaskCreateOrgListcomitemHelper
        // returns for the center. Without a center, only a log entry is written.
        if(ssccenter!=null){
            TaskCreateOrgListcomitemHelper cHelper=new TaskCreateOrgListcomitemHelper();
            List<Long> orgIds= cHelper.getEntrustOrgBySSCID(ssccenter.getLong("id"));
            model.setValue("sscbillorgpar",orgIds.toArray());
        }
        else{
            log.info(TaskRuleEditPlugin.class+"异常：业务单据新增共享中心没有默认值");
        }
        //新增时候选定当前用户的语言环境
        String userLang= ResManager.getLanguage();
        getModel().setValue("uselang",userLang);
        //初始化以选分录选择一行
        openShowTaskCreateRule(0, null,false);//根据顺序加载子页
        //清除子页面数据
        iniChildModel();
        // Creates two field rows: row 0 is set to organization and row 1 to applier. afterBindData
        // makes these two rows read-only.
        model.batchCreateNewEntryRow("entryentityfield",2);//批量创建新分录行

        int currentIndex=0;
        //默认选择组织
        model.setValue("fieldconfiguration",TaskFieldConfigEnum.ORG.getFieldKey(),currentIndex);
        model.setValue("fieldconfiguration",TaskFieldConfigEnum.APPLIER.getFieldKey(),(++currentIndex));
        // Marks the first choice of a source bill on a new bill so that propertyChanged does not
        // ask for confirmation.
        this.getPageCache().put("sourceBillIsChanged","false");

       Label msgLabel = this.getView().getControl("msglabel");
        String tipsContent = ResManager.loadKDString("当前共享多级任务的默认创建模式为工作流（即在工作流中配置多个共享审核节点，业务单据中不能设置多级任务），如需在业务单据中设置多级任务（即在工作流中仅配置1个共享审核节点，业务单据中配置多级任务），请",
                "TaskRuleEditPlugin_23", "ssc-task-formplugin");
        msgLabel.setText(tipsContent);
    }

    //属性变化触发事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        // Only the first entry of the change set is read, so this relies on a single-row change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        //判断字段信息:当选择了单据数据包，选择带出来的组织中才有元数据
        if ("bindbill".equals(propName)) {
            //此处主要针对来源单据切换时，界面有数据是才进行警告提示
            Boolean cancelPropertyChanged =Boolean.FALSE;
            String cancelProStr = pageCache.get("cancelChanged");
            if(StringUtils.isNotEmpty(cancelProStr)){
                 cancelPropertyChanged = Boolean.valueOf(cancelProStr);
            }
            //判断是否为新的值，点击【放弃修改】后，「业务单据」会再次「propertyChanged」事件
            if(newValue==null){
                log.info(this.getClass() +".propertyChanged: newValue为null");
                return;
            }
            String bindbill = ((DynamicObject) newValue).getString("number");
            BillEntityType dataEntityType = this.getDataEntityType(bindbill);
            if(dataEntityType==null){
                pageCache.put("cancelChanged", "true");
                return;
            }
            //获取主组织
            MainOrgProp mainOrg = dataEntityType.getMainOrgProperty();

            //配置字段映射
            this.setFiledMapEntry(model,mainOrg);
            Boolean soureBillIsChanged =Boolean.TRUE;
            String srceBillChangedStr = pageCache.get("sourceBillIsChanged");
            if(StringUtils.isNotEmpty(srceBillChangedStr)){
                soureBillIsChanged = Boolean.valueOf(srceBillChangedStr);
            }
            //第一次切换不提示框
            if(!soureBillIsChanged){
                pageCache.put("sourceBillIsChanged","true");
                return ;
            }
            if(cancelPropertyChanged){
                pageCache.put("cancelChanged", "false");
                return ;
            }

            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID_SOURCE_CHANGED, this);
            String confirmTip = ResManager.loadKDString("来源单据切换，将清除所有任务信息，是否确认切换", "TaskRuleEditPlugin_11", "ssc-task-formplugin");
            String customValue = "";
            // The old source's primary key travels with the confirmation, so the field can be
            // restored if the user cancels. It is "" when there was no previous object.
            if(oldValue instanceof DynamicObject){
                customValue = ((DynamicObject)oldValue).getPkValue()+"";
            }
            this.getView().showConfirm(confirmTip,null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null,customValue);
        }else if("isneedvoucher".equals(propName)){
            // Turning vouchers off clears the voucher-handler flags. The child page's voucher
            // controls follow the new value, and sendFormAction pushes the child's changes to the
            // client.
            this.linkageChangeIsVoucherHandler(newValue);
            IFormView childView = this.getView().getView(this.getPageCache().get("childrenPageId"));
            childView.setVisible((boolean)newValue, "advconap");
            childView.setVisible((boolean)newValue, "isvoucherhandler");
            this.getView().sendFormAction(childView);
        }else if("createtaskmodel".equals(propName)){
            if(newValue==null){
                return;
            }
            IFormView childView = this.getView().getView(this.getPageCache().get("childrenPageId"));
            // With "0", taskoriginal is enabled, nexttasks is shown and issame is hidden. With
            // "1", each of these is reversed.
            boolean sscCreateTaskModel = "0".equals(newValue.toString());
            //根据共享创建多级任务模型:体系内工作流模式“0”，单据任务模式“1”:处理人策略设置为体系内模型控件可编辑
            childView.setEnable(sscCreateTaskModel,"taskoriginal");
            //是否相同实例ID：
            childView.setVisible(!sscCreateTaskModel,"issame");
            //体系内多级任务配置：
            childView.setVisible(sscCreateTaskModel,"nexttasks");
            this.getView().sendFormAction(childView);
        }
    }


    /**
     * 加载子页
     * @param parentEntryIndex 父级分录行
     * @param state 操作状态
     * @param control
     */
    private void openShowTaskCreateRule(int parentEntryIndex, OperationStatus state,Boolean control) {


        // Embeds task_taskbill_child in the flexpanelap container for the given row. A saved row
        // (childpkid not 0) opens in the given status, or in EDIT when none is given. An unsaved
        // row opens in ADDNEW. A parent in VIEW always forces VIEW. The row index and the control
        // flag are passed as custom parameters.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("task_taskbill_child");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexpanelap");

        // The value is parsed from its text form, so 0 marks an unsaved row and any saved row must
        // hold a numeric id.
        long childpkid=Long.parseLong(this.getModel().getValue("childpkid", parentEntryIndex)+"");
        if (childpkid != 0) {//存在值就进入编辑
            parameter.setPkId(childpkid);
            if (state != null) {
                parameter.setStatus(state);
            } else {
                parameter.setStatus(OperationStatus.EDIT);
            }
        } else {//否则就是新增状态
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        //查看界面
        if(this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)){
            parameter.setStatus(OperationStatus.VIEW);
        }
        //传递自定义参数
        parameter.setCustomParam("parentEntryIndex", parentEntryIndex);
        parameter.setCustomParam("itemControl",control);


        // Both keys are cached before showForm. Other methods find the child page and its row only
        // through currentIndex and childrenPageId.
        this.getPageCache().put("currentIndex",parentEntryIndex+"");
        //此页面子页
        this.getPageCache().put("childrenPageId",parameter.getPageId());

        this.getView().showForm(parameter);
    }


    /**
     * Joins every validation message, each followed by ';', into one tip shown for 3000 ms.
     * Example: errors "a" and "b" give "a;b;".
     */
    private void validateErrorInFo(OperationResult isSuccess) {
        StringBuilder sb = new StringBuilder();
        List<ValidateResult> errorListValidate = isSuccess.getValidateResult().getValidateErrors();
        for (int i = 0; i < errorListValidate.size(); i++) {
            ValidateResult validateResult = errorListValidate.get(i);
            List<OperateErrorInfo> errorInfoList = validateResult.getAllErrorInfo();
            for (int j = 0; j < errorInfoList.size(); j++) {
                sb.append(errorInfoList.get(j).getMessage()).append(';');
            }
        }
        this.getView().showTipNotification(sb.toString(), 3000);
    }

    /**
     * Asks the client to close the window of the cached child page id. The cache entry is kept
     * until the next openShowTaskCreateRule overwrites it.
     */
    private void closePage() {
        Map<String, Object> paramMap = new HashMap();
        paramMap.put("pageId", this.getPageCache().get("childrenPageId"));
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeWindow", paramMap);
    }

    /**
     * Runs the child page's save. On success, it refreshes the child's model cache and pushes the
     * child's actions to the client. The result is returned in either case. Callers take
     * getSuccessPkIds().get(0) as the child record id.
     */
    private OperationResult invokeBillOperation() {
        log.info("this.getPageCache().get(\"childrenPageId\")  :"+this.getPageCache().get("childrenPageId"));

        IFormView childView = this.getView().getView(this.getPageCache().get("childrenPageId"));
        OperationResult operationResult= childView.invokeOperation("save");//此处调用保存保存子页的数据
        if (operationResult.isSuccess()) {//保存成功
            childView.getModel().updateCache();
            this.getView().sendFormAction(childView);
        }
        return operationResult;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
        // For newentry, the order is: cancel in view status; run the graph check with unEdit true;
        // check the child's priority rows; then save and close the current child page. The child
        // page for the new row is opened later in afterDoOperation.
        if (args.getSource() instanceof AbstractOperate
                && "newentry".equals(((AbstractOperate) args.getSource()).getOperateKey())) {

            BaseView view = (BaseView) getView();
            //当前状态是查看时，取消操作
            if (view.getStatus().equals(OperationStatus.VIEW)) {
                args.cancel = true;
                return;
            }
            //校验是否存在多级任务互卡。
            if(!savedAsPartask(true)||!checkEntryentitylevel()){
                args.cancel = true;
                return;
            }
            //新增分录前先保存当前子页
            boolean savePass=this.saveAndValidate(args);
            // saveAndValidate has already cancelled the operation and shown the errors.
            if(!savePass){
               return;
            }
        }else if (args.getSource().getClass().getTypeName().equals("kd.bos.entity.operate.Save")) {//保存自己的数据
            IFormView childView = this.getView().getView(this.getPageCache().get("childrenPageId"));
            IDataModel childModel = childView.getModel();

            //如果数据未被加载则子页的数据保存中不能去主页面更新子页面。
            if (!childModel.isDataLoaded()) {
                getPageCache().put("save", "unloadChildModel");
                return;
            }


            //判断是否是多级任务
            boolean canBeSaved = false;
            try{
                canBeSaved = canBeSaveAsPartask(false);
            }catch (Throwable e){
                if(e instanceof KDException){
                    KDException kdException = (KDException) e;
                    if("taskType".equals(kdException.getErrorCode().getCode())){
                        this.getView().showTipNotification(ResManager.loadKDString("新增分录任务类型为空，请录入任务类型。",
                                "TaskRuleEditPlugin_9", "ssc-task-formplugin"));
                    }
                }
                log.warn("多级任务校验", e);
            }
            if (!canBeSaved) {
                args.setCancel(true);
                return;
            }

            // The child is saved before the parent, and its id is written to the current row, so
            // the parent stores the link to the child record.
            OperationResult isSuccess = invokeBillOperation();
            if (!isSuccess.isSuccess()) {
                //提示信息
                this.validateErrorInFo(isSuccess);
                //不保存
                args.cancel = true;
                return;
            }
            Long childPkId = (Long) isSuccess.getSuccessPkIds().get(0);
            int entryIndex =Integer.parseInt(this.getPageCache().get("currentIndex"));
            this.getModel().setValue("childpkid",childPkId,entryIndex);
            //校验重复性
            HashMap<String, String> repTaskTypes = checkRepeatabilityOfEntryProp("entryentity", "tasktype.id");
            if (repTaskTypes.size() > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("单据任务分录：%s行的任务类型相同。", "TaskRuleEditPlugin_24", "ssc-task-formplugin"), String.join("、", repTaskTypes.values())));
                args.cancel = true;
                return;
            }
            String createTaskModel = (String) this.getView().getModel().getValue("createtaskmodel");
            // Duplicate task levels are checked only in mode "1". The first save is cancelled and
            // a Yes/No prompt is shown. Yes sets the cache flag and re-invokes save, which skips
            // this check once and saves the child page again.
            if("1".equals(createTaskModel)){
                boolean confirmedTaskLevel = "true".equals(this.getPageCache().get(CACHE_CONFIRM_SAME_TASKLEVEL));
                if(confirmedTaskLevel){
                    this.getPageCache().remove(CACHE_CONFIRM_SAME_TASKLEVEL);
                }else{
                    HashMap<String, String> repTaskLevels = checkRepeatabilityOfEntryProp("entryentity", "tasktype.tasklevel");
                    if(repTaskLevels.size()>0){
                        String confirmMsg = String.format(ResManager.loadKDString("当前业务单据配置了多个相同任务级次（任务级次为%s）的任务类型，"
                            + "如果工作流中有多个该任务级次的共享审核节点，会重复创建共享任务，是否确认保存？", "TaskRuleEditPlugin_22", "ssc-task-formplugin")
                                , repTaskLevels.keySet());

                        this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_REPETITION_TASKLEVEL, this));
                        args.cancel = true;
                        return;
                    }
                }
            }


            // Tells beforeBindData not to reopen the child page when the form rebinds after this
            // save.
            getPageCache().put("save", "save");
        }
    }

    /**
     * Saves the child page, writes its id to the grid's current row and closes the child page. On
     * failure, it shows the errors, cancels the operation and returns false.
     */
    private boolean saveAndValidate(BeforeDoOperationEventArgs args){
        OperationResult isSuccess = invokeBillOperation();
        //保存成功则更新子页id并关闭子页
        if (isSuccess.isSuccess()) {
            //获取子页的childid
            Long childPkId = (Long) isSuccess.getSuccessPkIds().get(0);
            //更新childpkid
            this.setChildPkId(childPkId);
            this.closePage();
        } else {
            //提示信息
            this.validateErrorInFo(isSuccess);
            //不保存
            args.cancel = true;
            return false;
        }
        return true;
    }

    //执行操作后事件
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getSource() instanceof AbstractOperate
                && "newentry".equals(((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey())) {

            //点击新建,添加前状态是新增
            //此时需要重新添加子页
            //parentEntryIndex为当前的最后一个index
            DynamicObjectCollection entryCount = this.getModel().getEntryEntity("entryentity");
            // The row just added is the last one, so its child page opens in ADDNEW status.
            int parentEntryIndex=entryCount.size()-1;

            this.openShowTaskCreateRule(parentEntryIndex, null, false);
        }else if("save".equals(afterDoOperationEventArgs.getOperateKey())&&afterDoOperationEventArgs.getOperationResult().isSuccess()){
            IDataModel model =this.getModel();
            DynamicObjectCollection entryInfos =(DynamicObjectCollection) model.getValue("entryentity");
            List<Long> childPkIds = new ArrayList<>(2);
            for (DynamicObject entry:entryInfos){
                childPkIds.add(entry.getLong("childpkid"));
            }
            Object billTypeId = model.getValue("id");
            // The cast and get require ssccenter to be set on a saved bill.
            Object sscId = ((DynamicObject)model.getValue("ssccenter")).get("id");
            if (this.isParTaskAfterSave()){
                ParTaskFlowAnaFromBill.saveParTaskFlowDef(sscId,billTypeId,childPkIds);
                this.autoSetNextTaskType(childPkIds);
            }else{
                this.clearNextTaskField(childPkIds);
                this.deleteParTaskDef(sscId,billTypeId);
            }
            Long pkId = (Long) afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0);
            this.billUpdateAndLockField(pkId);
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // task_del is checked on its own, after the branches above.
        if ("task_del".equals(operateKey)) {
            this.deleteTask();
        }
    }

    /**
     * Deletion is refused while another row depends on this task type, and does nothing in view
     * status. Otherwise it closes the child page, deletes the subject record when the row was
     * never saved, removes the row and reopens row 0.
     */
    private void deleteTask() {

        BaseView view = (BaseView) getView();
        if(!this.canBeDeleted()){
            view.showTipNotification(ResManager.loadKDString("该任务是其它多级任务的前置任务,请先删除其后置任务",
                    "TaskRuleEditPlugin_14", "ssc-task-formplugin"));
            return ;
        }
        IPageCache pageCache = getPageCache();
        IDataModel model = getModel();

        if (!view.getStatus().equals(OperationStatus.VIEW)) {

            String currentIndex=pageCache.get("currentIndex");
            int index=Integer.parseInt(currentIndex);

            // The count is taken before the delete. A count of 1 means the entry is now empty, so
            // a blank row is added before row 0 is reopened.
            int count = model.getEntryRowCount("entryentity");
            closePage();//关闭子页面
            if(model.getValue("childpkid", index)!=null){

                Long childpkid=Long.valueOf(model.getValue("childpkid", index)+"");

                if(childpkid==0L){
                    isExistSubject();//先判断任务是否要删除主题
                }
            }
            model.deleteEntryRow("entryentity", index);//删除分录节点
            if (count != 1) {
                //存在大于一，刷新第一个节点
                openShowTaskCreateRule(0, null,false);
            } else {
                //已删完，自动生成一个空行
                model.createNewEntryRow("entryentity");
                openShowTaskCreateRule(0, null,false);
            }

        }
    }

    private void billUpdateAndLockField(Long pkId){
        this.billStatusUpdate(pkId);
        this.lockSourceBillField();
    }

    /**
     * Reloads the saved bill and writes status "C" through SaveServiceHelper, outside the form's
     * data model.
     */
    private void billStatusUpdate(Long pkId){
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId,"task_taskbill");
        bill.set("status","C");
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * 保存后将业务单据字段「来源单据」置灰，不允许再修改。
     */
    private void lockSourceBillField() {
        this.getView().setEnable(false, "bindbill");
    }


    private void deleteParTaskDef(Object sscId,Object billTypeId) {
        new ParTaskFlowServiceImpl().deleteAllDef(sscId,billTypeId);
    }

    /**
     * 清除单据分录中的"下级任务"字段信息
     * @param childPkIds
     */
    private void clearNextTaskField(List<Long> childPkIds) {
        // Loads only the nexttasks field of the listed child records and blanks it. The view is
        // then refreshed and row 0's child page reopened, so it shows the stored state.
        String selectField = "nexttasks";
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "in", childPkIds);
        DynamicObject[] qryResult = BusinessDataServiceHelper.load("task_taskbill_child", selectField, qFilters);
        for (DynamicObject dyo : qryResult) {
            dyo.set("nexttasks", "");
        }
        SaveServiceHelper.save(qryResult);
        this.getView().updateView();
        this.openShowTaskCreateRule(0,null,false);
    }

    //设置子页面的数据id
    private void setChildPkId(Long childPkId) {
        // Uses the grid's current row, not the cached currentIndex, and refreshes the model cache
        // after the write.
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        getModel().setValue("childpkid", childPkId, index);
        getModel().updateCache();
    }

    /**
     * Finds the id of the first quantity-coefficient record for the bill type and loads it in
     * full. Returns null when none exists.
     */
    public DynamicObject queryCoefficients(Object billtypeId) {
        QFilter h = new QFilter("basetype", "=", billtypeId); // 数据包
        DynamicObjectCollection resultcollection = QueryServiceHelper.query("task_taskquantcoefficient", "id", new QFilter[]{h});
        if(resultcollection==null||resultcollection.size()==0){
            return null;
        }
        DynamicObject opinionDy =BusinessDataServiceHelper.loadSingle(resultcollection.get(0).getLong("id"), "task_taskquantcoefficient");
        return opinionDy;
    }


    /**
     * Returns the first dealing-opinion record that matches both the bill type and a task type in
     * its opinion entry.
     */
    public DynamicObject queryTaskOpinion(Object billtypeId, Object tasktypeId) {
        ORM orm = ORM.create();
        QFilter h = new QFilter("basetype", "=", billtypeId); // 数据包
        QFilter j = new QFilter("opiniontypeentry.tasktype", "=", tasktypeId); // 任务类型
        DynamicObject opinionDy = orm.queryOne("task_dealopinionsopen", new QFilter[]{h, j});
        return opinionDy;
    }

    /**
     * F7选单插件
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        String key = baseData.getKey();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The organization picker lists only shared-center organizations (ORGTYPE) among those
        // assigned to the current center. The source bill picker lists only bill and base-data
        // models.
        if ("sscbillorgpar".equals(key)) {
            showParameter.setCustomParam("orgFuncId", ORGTYPE);
            QFilter orgFilter = getOrgPatternList();
            showParameter.getListFilterParameter().setFilter(orgFilter);
        } else if("bindbill".equals(key)){
            // 只允许选择单据、基础资料作为来源单据
            QFilter typeFilter = new QFilter("modeltype","in", Arrays.asList("BillFormModel","BaseFormModel"));
            showParameter.getListFilterParameter().setFilter(typeFilter);
            showParameter.setCaption(ResManager.loadKDString("业务对象列表","TaskRuleEditPlugin_4","ssc-task-formplugin"));
        }
    }

    /**
     * 新增按钮事件
     *
     * @param event
     */
    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent event) {
        BasedataEdit baseData = (BasedataEdit) event.getSource();
        String key = baseData.getKey();
        FormShowParameter showParameter = event.getShowParameter();
        // Quick-adding an external system opens as a modal dialog.
        if ("externalerp".equals(key)) {
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
    }


    /**
     * 获取可用的 组织列表，只有分配后的业务组织才能被选出
     *
     * @return
     */
    private QFilter getOrgPatternList() {
        //获取共享中心
        Object sscObj = getModel().getValue("ssccenter");
        return this.getOrgPattenListBySscObj(sscObj);
    }

    /**
     * 根据共享中心对象获取可选组织的过滤条件
     * @param sscObj 共享中心对象
     * @return 过滤之后的QFilter
     */
    public QFilter getOrgPattenListBySscObj(Object sscObj) {

        // With no center chosen, this throws a KDException, so the organization picker cannot
        // open.
        if (sscObj == null) {
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.noSSC", ResManager.
                    loadKDString("没有共享中心", "TaskRuleEditPlugin_3", "ssc-task-formplugin"), new Object[]{new Object()});
        }
        String sscidStr = ((DynamicObject) sscObj).getString("id");
        List<Long> orgpatternList = new ArrayList<>();
        // The filter matches the ids returned by OrgServiceHelper.getFromOrgs for this center,
        // plus the fixed id -10.
        orgpatternList = OrgServiceHelper.getFromOrgs("12", Long.valueOf(sscidStr),
                "10", 0L);
        orgpatternList.add(-10L);
        QFilter qFilter = new QFilter("id", "in", orgpatternList);
        return qFilter;
    }

    /**
     * 判断该业务单据是否需要做多级任务校验
     *
     * @return
     */
    private boolean isParTask(List<DynamicObject> taskInfo) {
        // True when at least one row's source is "2", which is the multi-level source according to
        // getParTaskFormBillChild.
        return !getParTaskFormBillChild(taskInfo).isEmpty();
    }

    /**
     * Reads taskoriginal from the stored child records rather than the page. It is used after a
     * save, once every row has a childpkid.
     */
    private boolean isParTaskAfterSave() {
        IDataModel model = this.getModel();

        DynamicObjectCollection taskInfo = model.getEntryEntity("entryentity");
        List<Long> childPkIds = new ArrayList<>(taskInfo.size());
        for (DynamicObject dyo : taskInfo) {
            childPkIds.add(dyo.getLong("childpkid"));
        }
        QFilter[] qfilters = new QFilter[]{new QFilter("id", "in", childPkIds)};
        DynamicObjectCollection qryResult = QueryServiceHelper.query("task_taskbill_child", "taskoriginal", qfilters);
        for (DynamicObject dyo : qryResult) {
            if ("2".equals(dyo.getString("taskoriginal"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取任务来源为多级任务的任务类型
     *
     * @return
     */
    private List<DynamicObject> getParTaskFormBillChild(List<DynamicObject> taskInfo) {

        List<DynamicObject> parTaskList = new ArrayList<>(4);
        for (DynamicObject taskInfoDyn : taskInfo) {
            String taskSource = taskInfoDyn.getString("taskoriginal");
            if ("2".equals(taskSource)) {
                parTaskList.add(taskInfoDyn.getDynamicObject("tasktype"));
            }
        }
        return parTaskList;
    }

    /**
     * 获取单据分录对应的任务信息
     *
     * @param entryInfo
     * @param unEdit
     * @return
     * @throws Exception
     */
    private List<DynamicObject> getTaskFromBillChild(DynamicObjectCollection
                                                             entryInfo, Long removeChildPkId, boolean unEdit) throws Exception {
        // Builds the task list that the graph check works on. With unEdit false, each unsaved row
        // is represented by the open child page's values. The row whose id equals removeChildPkId
        // is also replaced by those values. Every other row is loaded with tasktype, taskoriginal
        // and pretasks. Example: rows with ids 11 and 12, child open on 11: 11 is dropped from the
        // query, the page values are added, and only 12 is loaded.
        List<DynamicObject> taskList = new ArrayList<>(4);
        List<Long> childPkIds = new ArrayList<>(entryInfo.size());
        for (DynamicObject dyo : entryInfo) {

            Long childPkId = dyo.getLong("childpkid");

            if (childPkId.equals(0L) && !unEdit) {
                DynamicObject addnew = getAlterTaskInfo();
                taskList.add(addnew);
            } else {
                childPkIds.add(childPkId);
            }
        }
        if (childPkIds.contains(removeChildPkId)) {
            //当处于修改状态，以子页面当前数据替代已保存的数据
            childPkIds.remove(removeChildPkId);
            DynamicObject addnew = getAlterTaskInfo();
            taskList.add(addnew);
        }

        QFilter[] qfilters = new QFilter[]{new QFilter("id", "in", childPkIds)};
        DynamicObject[] qryResult = BusinessDataServiceHelper.load("task_taskbill_child",
                "tasktype,taskoriginal,pretasks", qfilters);
        taskList.addAll(Arrays.asList(qryResult));
        return taskList;
    }

    /**
     * 从子页面获取当前任务的基本信息
     *
     * @return
     */
    private DynamicObject getAlterTaskInfo() {

        // Copies tasktype, taskoriginal, pretasks and isvoucherhandler from the open child page
        // into a new, unsaved object. A missing task type throws a KDException with code
        // "taskType", which the callers show as a tip.
        IFormView childView = this.getView().getView(this.getPageCache().get("childrenPageId"));//取出子页面 model
        IDataModel childModel = childView.getModel();
        Object taskType = childModel.getValue("tasktype");
        Object taskSource = childModel.getValue("taskoriginal");
        Object preTasks = childModel.getValue("pretasks");
        Object isVoucherHandler = childModel.getValue("isvoucherhandler");

        if(taskType ==null){
            throw new KDException(new ErrorCode("taskType", "exception"));
        }
        DynamicObject addnew = BusinessDataServiceHelper.newDynamicObject("task_taskbill_child");
        addnew.set("tasktype", taskType);
        addnew.set("taskoriginal", taskSource);
        addnew.set("pretasks", preTasks);
        addnew.set("isvoucherhandler",isVoucherHandler);
        return addnew;
    }

    /**
     *
     * Description: 校验明细与默认优先级是否存在
     *
     * @return: boolean
     */
    private boolean checkEntryentitylevel(){

        // The child page's priority rows must contain exactly one default. No rows, or no default
        // row, gives the "no default" tip. Two or more defaults give the "only one" tip.
        IFormView childView = this.getView().getView(this.getPageCache().get("childrenPageId"));//取出子页面 model
        IDataModel childModel = childView.getModel();

        DynamicObjectCollection objects =childModel.getEntryEntity("entryentitylevel");

        if(null!=objects&&objects.size()>0){
            int defaultNum=0;
            for(DynamicObject obj:objects){
                boolean isdefault=obj.getBoolean("isdefault");
                if(isdefault){
                    defaultNum++;
                }
            }
            if(defaultNum==0){
                this.getView().showTipNotification(ResManager.loadKDString("未选择默认优先级。","TaskRuleChildSaveValidatorPlugin_18", "ssc-task-opplugin"));
                return false;
            }
            if(defaultNum>1){
                this.getView().showTipNotification(ResManager.loadKDString("只能设置一条默认优先级。","TaskRuleChildSaveValidatorPlugin_19", "ssc-task-opplugin"));
                return false;
            }
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("未选择默认优先级。","TaskRuleChildSaveValidatorPlugin_18", "ssc-task-opplugin"));
        return false;
    }

    /**
     * Description: 删除来源业务对象下所有操作规则枚举对应的配置，
     *              不管来源业务对象里面是否有这些节点。
     */
    private void deleteOprationRuleRecords(String billnumber){
        // Deletes the binding for every operation-rule enum value, so a change of source removes
        // both task and multi-level bindings.
        for(OpreationRuleEnum ruleEnum:OpreationRuleEnum.values()){
            String opBizRule = ruleEnum.getValue();
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(billnumber, opBizRule);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Yes clears every task row. Otherwise, cancelChanged is set and bindbill is restored to
        // the old key, or cleared when there was none. propertyChanged then sees the flag and does
        // not ask again.
        if(CALLBACKID_SOURCE_CHANGED.equals(event.getCallBackId())){
            
            if(event.getResult()==MessageBoxResult.Yes){
                this.clearEntrys();
            }else{
                this.getPageCache().put("cancelChanged", "true");
                String customValue =event.getCustomVaule();
                if(StringUtils.isNotEmpty(customValue)&&!"null".equals(customValue)) {
                    this.getModel().setValue("bindbill", customValue);
                }else{
                    //此时需要，前台先触发一次change事件
                    this.getModel().setValue("bindbill",null);
                }
            }
        }else if(CALLBACKID_FORM_CHANGED.equals(event.getCallBackId())){
            if(event.getResult()==MessageBoxResult.Yes){
                this.clearEntrys();
            }
        }else if(CALLBACKID_REPETITION_TASKLEVEL.equals(event.getCallBackId())){
            if(event.getResult()==MessageBoxResult.Yes){
                // Sets the flag before re-invoking save, so beforeDoOperation skips the
                // duplicate-level prompt. A failure with a message is shown as an error.
                this.getPageCache().put(CACHE_CONFIRM_SAME_TASKLEVEL,"true");
                OperationResult result = getView().invokeOperation("save");
                if(!result.isSuccess() && StringUtils.isNotEmpty(result.getMessage())){
                    this.getView().showErrorNotification(result.getMessage());
                }
            }
        }
    }

    private void clearEntrys(){
        IDataModel dataModel = this.getModel();
        // Deletes every row at once by index. Example: three rows give [0, 1, 2]. One blank row is
        // then added, and its child page is opened and reset.
        int entryCount = dataModel.getEntryRowCount("entryentity");
        int[] rowIndex = new int[entryCount];
        for(int i=0;i<entryCount;i++){
            rowIndex[i]=i;
        }
        dataModel.deleteEntryRows("entryentity",rowIndex);
        dataModel.createNewEntryRow("entryentity");
        //初始化以选分录选择一行
        this.openShowTaskCreateRule(0, null,false);//根据顺序加载子页
        //清除子页面数据
        iniChildModel();
    }

    /**
     *
     * Description: 自动设置分录任务的「下级任务」字段
     *
     * @param: childPkIds
     * @return: void
     */
    private void autoSetNextTaskType(List<Long> childPkIds) {
        // Loads the rows whose stored taskoriginal passes the "<= 2" filter and builds the flow
        // from them. Each row then gets its child node ids, joined by commas, in nexttasks. A row
        // that is missing from the map or has no child nodes gets an empty value.
        String selectField = "tasktype,pretasks,nexttasks";
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("id", "in", childPkIds);
        qFilters[1] = new QFilter("taskoriginal","<=","2");
        DynamicObject[] qryResult = BusinessDataServiceHelper.load("task_taskbill_child", selectField, qFilters);
        Map<String,ParTaskFlowNodeMeta> defMap = new HashMap<>(4);
        getParTaskFlowByEntryInfo(defMap,Arrays.asList(qryResult));
        for(DynamicObject dyo :qryResult){
            String taskTypeName = dyo.getDynamicObject("tasktype").getLocaleString("name").getLocaleValue();
            // The lookup uses the localized task type name, the same key that
            // getParTaskFlowByEntryInfo writes.
            ParTaskFlowNodeMeta mapValue = defMap.get(taskTypeName);
            if(mapValue==null){
                dyo.set("nexttasks","");
                continue;
            }
            List<String> nextTaskList = mapValue.getChildNodeIdList();
            if(nextTaskList==null||nextTaskList.isEmpty()){
                dyo.set("nexttasks","");
            }else{
                String nextTasks = getNextTasks(nextTaskList);
                dyo.set("nexttasks", nextTasks);
            }
        }
        SaveServiceHelper.save(qryResult);
        this.getView().updateView();
        this.openShowTaskCreateRule(0,null,false);
    }

    /**
     * Joins the node ids with ',' and no trailing separator. Example: [A, B, C] gives "A,B,C".
     */
    private String getNextTasks(List<String> nextTaskList) {
        StringBuilder strBuilder = new StringBuilder();
        int i=0;
        for(String nextTask : nextTaskList){
            if(i>0){
                strBuilder.append(',');
            }
            strBuilder.append(nextTask);
            i++;
        }
        return strBuilder.toString();
    }

    private void iniChildModel(){
        String pageId = this.getPageCache().get("childrenPageId");
        // Replaces the child page's data with a new blank record and refreshes its cache. Nothing
        // happens when no child page id is cached.
        if(StringUtils.isNotEmpty(pageId)){
            IFormView childView = this.getView().getView(pageId);
            IDataModel childModel = childView.getModel();
            childModel.beginInit();
            childModel.createNewData();
            childModel.endInit();
            childModel.updateCache();
        }
    }


    private List<String> getTaskName(List<DynamicObject> parTaskList) {
        List<String> parTaskNaemList = new ArrayList<>(4);
        for(DynamicObject parTask : parTaskList){
            // Uses localized names so they can be compared with the start node names taken from
            // defMap.
            String parTaskName = parTask.getLocaleString("name").getLocaleValue();
            parTaskNaemList.add(parTaskName);
        }
        return parTaskNaemList;
    }

    private BillEntityType getDataEntityType(String entityNumber) {
        BillEntityType entityType = null;
        try {
            // Any failure, including a ClassCastException when the entity is not a bill type, is
            // caught. The error is shown and logged, and null is returned.
            entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        }catch (Exception e){
            String errorInfo = String.format(ResManager.loadKDString("数据异常，请重新选择或联系管理员，异常信息：%s",
                        "TaskRuleEditPlugin_16", "ssc-task-formplugin"), e.getMessage());
            this.getView().showErrorNotification(errorInfo);;
            log.error(this.getClass() + ".getDataEntityType: "+e);
        }
        return entityType;

    }

    private void setFiledMapEntry(IDataModel model, MainOrgProp mainOrg) {
        int rowCount = model.getEntryRowCount("entryentityfield");
        // Without a main organization, the field rows are left unchanged.
        if(mainOrg==null){
            log.info(this.getClass() + ".setFiledMapEntry，获取主业务组织为null");
            return;
        }

        for(int i=0;i<rowCount;i++){
            String fieldConfig = (String) model.getValue("fieldconfiguration", i);
            // Organization rows get the main organization's display name and key. Every other row
            // has its source field name cleared, while its field number is kept.
            if(TaskFieldConfigEnum.ORG.getFieldKey().equals(fieldConfig)){
                model.setValue("sourcefieldname", mainOrg.getDisplayName(),i);
                model.setValue("sourcefieldnumber", mainOrg.getName(),i);
            }else{
                model.setValue("sourcefieldname", null,i);
            }
        }
    }



    private void viewControl(IFormView view) {
        
        itemControl(false,view);
    }

    private void viewNotControl(IFormView view) {
        itemControl(true,view);

    }

    /**
     * 根据参数设置控制单据数据包
     * @param enable
     */
    private void itemControl(Boolean enable,IFormView view) {
        //设置相关控件是否可编辑
        view.setEnable(enable, "relationtype");
        view.setEnable(enable, "externalerp");
        view.setEnable(enable,"cardentryfixrowap");
    }

    private void linkageChangeIsVoucherHandler(Object changeData) {
        // Acts only when the flag is turned off and the child page is loaded. It clears the flag
        // on the child page and writes false directly to the other saved rows that have it set,
        // before the bill itself is saved.
        if(!Boolean.parseBoolean(changeData.toString())){
            IFormView childView = this.getView().getView(this.getPageCache().get("childrenPageId"));
            IDataModel childModel = childView.getModel();
            if (!childModel.isDataLoaded()){
                return;
            }
            childModel.setValue("isvoucherhandler", false);
            DynamicObject[] needChangeDatas = getOtherChildEntries();
            for (DynamicObject item:needChangeDatas) {
                item.set("isvoucherhandler", false);
            }
            SaveServiceHelper.update(needChangeDatas);
        }
    }

    private DynamicObject[] getOtherChildEntries(){
        // Collects the ids of every row except the open one, including 0 for unsaved rows. It then
        // loads only the stored records that have isvoucherhandler set.
        int currentIndex=Integer.parseInt(this.getPageCache().get("currentIndex"));
        DynamicObjectCollection entries =this.getModel().getEntryEntity("entryentity");
        List<Long> otherChildPkIds = new ArrayList<>();
        for(int i=0;i<entries.size();i++){
            if(i==currentIndex)
                continue;
            otherChildPkIds.add(((DynamicObject)entries.get(i)).getLong("childpkid"));
        }

        QFilter filter1 = new QFilter("id","in",otherChildPkIds);
        QFilter filter2 = new QFilter("isvoucherhandler","=","1");
        return BusinessDataServiceHelper.load("task_taskbill_child", "id,isvoucherhandler",new QFilter[]{filter1,filter2});
    }

    /**
     * 查询分录中指定属性值相同的行
     * @return 属性值与相同行号的集合
     */
    private HashMap<String,String> checkRepeatabilityOfEntryProp(String entryKey,String TaskTypeIdKey){
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity(entryKey);
        HashMap<String, String> firstTouchPropValues = new HashMap<>();
        HashMap<String, String> repPropValues = new HashMap<>();
        DynamicObject row;
        String propValue;
        String cellIndexStr;
        String indexStr;
        for (int i=0; i< entryCol.size(); i++) {
            row = entryCol.get(i);
            propValue = row.getString(TaskTypeIdKey);
            if (firstTouchPropValues.containsKey(propValue)) {
                cellIndexStr =", "+i+"]";
                if (repPropValues.containsKey(propValue)) {
                    indexStr = repPropValues.get(propValue).replace("]",cellIndexStr);
                } else {
                    indexStr = "["+firstTouchPropValues.get(propValue)+ cellIndexStr;
                }
                repPropValues.put(propValue,indexStr);
            } else {
                firstTouchPropValues.put(propValue, String.valueOf(i));
            }
        }
        return repPropValues;
    }

}
