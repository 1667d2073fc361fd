/*
 * Edits one SLA initial setting record (entity sla_init_new) for a shared service center org, held
 * in the ssc field. If the form is opened with a "slainit" custom parameter, it loads that record
 * and locks the org. Otherwise it starts a new record, optionally prefilled from an "ssc"
 * parameter. Choosing an org or an accounting org fills accounting org, standard currency and
 * exchange rate table through getAccountingOrg and getAccountInfo. The currency is locked when
 * account data is found. Both buttons save, and the org picker lists only orgs the user has
 * permission on.
 */
package kd.ssc.task.formplugin.sla.init;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.EnableStatusEnum;

/**
 * 服务水平协议<br>
 * 初始化设置界面插件
 */
public class SlaInitSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener
{
	@Override
	public void initialize() {
		super.initialize();
		// Both buttons are handled in click, and the save logic runs only if they are registered
		// here.
		addClickListeners("btnnew", "btnok");
	}
	
    @Override  
    public void registerListener(EventObject e) {
    	super.registerListener(e);
        IFormView view = this.getView();
        BasedataEdit sscEdit = (BasedataEdit) view.getControl("ssc");
        // Without this registration, beforeF7Select never fires and the org picker is not filtered
        // by permission.
        sscEdit.addBeforeF7SelectListener(this);
    }
    
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		
		// The org id arrives as a string and is parsed with Long.valueOf, so non-numeric text
		// throws NumberFormatException.
		String ssc = (String) showParameter.getCustomParam("ssc");
		Object slaInitId = showParameter.getCustomParam("slainit");
		// A missing slainit parameter means a new record is being created, so the org stays
		// editable.
		if(slaInitId==null) {
			//传参进来的不可改，新建的可以改
			this.getView().setEnable(Boolean.TRUE, "ssc");
			if(StringUtils.isNotEmpty(ssc)) {
				// The following steps do the same derivation that propertyChanged does when a user
				// picks an org.
				model.setValue("ssc", Long.valueOf(ssc));
				//更新核算组织（代理组织、账簿）
		    	Long accountingOrg = this.getAccountingOrg(Long.parseLong(ssc));
		    	model.setValue("accountingorg", accountingOrg);
		    	DynamicObject accountInfo = this.getAccountInfo(accountingOrg);
		    	if(accountInfo!=null) {
		    		model.setValue("standardcurrency", accountInfo.get("basecurrency"));
		    		model.setValue("exratetable", accountInfo.get("exratetable"));
		    		//账簿选择了之后，标准币不可修改
		    		view.setEnable(Boolean.FALSE, "standardcurrency");
		    	}else {
		    		// With no account book or accounting system data, the currency gets the fixed
		    		// value 1 and stays editable so the user can choose.
		    		model.setValue("standardcurrency", 1);
		    		view.setEnable(Boolean.TRUE, "standardcurrency");
		    	}
			}
		}else {
			//传参进来的不可改，新建的可以改
			this.getView().setEnable(Boolean.FALSE, "ssc");
			//取已配置的数据到界面上
			DynamicObject slaInit = BusinessDataServiceHelper.loadSingle(slaInitId, "sla_init_new", "standardcurrency,exratetable,accountingorg,org"); 
			if(slaInit!=null) {
	    		model.setValue("standardcurrency", slaInit.get("standardcurrency"));
	    		model.setValue("exratetable", slaInit.get("exratetable"));
	    		model.setValue("accountingorg", slaInit.get("accountingorg"));
	    		model.setValue("ssc", slaInit.get("org"));
	    		//这里再判一下，因为在列表里选右边的共享服务中心，组织可能是代理组织。
	    		if(slaInit.get("accountingorg")==null || getAccountInfo(((DynamicObject)slaInit.get("accountingorg")).getLong("id"))==null) {
	    			view.setEnable(Boolean.TRUE, "standardcurrency");
	    		}else {
	    			view.setEnable(Boolean.FALSE, "standardcurrency");
	    		}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control btn = (Control) evt.getSource();
		// click also fires for other controls, so only the two registered button keys continue.
		if(!"btnok".equals(btn.getKey()) && !"btnnew".equals(btn.getKey())) {
			return;
		}
		
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object slaInitId = showParameter.getCustomParam("slainit");
		// When editing, the stored record is reloaded and only the three derived fields are
		// overwritten; its org is not changed.
		if(slaInitId!=null) {
			DynamicObject dyn = BusinessDataServiceHelper.loadSingle(slaInitId, "sla_init_new", "standardcurrency,exratetable,accountingorg");
			dyn.set("standardcurrency", this.getModel().getValue("standardcurrency"));
			dyn.set("accountingorg", this.getModel().getValue("accountingorg"));
			dyn.set("exratetable", this.getModel().getValue("exratetable"));
			SaveServiceHelper.update(new DynamicObject[] {dyn});
		}else {
			Object ssc = this.getModel().getValue("ssc");
			// When no org is chosen nothing is written, yet btnok still returns "save" and closes.
			if(ssc!=null) {
				Object sscId = ((DynamicObject)ssc).getPkValue();
				QFilter qFilters = new QFilter("org", "=", sscId);
				// Each org may have only one record; the return here skips both the save and the
				// closing step.
				boolean existsInit = QueryServiceHelper.exists("sla_init_new", qFilters.toArray());
				if(existsInit) {
					this.getView().showTipNotification(ResManager.loadKDString("该组织已初始设置，不能重复设置。",
							"SlaInitListPlugin_5", "ssc-task-formplugin", new Object[0]));
					return;
				}
				//保存
				DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("sla_init_new");
				dyn.set("standardcurrency", this.getModel().getValue("standardcurrency"));
				dyn.set("accountingorg", this.getModel().getValue("accountingorg"));
				dyn.set("exratetable", this.getModel().getValue("exratetable"));
				dyn.set("org", ssc);
				SaveServiceHelper.save(new DynamicObject[] {dyn});
			}
		}
		
		// btnnew saves and leaves the form open, while btnok also tells the parent view "save" and
		// closes.
		if("btnok".equals(btn.getKey())) {
			this.getView().returnDataToParent("save");
			this.getView().close();
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit edit = (BasedataEdit) e.getSource();
		String fieldName = edit.getKey();
		if (StringUtils.equals(fieldName, "ssc")) {
			addSscFilter(e);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change row is read, which covers the single-value header fields handled
        // below.
        Object propValue = valueSet[0].getNewValue();
        
        if (StringUtils.equals(propName, "ssc")) {
        	if(propValue!=null) {
        		//更新核算组织（代理组织、账簿）
            	Long accountingOrg = this.getAccountingOrg(((DynamicObject)propValue).getLong("id"));
            	model.setValue("accountingorg", accountingOrg);
            	
            	DynamicObject accountInfo = this.getAccountInfo(accountingOrg);
            	if(accountInfo!=null) {
            		model.setValue("standardcurrency", accountInfo.get("basecurrency"));
            		model.setValue("exratetable", accountInfo.get("exratetable"));
            		//账簿选择了之后，标准币不可修改
            		view.setEnable(Boolean.FALSE, "standardcurrency");
            	}else {
            		model.setValue("standardcurrency", 1);
            		view.setEnable(Boolean.TRUE, "standardcurrency");
            	}
        	}else {
        		//清空对应字段
        		model.setValue("accountingorg", null);
        		model.setValue("standardcurrency", null);
        		model.setValue("exratetable", null);
        	}
        } else if(StringUtils.equals(propName, "accountingorg")) {
        	// A directly edited accounting org re-derives only the currency and rate table.
        	if(propValue!=null) {
            	DynamicObject accountInfo = this.getAccountInfo(((DynamicObject)propValue).getLong("id"));
            	if(accountInfo!=null) {
            		model.setValue("standardcurrency", accountInfo.get("basecurrency"));
            		model.setValue("exratetable", accountInfo.get("exratetable"));
            		//账簿选择了之后，标准币不可修改
            		view.setEnable(Boolean.FALSE, "standardcurrency");
            	}else {
            		model.setValue("standardcurrency", 1);
            		view.setEnable(Boolean.TRUE, "standardcurrency");
            	}
        	}else {
        		model.setValue("standardcurrency", null);
        		model.setValue("exratetable", null);
        	}
        }
	}
	
	/**
	 * 添加共享中心过滤
	 * @param e
	 */
	private void addSscFilter(BeforeF7SelectEvent e) {
		List<Long> valuebleIds = new ArrayList<>(16);
		long userId = Long.parseLong(RequestContext.get().getUserId());
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "12", "som", "sla_init_new",
				"47150e89000000ac");
		// Users with permission on all orgs get no extra filter; everyone else gets an "id in"
		// filter on the permitted org ids, appended to the picker's list filters.
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			valuebleIds = hasPermOrgResult.getHasPermOrgs();
			QFilter addFilter = new QFilter("id", "in", valuebleIds);
            List<QFilter> qFilters = ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters();
            qFilters.add(addFilter);
		}
	}
	
	/**
	 * 获取代理组织
	 * @param sscId
	 * @return
	 */
	private Long getAccountingOrg(Long sscId) {
		//更新核算组织
		Long accountingOrg = null;
        // An org for which checkOrgFunction returns true for code "10" is its own accounting org.
        // Otherwise the company of that admin org is used. For example, org 100 failing the check
        // with a company map id of 200 yields 200, and an empty map yields null.
        boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(sscId, "10");
        if (!isAccounting) {
            Map<String, Object> orgInfoMap = OrgUnitServiceHelper.getCompanyByAdminOrg(sscId);
            if (!CollectionUtils.isEmpty(orgInfoMap)) {
                // Concatenating with "" turns the map value into text first, so parseLong works
                // whether the id is stored as a number or a string.
                accountingOrg = Long.parseLong(orgInfoMap.get("id") + "");
            }
        } else {
            accountingOrg = sscId;
        }
		return accountingOrg;
	}
	
	/**
	 * 获取账簿信息
	 * @param accountingOrg
	 * @return
	 */
	private DynamicObject getAccountInfo(Long accountingOrg) {
		// A null org short-circuits to null, which callers treat as no account data, leaving the
		// currency editable.
		if(accountingOrg==null) {
			return null;
		}
		//通过账簿取标准币
		QFilter qFilters = new QFilter("org", "=", accountingOrg).and(new QFilter("bookstype.accounttype", "=", "1")).and(new QFilter("enable", "=", EnableStatusEnum.Enable.getValue()));
    	DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency,exratetable", qFilters.toArray());
    	if(dyn==null) {
    		//通过代理组织取标准币
    		qFilters = new QFilter("baseacctorg", "=", accountingOrg);
    		// The fallback reads the accounting system base keyed by baseacctorg, aliasing
    		// basecurrrency to basecurrency so callers read the same field name from either
    		// source.
    		dyn = QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrrency basecurrency,exratetable", qFilters.toArray());
    	}
    	// Returns null when neither query finds a row.
    	return dyn;
	}
}
