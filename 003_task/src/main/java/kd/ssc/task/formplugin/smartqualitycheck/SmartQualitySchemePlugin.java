/*
 * Drives the smart quality-check scheme form, keyed on the shared-service center passed in the ssc
 * custom parameter when the form is opened. After binding, that center is written into ssccenter,
 * and beforeF7Select later reads it back to narrow each of the five registered basedata pickers.
 * Changes to a checkpoint row or to isautoprocess update dependent fields, and disrule's
 * editability follows isautoprocess both on load and on change. Before a save the English and
 * Traditional Chinese names are filled in. After a successful save every enabled scheme of the
 * same center except the newest one is disabled.
 */
package kd.ssc.task.formplugin.smartqualitycheck;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.QualityCheckSchemePlugin;

/**
 * 智能质检方案单据插件
 */
public class SmartQualitySchemePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final static Log logger = LogFactory.getLog(QualityCheckSchemePlugin.class);

    /**
     * Cached in initialize and used by the event handlers below instead of calling getModel each
     * time.
     */
    private IDataModel model;

    /**
     * Cached in initialize alongside model; setEnable and updateView calls in the handlers go
     * through it.
     */
    private IFormView view;


    @Override
    public void initialize() {
        super.initialize();
        this.model = this.getModel();
        this.view = this.getView();
    }


    @Override
    public void registerListener(EventObject e) {
        // All five pickers share this plugin as listener, and beforeF7Select tells them apart by
        // the control key.
        super.registerListener(e);
        ((BasedataEdit) this.getControl("qualitychecktasktype")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("tasktype")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("taskbill")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("selectedorg")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("cpname")).addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //------------设置质检中心----------------
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The opener must pass ssc as a numeric string, because Long.parseLong throws
        // NumberFormatException on null or non-numeric text.
        String ssc = (String) showParameter.getCustomParam("ssc");
        this.getModel().setValue("ssccenter", Long.parseLong(ssc));
        //------------设置质检中心--end------------

        // 自动审批为否时，分配规则不能进行编辑
        if ("0".equalsIgnoreCase(this.getModel().getValue("isautoprocess") + "")) {
            view.setEnable(Boolean.FALSE, new String[]{"disrule"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        //--- 保存成功后，同一共享中心只保留最新创建的启用方案，其余方案禁用
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = showParameter.getStatus();
        logger.info("智能质检方案：" + operationStatus.name() + operationStatus.getValue());
        // Only a save that succeeded triggers the clean-up, so a failed save never disables other
        // schemes.
        if (event.getOperateKey().equals("save") && event.getOperationResult().isSuccess()) {
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("ssccenter", "=", Long.parseLong((String) showParameter.getCustomParam("ssc"))));
            // Enabled schemes of this center are loaded newest first, so index 0 is the one kept;
            // for example, with A, B and C created in that order, the array is C, B, A and B and A
            // get enable "0".
            DynamicObject[] schemes = BusinessDataServiceHelper.load(
                    "task_smartcheckscheme", "id,enable,createtime", new QFilter[]{filter}, "createtime desc");
            // With zero or one enabled scheme there is nothing to disable.
            if (schemes.length < 2) {
                return;
            }
            for (int i = 1; i < schemes.length; i++) {
                schemes[i].set("enable", "0");
            }
            SaveServiceHelper.update(schemes);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // The name is a multilingual value; on every Save its en and zh_TW texts are
            // overwritten with fixed text, while the other locales stay as entered.
            OrmLocaleValue nameValue = (OrmLocaleValue) this.getModel().getValue("name");
            //国际化处理
            nameValue.setLocaleValue_en("Intelligent Quality Detect");
            nameValue.setLocaleValue_zh_TW("智能質檢方案");
            this.getModel().setValue("name", nameValue);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = ((BasedataEdit) e.getSource()).getKey();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // ssccenter holds a basedata object; when it is empty sscId stays 0, so every filter below
        // then matches id 0.
        Object ssc = model.getValue("ssccenter");
        Long sscId = 0L;
        if (ssc != null) {
            sscId = ((DynamicObject) ssc).getLong("id");
        }
        QFilter sscFilter;
        switch (key) {
            case "qualitychecktasktype":
            case "tasktype":
                // Task type lists are filtered on orgfield rather than ssccenter.
                sscFilter = new QFilter("orgfield", "=", sscId);
                showParameter.getListFilterParameter().setFilter(sscFilter);
                break;
            case "taskbill":
                sscFilter = new QFilter("ssccenter", "=", sscId);
                showParameter.getListFilterParameter().setFilter(sscFilter);
                break;
            case "selectedorg":
                sscFilter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter2(this.getPageCache(), "qualityCheckScheme_selectOrg", sscId);
                showParameter.getListFilterParameter().setFilter(sscFilter);
                break;

            case "cpname":
                // Checkpoints already chosen in any row, including the current row's own value,
                // are excluded from the list, so one checkpoint cannot be picked twice; for
                // example, rows holding ids 11 and 12 give "id not in (11, 12)".
                DynamicObjectCollection cpEntry = this.model.getEntryEntity("cpentry");
                final List<Long> cpList = new ArrayList<>();

                cpEntry.forEach(entity -> {
                    DynamicObject cp = entity.getDynamicObject("cpname");
                    if (cp != null) {
                        cpList.add(cp.getLong("id"));
                    }
                });

                QFilter filter = new QFilter("id", "not in", cpList);
                filter.and(new QFilter("ssccenter", "=", sscId));

                showParameter.getListFilterParameter().setFilter(filter);

            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "cpname":
                //当行选择是带出 质检点编号和组件描述
                ChangeData data = e.getChangeSet()[0];
                Object newValue = data.getNewValue();
                int index = data.getRowIndex();
                // Clearing the checkpoint leaves the number and description from the earlier
                // choice in place.
                if (newValue != null) {
                    // The writes are made between beginInit and endInit, so they happen in init
                    // mode, and updateView then refreshes the view so the two new values appear.
                    this.model.beginInit();
                    DynamicObject checkingPoint = (DynamicObject) newValue;
                    this.model.setValue("cpnumber", checkingPoint.getString("number"), index);
                    this.model.setValue("cpdescription", checkingPoint.getString("description"), index);
                    this.model.endInit();
                    view.updateView();
                }
                break;
            case "isautoprocess":
                //处理分配规则字段
                handleDisRule();
                break;
            default:
                break;
        }
    }

    /**
     * 处理分配规则字段状态
     */
    private void handleDisRule() {
        // Concatenating with "" turns null into "null". That value and any other value besides "1"
        // and "0" reach the last branch, which sets disrule to "0" but keeps it editable.
        String isautoprocess = this.model.getValue("isautoprocess") + "";
        if ("1".equalsIgnoreCase(isautoprocess)) {
            // "1" sets disrule to "1" and enables it, "0" sets it to "0" and locks it, matching
            // the check in afterBindData.
            this.model.setValue("disrule", "1");
            view.setEnable(Boolean.TRUE, new String[]{"disrule"});
        } else if ("0".equalsIgnoreCase(isautoprocess)) {
            this.model.setValue("disrule", "0");
            view.setEnable(Boolean.FALSE, new String[]{"disrule"});
        } else {
            this.model.setValue("disrule", "0");
            view.setEnable(Boolean.TRUE, new String[]{"disrule"});
        }
    }

}
