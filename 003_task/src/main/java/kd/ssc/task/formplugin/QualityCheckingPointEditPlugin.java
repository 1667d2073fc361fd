/*
 * Bill plugin for a quality check point that locks fields on edit, fills the shared-service center
 * on save and clears a disabled score rule after a copy. In EDIT status the center and number
 * fields are always disabled, and name and description are disabled too when a check scheme uses
 * the point.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.common.QualityCheckSchemeUtil;

public class QualityCheckingPointEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Only EDIT status locks fields; new and view forms keep the default state.
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if (opStatus.equals(OperationStatus.EDIT)) {//若是编辑状态
            initControlsState();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        Object source = args.getSource();
        // On each Save operation ssccenter is overwritten with createorg, so the two fields match
        // once saved.
        if (source instanceof Save) {
            Object createOrg = model.getValue("createorg");
            model.setValue("ssccenter", createOrg);
        }


    }


    /* 复制操作
     * 处理评分规则为禁用状态
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        Object subscorerule = model.getValue("subscorerule");
        if (!Objects.isNull(subscorerule)) {
            DynamicObject next = (DynamicObject) subscorerule;
            long id = next.getLong("id");
            // Reloads the rule by id from fircm_subscorerule to read its current enable value
            // rather than the value copied with the bill.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fircm_subscorerule");
            String enable = dynamicObject.getString("enable");
            // An enable value of "0" clears the copied rule, so the copy does not carry it over.
            if ("0".equals(enable)) {
                model.setValue("subscorerule", null);
            }
        }


    }

    /**
     * 初始化控件状态,编辑时禁用"核算中心","编码",被检查方案引用时再禁用"名称","描述"
     */
    private void initControlsState() {
        this.getView().setEnable(false, new String[]{"ssccenter", "number"});
        IDataModel model = this.getModel();
        String number = model.getValue("number") == null ? null : model.getValue("number").toString();

        Object objSSCCenter = model.getValue("ssccenter");

        // With no center set, sscId stays 0 and is still passed to the usage check, together with
        // a possibly null number.
        Long sscId = 0L;
        if (objSSCCenter != null) {
            DynamicObject dySSC = (DynamicObject) objSSCCenter;
            sscId = dySSC.getLong("id");
        }
        //质检点被检查方案引用时，名称、描述不可编辑
        boolean isUsed = QualityCheckSchemeUtil.isUsedByCheckScheme(sscId, number);
        if (isUsed) {
            disableContrilState();
        }
    }

    /**
     * 禁用名称,描述
     */
    private void disableContrilState() {
        IFormView view = this.getView();
        view.setEnable(false, new String[]{"name", "description"});
    }

}
