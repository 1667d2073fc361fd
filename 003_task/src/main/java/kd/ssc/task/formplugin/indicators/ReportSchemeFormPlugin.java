/*
 * Form for a task-management scheme. The value of "monitortypeselect" decides which monitor field
 * is shown and required: the "orgmonitor" or "usergroupmonitor" multi-select, or the
 * "taskusertext" field for task users. Changing the type clears every monitor field and the
 * indicator entry. F7 lookups are filtered by type, by the creating org "createorg" and by
 * indicators already chosen. Task users are picked in the modal "multiselect_taskuser" form; the
 * returned JSON goes to "taskusermonitor_tag", with comma-joined names in "taskusertext" and
 * "monitortext". On save, names of the chosen org or user-group monitors are written to
 * "monitortext".
 */
package kd.ssc.task.formplugin.indicators;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;

/**
 * @description 任务管理的方案配置动态表单插件
 */
public class ReportSchemeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ReportSchemeFormPlugin.class);
    /**
     * 监控对象类型
     */
    private static final String FIELD_MONITORTYPESELECT = "monitortypeselect";
    /**
     * 分录指标
     */
    private static final String FIELD_ENTRY_INDICATOR = "indicator";
    /**
     * 分录指标组
     */
    private static final String FIELD_ENTRY_INDICATORGROUP = "indicatorgroup";
    /**
     * 分录指标类型
     */
    private static final String FIELD_ENTRY_INDICATORTYPE = "indicatortype";
    /**
     * 分录指标说明
     */
    private static final String FIELD_ENTRY_INDICATORREMARK = "indicatorremark";

    /**
     * 插件的事件监听的注册方法，可以将一些需要的监听事件在此方法中注册后，在该插件的生命周期中会针对性地触发注册的监听事件
     *
     * @param e 插件基础的事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // The indicator, user-group and org lookups all go to this plugin's beforeF7Select, and a
        // click on "taskusertext" opens the user chooser in click.
        super.registerListener(e);
        BasedataEdit indicator = this.getControl(FIELD_ENTRY_INDICATOR);
        indicator.addBeforeF7SelectListener(this);
        BasedataEdit userGroup = this.getControl("usergroupmonitor");
        BasedataEdit ssc = this.getControl("orgmonitor");
        userGroup.addBeforeF7SelectListener(this);
        ssc.addBeforeF7SelectListener(this);
        this.addClickListeners("taskusertext");
    }

    /**
     * 新建数据后触发该事件，用于初始化字段值
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化
        this.init();
    }

    /**
     * @description 初始化字段值
     */
    private void init() {
        // The creating org comes from the "createorg" custom parameter when present; both
        // user-group and task-user fields start hidden.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter parameter = view.getFormShowParameter();
        //获取传入的创建组织
        Object org = parameter.getCustomParam("createorg");
        if (!ObjectUtils.isEmpty(org)) {
            model.setValue("createorg", org);
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"usergroupmonitor", "taskusertext"});
    }
    //新建、编辑、查看视图（独立视图，核心处理，是前端数据显示）
    @Override
    public void afterBindData(EventObject e) {
        //默认任务监控器
        this.processMonitorInteraction();
        // In edit mode the scheme number is locked and save-and-new is hidden.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT == status) {
            //任务方案编码不可编辑
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_saveandnew"});
        }
        //如果任务用户不为空，展示数据进行数据回显
        String taskUserMonitor = (String)this.getModel().getValue("taskusermonitor_tag");
        if (StringUtils.isNotEmpty(taskUserMonitor)) {
            // The tag holds a JSON array of ValueTextItem. text and showMessage are built the same
            // way, so the cut to 255 characters gives the same result from either.
            List<ValueTextItem> valueTextItems = JSONArray.parseArray(taskUserMonitor).toJavaList(ValueTextItem.class);
            String text = valueTextItems.stream().map(ValueTextItem::getText).collect(Collectors.joining(","));
            String showMessage = valueTextItems.stream().map(ValueTextItem::getText).collect(Collectors.joining(","));
            this.getModel().setValue("taskusertext", showMessage.length() > 255 ? text.substring(0, 255) : showMessage);
        }
    }

    /**
     * Shows one monitor control and sets its required flag using a bit mask: 1 for org, 2 for user
     * group, 4 for task user. For example, "taskusermonitor" shifts flag to 4, shows
     * "taskusertext" and makes only that field required. A blank type returns before anything is
     * hidden.
     */
    private void processMonitorInteraction() {
        //监控的事务中心，必填项
        MulBasedataEdit org = (MulBasedataEdit) this.getView().getControl("orgmonitor");
        //用户组，必填项
        MulBasedataEdit userGroup = (MulBasedataEdit) this.getView().getControl("usergroupmonitor");
        TextEdit user = (TextEdit) this.getView().getControl("taskusertext");
        String monitorType = (String) this.getModel().getValue(FIELD_MONITORTYPESELECT);
        if (StringUtils.isBlank(monitorType)) {
            return;
        }
        int flag = 1;
        //全部隐藏
        this.getView().setVisible(Boolean.FALSE, new String[]{"orgmonitor", "usergroupmonitor", "taskusertext"});
        switch (monitorType) {
            case "usergroupmonitor":
                flag <<= 1;
                break;
            case "taskusermonitor":
                flag <<= 2;
                // The task-user type has no visible field of its own name, so the text field that
                // opens the chooser is shown instead.
                monitorType = "taskusertext";
                break;
            case "orgmonitor":
            default:
                break;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{monitorType});
        //设置必录项
        org.setMustInput((flag & 1) == 1);
        userGroup.setMustInput((flag & 2) == 2);
        user.setMustInput((flag & 4) == 4);
    }

    /**
     * 字段属性值发生改变后触发该事件
     *
     * @param e 属性值改变后的事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Only the first entry of the change set is read, both for the new value and, in the
        // indicator case, for the row index.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (key) {
            case FIELD_MONITORTYPESELECT:
                //当监控对象变更
                this.getModel().setValue("orgmonitor", "");
                this.getModel().setValue("usergroupmonitor", "");
                this.getModel().setValue("taskusermonitor", "");
                this.getModel().setValue("taskusermonitor_tag", "");
                this.getModel().setValue("taskusertext", "");
                //切换显示控件
                this.processMonitorInteraction();
                //当监控对象类型变更后，清空之前设定的指标记录
                getModel().deleteEntryData("entryentity");
                break;
            case FIELD_ENTRY_INDICATOR:
                // Copies group, indicatorstype and remark from the chosen indicator into the same
                // row; clearing the indicator sets all three to null.
                int i = e.getChangeSet()[0].getRowIndex();
                Object group = null, indicatorType = null, remark = null;
                if (!ObjectUtils.isEmpty(newValue)) {
                    DynamicObject dynamicObject = (DynamicObject) newValue;
                    group = dynamicObject.get("group");
                    indicatorType = dynamicObject.getString("indicatorstype");
                    remark = dynamicObject.getString("remark");
                }
                //当选择其他主数据以后，需要自行设置带出字段，由于前端原因，需要在指标变更时触发
                model.setValue(FIELD_ENTRY_INDICATORGROUP, group, i);
                model.setValue(FIELD_ENTRY_INDICATORTYPE, indicatorType, i);
                model.setValue(FIELD_ENTRY_INDICATORREMARK, remark, i);
                break;
            default:
                break;
        }
    }

    /**
     * 表单操作前触发
     *
     * @param args 事件对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // For org and user-group types, the type value also names the multi-basedata field, whose
        // rows hold the chosen records under "fbasedataid". For the task-user type, "monitortext"
        // is set in closedCallBack instead. Names are joined by commas and cut to 2000 characters.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(operateKey) || "saveandnew".equals(operateKey)) {
            String monitorType = this.getModel().getValue(FIELD_MONITORTYPESELECT).toString();
            if (!"taskusermonitor".equals(monitorType)) {
                DynamicObjectCollection monitors = this.getModel().getDataEntity().getDynamicObjectCollection(monitorType);
                String name = monitors.stream().map(monitor ->
                        ((OrmLocaleValue) ((DynamicObject) monitor.get("fbasedataid")).get("name")).getLocaleValue()
                ).collect(Collectors.joining(","));
                //监控对象翻译值最大长度2000
                this.getModel().setValue("monitortext", name.length() > 2000 ? name.substring(0, 2000) : name);
            }
        }
    }

    /**
     * 评估指标添加F7事件，查询过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Cancels the lookup with a tip when no monitor type is chosen. Otherwise the type maps to
        // an indicator monitortype: "orgmonitor" gives "3", "usergroupmonitor" gives "2", anything
        // else gives "1".
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if (FIELD_ENTRY_INDICATOR.equals(key)) {
            String monitorType = (String) this.getModel().getValue(FIELD_MONITORTYPESELECT);
            if (monitorType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择监控对象类型", "ReportSchemeFormPlugin_0", "ssc-task-formplugin"));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
                return;
            }
            String targetIndicatorType = "1";
            //指标类型   监控对象 1=任务，2=用户组，3=事务中心，默认指标类型为1
            if ("orgmonitor".equals(monitorType)) {
                targetIndicatorType = "3";
            } else if ("usergroupmonitor".equals(monitorType)) {
                targetIndicatorType = "2";
            }
            QFilter indicatorTypeFilter = new QFilter("monitortype", "=", targetIndicatorType);
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
            // Indicators already chosen in any entry row are excluded, so the same indicator
            // cannot be picked twice.
            Set<Object> indicatorIds = dynamicObjects.stream()
                    .filter(dynamicObject -> dynamicObject.getDynamicObject("indicator") != null)
                    .map(dynamicObject -> dynamicObject.getDynamicObject("indicator").getPkValue())
                    .collect(Collectors.toSet());
            //已选择的指标不出现在过滤列表中
            QFilter selectedFilter = new QFilter("id", "not in", indicatorIds);
            List<Long> sscIds = new ArrayList<>();
            // createorg must hold a value here, and its primary key is cast to Long.
            sscIds.add((Long) ((DynamicObject) this.getModel().getValue("createorg")).getPkValue());
            IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
            // Indicators are limited to those the base data filter of "som_indicators_lib" allows
            // for the creating org, or with ctrlstrategy "7".
            QFilter strategyFilter = baseDataService.getBaseDataFilter("som_indicators_lib", sscIds, true);
            strategyFilter.or(new QFilter("ctrlstrategy", "=", "7"));
            List<QFilter> filterList = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            filterList.add(selectedFilter);
            filterList.add(indicatorTypeFilter);
            filterList.add(strategyFilter);
        } else {
            // Handles the org and user-group lookups; the org lookup gets no extra filter and
            // returns early.
            String monitorType = (String) this.getModel().getValue(FIELD_MONITORTYPESELECT);
            //监控对象类型未选择，不允许浮层
            if (monitorType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择监控对象类型", "ReportSchemeFormPlugin_0", "ssc-task-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if ("orgmonitor".equals(monitorType)) {
                return;
            }
            QFilter sscFilter = null;
            Long sscId = (Long) ((DynamicObject) this.getModel().getValue("createorg")).getPkValue();  //创建组织
            //是用户组的情况
            if ("usergroupmonitor".equals(monitorType)) {
                //人员组织为当前组织且启用用户组
                sscFilter = new QFilter("createorg", "=", sscId);
                sscFilter.and(new QFilter("enable", "=", "1"));
            }
            List<QFilter> filterList = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            filterList.add(sscFilter);
        }
    }

    /**
     * 按钮的点事件
     *
     * @param evt 控件事件参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("taskusertext".equals(key)) {
            String monitorText = (String)this.getModel().getValue("taskusermonitor_tag");
            // The current selection, when present, is passed so the chooser opens with those users
            // preselected.
            List<Map<String, String>> valueTextItems = new ArrayList<>(16);
            if (StringUtils.isNotEmpty(monitorText)) {
                valueTextItems = (List<Map<String, String>>)SerializationUtils.fromJsonString(monitorText, List.class);
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("selectedData", valueTextItems);
            Long sscId = (Long) ((DynamicObject) this.getModel().getValue("createorg")).getPkValue();
            // The org id is passed as a string under "sscId".
            formShowParameter.setCustomParam("sscId", String.valueOf(sscId));
            formShowParameter.setFormId("multiselect_taskuser");
            formShowParameter.setCaption(ResManager.loadKDString("共享用户", "ReportSchemeFormPlugin_1", "ssc-task-formplugin"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The result returns through closedCallBack under the action id "multiSelectTaskUser".
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "multiSelectTaskUser"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 页面关闭的回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if ("multiSelectTaskUser".equals(actionId)){
            String returnData = (String)closedCallBackEvent.getReturnData();
            // An empty result, for example when the chooser is closed without confirming, leaves
            // the stored selection and texts unchanged.
            if (StringUtils.isNotEmpty(returnData)){
                List<ValueTextItem> valueTextItems = JSONArray.parseArray(returnData).toJavaList(ValueTextItem.class);
                String text = valueTextItems.stream().map(ValueTextItem::getText).collect(Collectors.joining(","));
                // monitortext keeps at most 2000 characters and taskusertext at most 255; the full
                // JSON is kept in the tag.
                getModel().setValue("monitortext", text.length()>2000?text.substring(0, 2000):text);
                getModel().setValue("taskusermonitor_tag", returnData);
                String showMessage = valueTextItems.stream().map(ValueTextItem::getText).collect(Collectors.joining(","));
                getModel().setValue("taskusertext", showMessage.length() > 255?text.substring(0, 255):showMessage);
            }
        }
    }
}
