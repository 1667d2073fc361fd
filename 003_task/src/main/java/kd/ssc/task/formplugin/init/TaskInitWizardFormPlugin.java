/*
 * Drives a task-center initialization wizard: a grid of business items for the shared service
 * center chosen in "org". Clicking a row stores the item's number and name and the center id as
 * custom params on this view's show parameter. beforeDoOperation later reads those params, so a
 * row must be clicked first. It checks import or export permission and, for export, opens the
 * item's page in a new tab. After data binding and after each successful refresh, every row's
 * "more" menu is trimmed to the operations its configuration allows, and hyperlink clicks on the
 * item check view permission.
 */
package kd.ssc.task.formplugin.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.business.task.TaskInitWizardHelper;
import kd.ssc.task.formplugin.imports.InitOperationEnum;
import kd.ssc.task.formplugin.imports.TaskImportOperation;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 任务中心业务初始化动态表单插件
 */
public class TaskInitWizardFormPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, HyperLinkClickListener {
	
	/**
	 * Key under which showList passes "1" to the page it opens; it is public, so other code can
	 * read the flag by this name.
	 */
	public static final String EXPORT_ON_PAGE_OPEN = "invokeExport";
	
	@Override
	public void registerListener(EventObject e){
		// Both listeners go on the same grid, so row clicks reach entryRowClick and link clicks on
		// a cell reach hyperLinkClick.
		super.registerListener(e);
		((EntryGrid) this.getControl("inititemsentry")).addRowClickListener(this);
		((EntryGrid) this.getControl("inititemsentry")).addHyperClickListener(this);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e){
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		// Row menus are recomputed only after a refresh that succeeded; other operations and
		// failed results leave the current hiding as it is.
		if(e.getOperationResult() != null && e.getOperationResult().isSuccess()
				&& "refresh".equals(key)){
			this.setMoreVisible();
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt){
		String key = ((Control) evt.getSource()).getKey();
		if(key.equals("inititemsentry")){
			//点击
			if(evt.getRow() == -1){
				// 表头
				return;
			}
			//else, row >= 0，点击的是表格
			DynamicObject f7 = ((EntryGrid) evt.getSource()).getEntryData().getDataEntitys()[evt.getRow()];
			
			DynamicObject initItem = f7.getDynamicObject("inititem");
			DynamicObject orgDynObj = (DynamicObject) this.getModel().getValue("org");
			// With no shared center chosen nothing is stored, so params from an earlier click stay
			// in place. The same holds for a row with no business item.
			if(orgDynObj == null || initItem == null){
				// 未选择共享中心
				return;
			}
			String billFormId = initItem.getString("number");
			
			String billFormName = initItem.getString("name");
			
			// The params go on this view's own show parameter, so they outlive the click event and
			// serve as the shared state for the permission check and showList.
			this.getView().getFormShowParameter().setCustomParam("billFormId", billFormId);
			this.getView().getFormShowParameter().setCustomParam("billFormName", billFormName);
			
			String sscId = orgDynObj.getString("id");
			this.getView().getFormShowParameter().setCustomParam("sscId", sscId);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e){
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if("org".equals(propertyName)){
			// Only the first change entry is read, which is enough for the single "org" field.
			ChangeData changeData = e.getChangeSet()[0];
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			// A cleared center is put back to its previous value, so once a center is chosen the
			// field cannot be emptied through this change.
			if(newValue == null){
				this.getModel().setValue("org", oldValue);
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e){
		super.afterBindData(e);
		this.setMoreVisible();
	}
	
	/**
	 * 设置：不同的业务事项，只允许有额外的操作权限时，在表格中显示
	 */
	private void setMoreVisible(){
		EntryGrid entryGrid = (EntryGrid) this.getControl("inititemsentry");
		
		// key：业务事项单据标识，value：对应的配置行
		Map<String, DynamicObject> configMap = TaskInitWizardHelper.queryConfig();
		
		// Loop index i is used as the grid row index, so model entries and grid rows are taken to
		// be in the same order.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("inititemsentry");
		for(int i = 0; i < entryEntity.size(); i++){
			DynamicObject dynObj = (DynamicObject) entryEntity.get(i);
			if(dynObj == null || dynObj.getDynamicObject("inititem") == null){
				// 没有业务事项，隐藏操作
				entryGrid.hideOperateItems("more", i, Arrays.asList(InitOperationEnum.TASK_IMPORT.getOpKey(), InitOperationEnum.TASK_EXPORT.getOpKey()));
				continue;
			}
			String initItemNum = dynObj.getDynamicObject("inititem").getString("number");
			
			DynamicObject configDynObj = configMap.get(initItemNum);
			if(configDynObj == null){
				// 配置为空，首先：隐藏操作
				entryGrid.hideOperateItems("more", i, Arrays.asList(InitOperationEnum.TASK_IMPORT.getOpKey(), InitOperationEnum.TASK_EXPORT.getOpKey()));
				continue;
			}
			// 隐藏不需要的
			String opStr = configDynObj.getString("operation");
			this.hideOperationItems(entryGrid, i, opStr);
		}
	}
	
	/**
	 * Collects every enum constant whose ordinal is missing from opStr as ",n,". For example,
	 * opStr ",1," keeps ordinal 1 and hides the constant with ordinal 0, while a value without
	 * surrounding commas, such as "1", matches nothing and hides every operation.
	 */
	private void hideOperationItems(EntryGrid grid, int row, String opStr){
		ArrayList<String> opList = new ArrayList<>(2);
		for(InitOperationEnum op : InitOperationEnum.values()){
			if(!opStr.contains("," + op.ordinal() + ",")){
				opList.add(op.getOpKey());
			}
		}
		if(opList.isEmpty()){
			// 全不隐藏
			return;
		}
		grid.hideOperateItems("more", row, opList);
	}
	
	/**
	 * 引入、引出前检查权限
	 *
	 * @param args
	 * @see TaskImportOperation
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args){
		super.beforeDoOperation(args);
		Object source = args.getSource();
		// Export arrives as a Donothing operation whose key is TASK_EXPORT; import arrives as a
		// TaskImportOperation.
		if(source instanceof Donothing){
			String opKey = ((Donothing) source).getOperateKey();
			if(InitOperationEnum.TASK_EXPORT.getOpKey().equals(opKey)){
				// 引出，需要检查导出权限
				this.checkExportOrImportPermission("4730fc9f000004ae");
				// A denied check throws before this line runs, so the export page opens only when
				// permission is granted or the check was skipped because no center is set.
				this.showList((String) this.getView().getFormShowParameter().getCustomParam("billFormId"));
			}
		}
		else if(source instanceof TaskImportOperation){
			// 引入
			this.checkExportOrImportPermission("4730fc9f000003ae");
		}
	}
	
	private void checkExportOrImportPermission(String permissionItem){
		DynamicObject orgDynObj = (DynamicObject) this.getModel().getValue("org");
		// With no center there is no org id to check against, so the operation goes on without a
		// permission check.
		if(orgDynObj == null){
			// 防止空指针异常
			return;
		}
		/*
		 行点击时设置过
		 @see this.entryRowClick
		 */
		String billFormId = (String) this.getView().getFormShowParameter().getCustomParam("billFormId");
		String billFormName = (String) this.getView().getFormShowParameter().getCustomParam("billFormName");
		String sscId = orgDynObj.getString("id");
		
		String appId = AppMetadataCache.getAppInfo("ssc").getId();
		long currUserId = RequestContext.get().getCurrUserId();
		// The center id is parsed as a long, and a result of 0 means the user lacks the item's
		// permission.
		int isPermission = PermissionServiceHelper.checkPermission(currUserId, Long.parseLong(sscId), "12", appId, billFormId, permissionItem);
		// The label in the message is chosen by which of the two permission items was passed.
		String permissionName = StringUtils.equals(permissionItem, "4730fc9f000003ae") ? ResManager.loadKDString("引入", "TaskInitWizardFormPlugin_2", "ssc-task-formplugin") : ResManager.loadKDString("引出", "TaskInitWizardFormPlugin_3", "ssc-task-formplugin");
		if(isPermission == 0){
			// The thrown exception ends the handler, so for export the list page in
			// beforeDoOperation is never opened.
			throw new KDBizException(
					String.format(ResManager.loadKDString("所选共享任务中心无“%1$s”的“%2$s”权限，请联系管理员。", "TaskInitWizardFormPlugin_0", "ssc-task-formplugin"), billFormName, permissionName));
		}
	}
	
	private void showList(String f7Number){
		FormShowParameter parameter;
		// These two numbers open as plain forms through setFormId; every other number opens as a
		// list of that bill form.
		if("task_taskquantcoefficient".equals(f7Number)
				|| "task_dealopinionsopen".equals(f7Number)){
			parameter = new BaseShowParameter();
			parameter.setFormId(f7Number);
		}
		else{
			parameter = new ListShowParameter();
			((ListShowParameter) parameter).setBillFormId(f7Number);
			// The task_usergroup list is opened with single selection only.
			if("task_usergroup".equals(f7Number)){
				((ListShowParameter) parameter).setMultiSelect(false);
			}
		}
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The sscId stored by entryRowClick is passed on to the new page, together with the bill
		// form id and the export flag below.
		parameter.setCustomParam("sscId", this.getView().getFormShowParameter().getCustomParam("sscId"));
		
		Map<String, Object> customParams = parameter.getCustomParams();
		customParams.put(EXPORT_ON_PAGE_OPEN, "1");
		customParams.put("billFormId", this.getView().getFormShowParameter().getCustomParam("billFormId"));
		
		this.getView().showForm(parameter);
	}
	
	/**
	 *
	 * 点击业务事项时，检查查看权限。
	 *
	 * @param evt
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt){
		// Only links on the business item field are handled; links on other fields are ignored.
		if(!StringUtils.equals(evt.getFieldName(), "inititem")){
			return;
		}
		
		//else 业务事项
		DynamicObject f7 = ((EntryGrid) evt.getSource()).getEntryData().getDataEntitys()[evt.getRowIndex()];
		
		DynamicObject initItem = f7.getDynamicObject("inititem");
		DynamicObject orgDynObj = (DynamicObject) this.getModel().getValue("org");
		// Without a chosen center the click is ignored silently, with no check and no message.
		if(orgDynObj == null){
			// 未选择共享中心
			return;
		}
		String billFormId = initItem.getString("number");
		String billFormName = initItem.getString("name");
		String sscId = orgDynObj.getString("id");
		
		// Only item numbers starting with "ssc" or "task" are checked; any other item passes with
		// no permission check.
		if(billFormId.startsWith("ssc")
				|| billFormId.startsWith("task")){
			//标准的方案，看有没有权限
			String appId = AppMetadataCache.getAppInfo("ssc").getId();
			long currUserId = RequestContext.get().getCurrUserId();
			// It uses the same call as the import and export check but a different permission
			// item, for view access.
			int isPermission = PermissionServiceHelper.checkPermission(currUserId, Long.parseLong(sscId), "12", appId, billFormId, "47150e89000000ac");
			if(isPermission == 0){
				String permissionName = ResManager.loadKDString("查看", "TaskInitWizardFormPlugin_1", "ssc-task-formplugin");
				throw new KDBizException(
						String.format(ResManager.loadKDString("所选共享任务中心无“%1$s”的“%2$s”权限，请联系管理员。", "TaskInitWizardFormPlugin_0", "ssc-task-formplugin"), billFormName, permissionName));
			}
		}
	}
	
}
