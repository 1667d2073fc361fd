/*
 * Drives the task view of a market write-off bill. After binding it caches the bill's struck
 * amount (amoundstriked) as JSON text, and after load it caches each row's approved amount and
 * fills the company, applicant department and company, position, picture and cached applicant id.
 * Editing an approved amount caps it at that row's cached value, sets the struck amount to the
 * smaller of the cached original and the new total, and sets amountencashed to the total minus the
 * struck amount. The expense type F7 allows a single selection.
 */
package kd.ssc.task.extendplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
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
 * 市场销账单
 * @see TaskExtendBill
 * @see BeforeF7SelectListener
 */
public class TaskMarketAccountBill extends TaskExtendBill implements BeforeF7SelectListener, ClickListener {
    /**
     * propertyChanged overwrites this from the page cache before using it, so the cached text is
     * what the struck-amount cap relies on.
     */
    private BigDecimal originM;
    /**
     * Page cache key for the applicant id, written in initPositionAndCostCompany and read by
     * click.
     */
    private final static String CHCHE_TASKMARKETACCOUNT_APPLAYID_VALUE ="CHCHE_TASKMARKETACCOUNT_APPLAYID_VALUE";
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        originM = (BigDecimal) getModel().getValue("amoundstriked");
        if (originM == null) {
            originM = BigDecimal.ZERO;
        }
        // The value is cached as JSON text and later parsed with new BigDecimal, so a null
        // amoundstriked is cached as zero, as a missing struck amount counts as zero elsewhere.
        getPageCache().put("originM", SerializationUtils.toJsonString(originM));
    }

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit expensetype = (BasedataEdit) this.getControl("expensetype");
        expensetype.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{"txttasklevel"});

    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("amountapproved".equals(propertyName)) {
            ChangeData changeData = e.getChangeSet()[0];
            IDataModel model = this.getModel();
            BigDecimal amtloc_new = (BigDecimal) changeData.getNewValue();
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entries");
            // The cap for the focused row comes from the "<row>entries" text cached in
            // afterLoadData, not from the current model value.
            BigDecimal initialAmountapproved =  new BigDecimal(this.getPageCache().get(entryCurrentRowIndex + "entries")) ;
            // Example: cached 1000, entered 1200 gives a message and a reset to 1000 before the
            // totals are taken.
            if (amtloc_new.compareTo(initialAmountapproved) > 0) {
                this.getView().showMessage(ResManager.loadKDString("核定金额不能大于申请金额！", "TaskMarketAccountBill_0", "ssc-task-ext", new Object[0]));
                model.setValue("amountapproved", initialAmountapproved, changeData.getRowIndex());
            }
            // The total is taken after any reset, so it includes the capped value.
            BigDecimal totalAmountapproved = getTotalAmountapproved();
            originM = new BigDecimal(this.getPageCache().get( "originM"));
            // The struck amount never exceeds the total approved: original 800 with total 500
            // gives 500 and encashed 0; original 300 with total 500 keeps 300 and encashed 200.
            if (originM.compareTo(totalAmountapproved)>0) {
                model.setValue("amoundstriked", totalAmountapproved);
            }else {
                model.setValue("amoundstriked", originM);
            }
            refreshAmountencashed(totalAmountapproved);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        int entryRowCount = this.getModel().getEntryRowCount("entries");
        // Caches each row's approved amount as text under keys such as "0entries", later parsed
        // with new BigDecimal in propertyChanged.
        for (int i = 0; i < entryRowCount; i++) {
            String initialAmountapproved = this.getModel().getValue("amountapproved", i).toString();
            getPageCache().put(i + "entries", initialAmountapproved);
        }
        initPositionAndCostCompany();
    }

    public void initPositionAndCostCompany() {
        String costcompany = "";
        kd.bos.dataentity.entity.DynamicObject data = (kd.bos.dataentity.entity.DynamicObject) getModel().getDataEntity();
        // The company label shows the header company's name.
        costcompany = ((DynamicObject)data.get("company")).getString("name");
        Label costcompanyv = (Label) this.getControl("costcompanyv");
        costcompanyv.setText(costcompany);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taskID = (String) formShowParameter.getCustomParams().get("taskID");
        FormShowParameter parFormShowPara = this.getView().getParentView().getFormShowParameter();
        String pooltype = (String) parFormShowPara.getCustomParams().get("pooltype");
        if(StringUtils.isNull(pooltype)) {
            pooltype = (String) parFormShowPara.getCustomParams().get("pooltype-mytask");
        }
        DynamicObject task = null;
        // Pool type "2" reads the task from task_taskhistory; any other value reads it from
        // task_task.
        if (!pooltype.equals("2")) {
            task = (DynamicObject) BusinessDataReader.loadSingle(taskID, EntityMetadataCache.getDataEntityType("task_task"));
        }
        else {
            task = (DynamicObject)BusinessDataReader.loadSingle(taskID, EntityMetadataCache.getDataEntityType("task_taskhistory"));
        }
        DynamicObject applier = task.getDynamicObject("creator");
        //申请人部门
        String company = "";
        String dept = "";
        // Both the department and the applicant company are derived from the creator's main org
        // id.
        long deptID = UserServiceHelper.getUserMainOrgId(applier.getLong("id"));
        OrgServiceHelper orgSerHelper = new OrgServiceHelper();
        DynamicObject bizOrg = orgSerHelper.getBizOrg(deptID, "01");
        dept = bizOrg.get("name").toString();
        this.getModel().setValue("dept",dept);
        //申请人公司
        Map<String, Object> companyInfo = OrgServiceHelper.getCompanyfromOrg(deptID);
        company = (String) companyInfo.get("name");
        this.getModel().setValue("appliercompany",company);
        String applierid = String.valueOf(applier.getLong("id"));
        String picturefield = (String) applier.get("picturefield");
        String position = "";
        DynamicObject userObject =BusinessDataServiceHelper.loadSingle(applierid,"bos_user");
        if(userObject != null && !userObject.getDynamicObjectCollection("entryentity").isEmpty()) {
            // The position is taken only from the first row of the user's entryentity; with no
            // rows it stays empty.
            DynamicObject firstrow =  (DynamicObject)userObject.getDynamicObjectCollection("entryentity").get(0);
            if(firstrow != null) {
                position = firstrow.getString("position");
            }
        }
        Label positionLabel = (Label) this.getControl("position");
        positionLabel.setText(position);
        // Caching the id lets click open the credit files without reloading the task.
        getPageCache().put(CHCHE_TASKMARKETACCOUNT_APPLAYID_VALUE,applierid);
        EasTaskExpenseHelper.showCreditInfoForm(this.getView(),applier.getLong("id"));
        Image picture = (Image) this.getControl("imageap");
        picture.setUrl(picturefield);

        //产品类型为空则不显示
        String product=(String) getModel().getValue("producttype");
        // The producttype field is hidden only when its value equals a single space.
        if(product.equals(" ")){
            getView().setVisible(Boolean.FALSE,new String[]{"producttype"});
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Only txttasklevel, registered in initialize, opens the credit files form for the cached
        // applicant.
        if ("txttasklevel".equals(key)) {
            String userId = getPageCache().get(CHCHE_TASKMARKETACCOUNT_APPLAYID_VALUE);
            IFormView view = this.getView();
            EasTaskExpenseHelper.showCreditFilesForm(view,userId);
        }
    }

    /**
     * Adds amountapproved over every entry row starting from zero; with no rows the total is 0.
     */
    public BigDecimal getTotalAmountapproved() {
        BigDecimal totalAmountapproved = new BigDecimal(0);
        int entryRowCount = this.getModel().getEntryRowCount("entries");
        for (int i = 0; i < entryRowCount; i++) {
            BigDecimal entryAmountapproved = (BigDecimal) this.getModel().getValue("amountapproved", i);
            totalAmountapproved = totalAmountapproved.add(entryAmountapproved);
        }
        return totalAmountapproved;
    }

    /**
     * Sets amountencashed to the total approved minus the current struck amount, with an empty
     * struck amount counted as zero; e.g. total 500 and struck 300 give 200.
     */
    private void refreshAmountencashed(BigDecimal totalAmountapproved) {
        Object amoundstriked = this.getModel().getValue("amoundstriked");
        if (amoundstriked == null)
        {
            amoundstriked = new BigDecimal(0);
        }
        BigDecimal amountencashed = totalAmountapproved.subtract((BigDecimal) amoundstriked);
        this.getModel().setValue("amountencashed", amountencashed);
    }

    /**
     * 限制费用类型F7只能选择一个
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {

        BasedataEdit edit = (BasedataEdit)e.getSource();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // Only expensetype has this listener added in initialize, so only that F7 becomes
        // single-select.
        if("expensetype".equals(edit.getKey())) {
            showParameter.setMultiSelect(false);
        }
    }
}
