/*
 * Form plugin that links a work-bill source object definition to the integration platform. After a
 * successful operation, afterDoOperation dispatches on the operation key to one of these actions:
 * open the platform console, open the source metadata schema for editing, create a data-copy
 * integration plan, or view existing plans. Plan creation checks for an existing plan between the
 * target and source objects, and if one exists it asks the user through confirmCallBack before
 * createIscPlan opens a new isc_data_copy bill. The target_datas picker is limited to records
 * whose connection_type is self.
 */
package kd.ssc.task.formplugin.workbill;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.ssc.task.business.workbill.isc.WorkBillIscDefineHelper;

/**
 * @Description 工作任务-源对象定义表单插件
 */
public class ISCDefineFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * afterDoOperation compares OP_OPENISC and OP_OPENISCPLAN ignoring case, while the other three
     * keys must match exactly.
     */
    private static final String OP_OPENISC = "openISC";
    private static final String OP_OPENISCPLAN = "openiscplan";
    private static final String OP_GENISCOBJECT = "geniscobject";
    private static final String OP_EDITOBJECT = "editobject";
    private static final String OP_VIEWISCPLAN = "viewiscplan";
    /**
     * Form ids of the metadata schema bill and the data-copy plan bill that this plugin opens.
     */
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String ISC_DATA_COPY = "isc_data_copy";
    /**
     * Callback id that ties the "plan already exists" confirmation to confirmCallBack.
     */
    private static final String CALLBACKID_CONFIRM_CREATE = "confirmCreate";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here lets beforeF7Select add its filter whenever the target_datas picker
        // opens.
        BasedataEdit targetGroup = this.getControl("target_datas");
        targetGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // Nothing is dispatched when the operation failed or produced no result.
        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //操作按钮标识
            String opKey = afterDoOperationEventArgs.getOperateKey();
            //创建或关联的对象Id后续集成方案中需要
            Long sourceId = (Long) getModel().getValue("sourceid");
            //打开集成平台控制台
            if (OP_OPENISC.equalsIgnoreCase(opKey)) {
                // The console address is built from the current domain context URL.
                view.openUrl(UrlService.getDomainContextUrl() + "/index.html?appNumber=iscb&formId=pc_main_console");
            } else if (OP_GENISCOBJECT.equals(opKey)) {
                openObjectEditView(sourceId);
            } else if (OP_EDITOBJECT.equals(opKey)) {
                // A sourceid of 0 means no source object is linked, and editing then stops with a
                // tip. The geniscobject operation opens the editor with whatever id is present.
                if (0L == sourceId.longValue()) {
                    getView().showTipNotification(ResManager.loadKDString("当前工单不存在源对象",
                            "ISCDefineFormPlugin_4", "ssc-task-formplugin"));
                    return;
                }
                openObjectEditView(sourceId);
            } else if (OP_OPENISCPLAN.equalsIgnoreCase(opKey)) {
                clickCreateIscPlan(model);
            } else if (OP_VIEWISCPLAN.equals(opKey)) {
                clickViewIscPlan(model);
            }

        }
    }

    /**
     * Opens the isc_metadata_schema bill with this id in a new main tab, in edit status with
     * audited bill status and rights granted through setHasRight(true).
     */
    private void openObjectEditView(Long sourceId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.AUDIT);
        parameter.setHasRight(true);
        parameter.setPkId(sourceId);
        //元数据单据标识
        parameter.setFormId(ISC_METADATA_SCHEMA);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //弹出元数据列表单据
        this.getView().showForm(parameter);
    }

    /**
     * A generated target object (targetid not 0) is required. If a data-copy plan already links
     * the target and source, a Yes/No prompt defers the work to confirmCallBack; otherwise the
     * plan is created at once.
     */
    private void clickCreateIscPlan(IDataModel model) {
        Long targetid = (Long) model.getValue("targetid");
        Long sourceid = (Long) model.getValue("sourceid");

        if (targetid.longValue() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先生成目标对象。",
                    "ISCDefineFormPlugin_0", "ssc-task-formplugin"));
            return;
        }
        boolean existIscDataCopy = WorkBillIscDefineHelper.existIscDataCopy(targetid, sourceid);
        if (existIscDataCopy) {
            String confirmMsg = ResManager.loadKDString("集成方案已存在，是否继续创建？",
                    "ISCDefineFormPlugin_3", "ssc-task-formplugin");
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACKID_CONFIRM_CREATE, this));
        } else {
            // 集成方案不存在，可直接创建
            createIscPlan();
        }
    }

    /**
     * Only the create confirmation is handled here, and any other callback id or any answer other
     * than Yes leaves everything unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // 由确认框触发
        if (!CALLBACKID_CONFIRM_CREATE.equals(event.getCallBackId())) {
            return;
        }
        // 创建确认框，点击了否
        if (event.getResult() != MessageBoxResult.Yes) {
            return;
        }

        createIscPlan();
    }

    /**
     * Opens a new isc_data_copy bill in a new main tab. When a source object exists,
     * WorkBillIscDefineHelper.newIscDataCopy first creates a record from the target and source
     * ids, and its returned id becomes the bill's pk id. With sourceid 0 no pk id is set.
     */
    private void createIscPlan() {
        IDataModel model = getModel();
        Object targetid = model.getValue("targetid");
        Object sourceid = model.getValue("sourceid");

        BillShowParameter parameter = new BillShowParameter();
        // 源对象存在才带两个对象关系参数
        if (0L != (Long) sourceid) {
            Long id = WorkBillIscDefineHelper.newIscDataCopy(Long.parseLong(targetid.toString()),
                    Long.parseLong(sourceid.toString()));
            parameter.setPkId(id);
        }

        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.setHasRight(true);
        //数据拷贝集成方案标识
        parameter.setFormId(ISC_DATA_COPY);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 打开数据拷贝集成方案单据
        getView().showForm(parameter);
    }

    /**
     * Finds the data-copy plans for the target and picks the view by how many there are: none
     * shows an error, exactly one opens that bill read-only, and two or more open a filtered list.
     */
    private void clickViewIscPlan(IDataModel model) {
        Long targetid = (Long) model.getValue("targetid");
        if (targetid.longValue() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先生成目标对象。",
                    "ISCDefineFormPlugin_0", "ssc-task-formplugin"));
            return;
        }

        List<Long> iscDataCopyIds = WorkBillIscDefineHelper.queryIscDataCopy(targetid);
        if (CollectionUtils.isEmpty(iscDataCopyIds)) {
            getView().showErrorNotification(ResManager.loadKDString("目标对象不存在数据集成方案，请先去生成数据集成方案。",
                    "ISCDefineFormPlugin_1", "ssc-task-formplugin"));
        } else if (iscDataCopyIds.size() == 1) {
            openIscDataCopyFormView(iscDataCopyIds);
        } else {
            openIscDataCopyListView(iscDataCopyIds);
        }
    }

    /**
     * Opens the first id as an isc_data_copy bill in view status; when called from
     * clickViewIscPlan this is the only id.
     */
    private void openIscDataCopyFormView(List<Long> iscDataCopyIds) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.setHasRight(true);
        parameter.setPkId(iscDataCopyIds.get(0));
        //数据拷贝集成方案标识
        parameter.setFormId(ISC_DATA_COPY);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /**
     * Shows the isc_integration_schema list for isc_data_copy bills, narrowed by an id-in filter.
     * For example, ids [5, 9] list only those two plans.
     */
    private void openIscDataCopyListView(List<Long> iscDataCopyIds) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // 集成方案列表标识
        listShowParameter.setFormId("isc_integration_schema");
        //数据复制集成方案标识
        listShowParameter.setBillFormId(ISC_DATA_COPY);
        // 主页新标签页打开
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", iscDataCopyIds));
        //设置列表过滤参数
        listShowParameter.setListFilterParameter(filter);
        //弹出数据拷贝集成方案列表
        getView().showForm(listShowParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> listFilters = showParam.getListFilterParameter().getQFilters();
        if ("target_datas".equals(propName)) {
            // 查询出所有连接类型是self的记录
            QFilter listFilter = new QFilter("connection_type", "=", "self");
            listFilters.add(listFilter);
        }
    }
}
