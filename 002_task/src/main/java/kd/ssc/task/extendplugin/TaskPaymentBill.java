/*
 * Form plugin for a payment bill page opened from a task. When an entry row's tax-inclusive amount
 * or tax rate changes, it recomputes that row's tax-exclusive amount and tax. After data loads, it
 * fills the company, department, position and picture controls from the task's creator, and caches
 * the creator id in the page cache for the later click on txttasklevel. Hyperlink clicks on two
 * entry fields open an address built from the clicked row's value, and the expensetype picker is
 * limited to one selection.
 */
package kd.ssc.task.extendplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.extendplugin.base.TaskExtendBill;
import kd.ssc.task.util.EasTaskExpenseHelper;

/**
 * 付款单开单页面
 *
 */
public class TaskPaymentBill extends TaskExtendBill
    implements HyperLinkClickListener, BeforeF7SelectListener, ClickListener{

    private static final String CHCHE_TASKPAYBILL_APPLAYID_VALUE = "CHCHE_TASKPAYBILL_APPLAYID_VALUE";

    /**
     * Registers this plugin with the entries grid, the expensetype field and the txttasklevel
     * control, so that hyperLinkClick, beforeF7Select and click get their events.
     */
    @Override
    public void initialize() {
        super.initialize();

        EntryGrid list = this.getControl("entries");
        list.addHyperClickListener(this);

        final BasedataEdit expensetype = (BasedataEdit)this.getControl("expensetype");
        expensetype.addBeforeF7SelectListener(this);
        // 事件监听
        this.addClickListeners("txttasklevel");
    }

    /**
     * 监听是否含税不含税录入变化
     *
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // Only the first entry of the change set is read, and its row index picks the row whose
        // nottaxmoney and taxmoney are overwritten. Changes to any other property are ignored,
        // including the nottaxmoney and taxmoney writes made here.
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData changeData = e.getChangeSet()[0];

        if ("approvedmoney".equals(propertyName)) { // 如果是价税合计金额
            BigDecimal amtloc = (BigDecimal)changeData.getNewValue();
            BigDecimal taxrate = (BigDecimal)model.getValue("taxrate", changeData.getRowIndex());
            // Same formula as the tax rate branch, with the new amount as input. For example,
            // 226.00 (precision 5) at rate 0.13 gives 226.00 / 1.13 = 200.00000.
            BigDecimal nottaxmoney = amtloc.divide(taxrate.add(new BigDecimal("1")), amtloc.precision(), RoundingMode.HALF_UP);
            model.setValue("nottaxmoney", nottaxmoney, changeData.getRowIndex());
            // The tax is the gap between the new tax-inclusive amount and the tax-exclusive
            // amount recalculated from the current rate.
            BigDecimal tax = amtloc.subtract(nottaxmoney);
            model.setValue("taxmoney", tax, changeData.getRowIndex());
        } else if ("taxrate".equals(propertyName)) { // 如果是税率
            BigDecimal taxrate = (BigDecimal)changeData.getNewValue();
            BigDecimal amountAppproved = (BigDecimal)model.getValue("approvedmoney", changeData.getRowIndex());
            // The rounding is HALF_UP, and the scale is the precision of the
            // inclusive amount. For example, 113.00 has precision 5, so with rate 0.13 this gives
            // 113.00 / 1.13 = 100.00000 and tax 13.00000. A rate of -1 makes the divisor zero and
            // throws ArithmeticException.
            BigDecimal nottaxmoney =
                amountAppproved.divide(taxrate.add(new BigDecimal("1")), amountAppproved.precision(), RoundingMode.HALF_UP);

            // 不含税金额=价税合计金额/(1+税率)
            model.setValue("nottaxmoney", nottaxmoney, changeData.getRowIndex());
            // 税金=价税合计金额-不含税金额
            BigDecimal tax = amountAppproved.subtract(nottaxmoney);
            model.setValue("taxmoney", tax, changeData.getRowIndex());
        }
    }

    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);

        // Runs after the base load so that the data entity's company is available.
        initPositionAndCostCompany();
    }

    /**
     * Takes the applicant as the creator of the task named by the taskID custom parameter. It then
     * derives the department and company from that user's main organisation and the position from
     * the user record. Each result is written to a model field or a label.
     */
    public void initPositionAndCostCompany() {

        /*
         * 设置公司名称（回显在指定单据上）
         */
        String costcompany = "";
        DynamicObject data = this.getModel().getDataEntity();
        // Assumes the bill's company reference is set; its name is shown only in a label, not
        // stored in the model.
        costcompany = data.getDynamicObject("company").getString("name");
        Label costcompanyv = this.getControl("costcompanyv");
        costcompanyv.setText(costcompany);

        /*
         * 获取任务申请人部门
         */
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taskID = (String)formShowParameter.getCustomParams().get("taskID");
        FormShowParameter parFormShowPara = this.getView().getParentView().getFormShowParameter();
        // The parent view supplies pooltype under one of two keys; the "pooltype-mytask" key is
        // read only when the first is null.
        String pooltype = (String)parFormShowPara.getCustomParams().get("pooltype");
        if (StringUtils.isNull(pooltype)) {
            pooltype = (String)parFormShowPara.getCustomParams().get("pooltype-mytask");
        }
        DynamicObject task = null;

        // 从流程任务实例表/流程任务历史表获取任务申请人
        if (!pooltype.equals("2")) {
            task = BusinessDataReader.loadSingle(taskID, EntityMetadataCache.getDataEntityType("task_task"));
        } else {
            task = BusinessDataReader.loadSingle(taskID, EntityMetadataCache.getDataEntityType("task_taskhistory"));
        }

        DynamicObject applier = task.getDynamicObject("creator");

        String company = "";
        String dept = "";

        // 申请人所在组织、公司取值
        long deptID = UserServiceHelper.getUserMainOrgId(applier.getLong("id"));
        OrgServiceHelper orgSerHelper = new OrgServiceHelper();
        DynamicObject bizOrg = orgSerHelper.getBizOrg(deptID, "01");
        dept = bizOrg.getString("name");

        this.getModel().setValue("dept", dept); // 部门
        Map<String, Object> companyInfo = OrgServiceHelper.getCompanyfromOrg(deptID);
        company = (String)companyInfo.get("name");
        this.getModel().setValue("appliercompany", company); // 公司

        /*
         * 获取申请人头像、岗位
         */
        String applierid = String.valueOf(applier.getLong("id"));
        String picturefield = (String)applier.get("picturefield");

        String position = "";
        // position
        DynamicObject userObject = BusinessDataServiceHelper.loadSingle(applierid, "bos_user");
        if (userObject != null && !userObject.getDynamicObjectCollection("entryentity").isEmpty()) {
            // Only the first row of the user's "entryentity" is read for the position. An empty
            // collection leaves the position blank.
            DynamicObject firstrow = (DynamicObject)userObject.getDynamicObjectCollection("entryentity").get(0);
            if (firstrow != null) {
                position = firstrow.getString("position");
            }
        }

        Label positionLabel = this.getControl("position");
        positionLabel.setText(position);

        /**
         * 存储申请人信息
         */
        this.getPageCache().put(CHCHE_TASKPAYBILL_APPLAYID_VALUE, applierid);

        /**
         * 填写征信信息
         */
        EasTaskExpenseHelper.showCreditInfoForm(getView(), applier.getLong("id"));

        Image picture = this.getControl("imageap");
        picture.setUrl(picturefield);
        this.getModel().setValue("dept", dept);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();

        // Only the txttasklevel control is handled here; clicks on other controls go only to the
        // base class.
        if ("txttasklevel".equals(key)) {
            // 获取申请人实体信息
            String userId = (String)this.getPageCache().get(CHCHE_TASKPAYBILL_APPLAYID_VALUE);
            IFormView view = this.getView();
            EasTaskExpenseHelper.showCreditFilesForm(view, userId);
        }
    }

    @Override
    public void hyperLinkClick(final HyperLinkClickEvent event) {
        // getFieldName is compared without a null check; fields other than the two numbers do
        // nothing.
        if (event.getFieldName().equals("contractnumber")) {
            openUrl("http://crm.example:81/icrm/pm/cm/contract/cmProcureContracts!viewWorkflow.action?number=",
                "&operateState=VIEW", "contractnumber");
        } else if (event.getFieldName().equals("settlementnumber")) {
            openUrl("http://crm.example:81/icrm/workflowCenter!viewWorkflow.action?number=", "&operateState=VIEW",
                "settlementnumber");
        }
    }

    /**
     * Builds the address as head + cell value + tail, using the cell in the entries grid's current
     * row. toString is called on the cell value directly.
     */
    protected void openUrl(final String urlHead, final String urlEnd, final String fieldName) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entries");
        String contractnumber = this.getModel().getValue(fieldName, rowIndex).toString();
        String url = urlHead + contractnumber + urlEnd;
        this.getView().openUrl(url);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();

        // Only the expensetype picker is changed: its list is switched to single selection, and
        // other F7 fields keep their defaults.
        if (name.equals("expensetype")) {
            ListShowParameter lsp = (ListShowParameter)evt.getFormShowParameter();
            lsp.setMultiSelect(false);
        }
    }

}
