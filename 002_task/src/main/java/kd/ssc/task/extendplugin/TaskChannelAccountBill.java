/*
 * Fills a task bill form with details about the user who created the task, and keeps the approved
 * amount within the requested amount. After data loads, initPositionAndCostCompany picks the live
 * or history task entity from the parent view's pool type and loads the task. It then fills
 * department, company, position, photo and credit info for the task's creator, and stores the
 * creator id in the page cache. A later click on the credit-level control reads that cached id, so
 * it depends on the load step having run first. Registered listeners keep the expense-type picker
 * to single selection.
 */
package kd.ssc.task.extendplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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

public class TaskChannelAccountBill extends TaskExtendBill implements BeforeF7SelectListener, ClickListener{
	
	/**
	 * Page-cache key for the creator's id. It is written at load time and read back when the
	 * credit-level control is clicked.
	 */
	private static final String CHCHE_TASKCHANNELACCOUNT_APPLAYID_VALUE = "CHCHE_TASKCHANNELACCOUNT_APPLAYID_VALUE";

	@Override
	public void initialize() {
		super.initialize();
		// Registers this plugin for the expense-type picker and for clicks on txttasklevel;
		// beforeF7Select and click below are reached only through these registrations.
		BasedataEdit expensetype = (BasedataEdit) this.getControl("expensetype");
		expensetype.addBeforeF7SelectListener(this);
		
		this.addClickListeners("txttasklevel");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		ChangeData changeData= e.getChangeSet()[0];
		IDataModel model = this.getModel();
		// Only the approved amount is checked. The limit is the amount on the entries grid's
		// focused row, and an over-limit value is replaced on the changed row after a message;
		// e.g. amount 500 and a new value of 600 show the message and set 500 back.
		if ("amountapproved".equals(propertyName)) {
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entries");
			BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", entryCurrentRowIndex);
			BigDecimal newAmountapproved =(BigDecimal) changeData.getNewValue();
			if (newAmountapproved.compareTo(amount) > 0){
				this.getView().showMessage(ResManager.loadKDString("核定金额不能大于申请金额！", "TaskChannelAccountBill_0", "ssc-task-ext", new Object[0]));
				model.setValue("amountapproved", amount, changeData.getRowIndex());
			}
		}
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		initPositionAndCostCompany();
	}

	/**
	 * Must run after data load, because it reads the loaded entity's company field and the show
	 * parameters of this view and its parent view.
	 */
	public void initPositionAndCostCompany() {
		String costcompany = "";
		DynamicObject data = this.getModel().getDataEntity();
		costcompany = ((DynamicObject) data.get("company")).getString("name");
		Label costcompanyv = (Label) this.getControl("costcompanyv");
		costcompanyv.setText(costcompany);
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String taskID = (String)formShowParameter.getCustomParams().get("taskID");
		//任务池 pooltype,1--任务池，2--处理过的任务
		FormShowParameter parFormShowPara = this.getView().getParentView().getFormShowParameter();
		// The second key is read only when StringUtils.isNull reports the first one; one of the
		// two must be present, since pooltype is dereferenced below without a check.
		String pooltype = (String) parFormShowPara.getCustomParams().get("pooltype");
		if(StringUtils.isNull(pooltype)){
			pooltype = (String) parFormShowPara.getCustomParams().get("pooltype-mytask");
		}
		DynamicObject task = null;
		// Any value other than "2" loads the task from the live task entity, while "2" loads it
		// from the history entity.
		if(!pooltype.equals("2")){
			task = BusinessDataReader.loadSingle(
					taskID, EntityMetadataCache.getDataEntityType("task_task"));
		}else{
			task = BusinessDataReader.loadSingle(taskID,
					EntityMetadataCache.getDataEntityType("task_taskhistory"));
		}
		DynamicObject applier = task.getDynamicObject("creator");
		String company = "";
		String dept = "";
		// The department shown is the business organisation of type "01" for the creator's main
		// org, and the company is derived from that same org id.
		long deptID = UserServiceHelper.getUserMainOrgId(applier.getLong("id"));
		OrgServiceHelper orgSerHelper = new OrgServiceHelper();
		DynamicObject bizOrg = orgSerHelper.getBizOrg(deptID, "01");
		dept = bizOrg.getString("name");
		this.getModel().setValue("dept", dept);
		Map<String, Object> companyInfo = OrgServiceHelper.getCompanyfromOrg(deptID);
		company = (String) companyInfo.get("name");
		this.getModel().setValue("appliercompany",company);

        String applierid = String.valueOf(applier.getLong("id"));
        String picturefield = (String) applier.get("picturefield");

        String position = "";
        // Position comes from the first row of the user's entryentity; it stays empty when the
        // user is not found or has no rows.
        DynamicObject userObject =
        		BusinessDataServiceHelper.loadSingle(applierid, "bos_user");
        if(userObject != null){
        	DynamicObjectCollection dyentry = userObject.getDynamicObjectCollection("entryentity");
            DynamicObject firstrow = dyentry.isEmpty() ? null : (DynamicObject) dyentry.get(0);
            if(firstrow != null){
            	position = firstrow.getString("position");
            }
        }
        Label positionLabel = (Label) this.getControl("position");
        positionLabel.setText(position);

        // Stored for click(), which has no other way to reach the creator id.
        this.getPageCache().put(CHCHE_TASKCHANNELACCOUNT_APPLAYID_VALUE, applierid);
        
 		//显示信用等级中的附件信息
		EasTaskExpenseHelper.showCreditInfoForm(this.getView(), applier.getLong("id"));
		
        Image picture = (Image) this.getControl("imageap");
        picture.setUrl(picturefield);

        // toString is called on producttype without a null check, and the field is hidden when it
        // is blank after trimming, e.g. a value of "  ".
        String product = this.getModel().getValue("producttype").toString();
        this.getModel().setValue("dept",dept);
        if(StringUtils.isBlank(product.trim())){
            this.getView().setVisible(Boolean.FALSE, new String[]{"producttype"});
        }
    }

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("txttasklevel".equals(key)) {//点击信用等级
        	// The cached id is null if the load step has not run for this page.
        	String userId = this.getPageCache().get(CHCHE_TASKCHANNELACCOUNT_APPLAYID_VALUE);
        	IFormView view = this.getView();
        	EasTaskExpenseHelper.showCreditFilesForm(view, userId);
        } 
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit edit = (BasedataEdit) e.getSource();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if ("expensetype".equals(edit.getKey())) {
			showParameter.setMultiSelect(false);//禁用费用事项多选
		}
	}
}
