/*
 * Runs one form in two modes chosen by the "operate" custom param: subject mode when it is addnew
 * or edit, otherwise question mode with similar-question rows. Each mode shows its own panels and,
 * when a new record is saved, fills the other mode's fields with a placeholder plus the area id.
 * Binding first applies the save and save-and-new rights for the creating org, then toggles
 * panels. Save-and-new caches the subject id in the show parameter so the next new question is
 * grouped under the same subject, and similar questions are capped at five.
 */
package kd.ssc.task.formplugin.smartcs;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 常见问题 form 插件
 */
public class DetailFormPlugin extends AbstractFormPlugin implements IListPlugin {

	private static final Log log = LogFactory.getLog(DetailFormPlugin.class);

	/**
	 * Placeholder written into fields the current mode does not use.
	 */
	private static final String ABSENCE = "nothing";
	/**
	 * Custom param key under which the subject id is passed in or cached.
	 */
	private static final String CACHED_SUBJECT_ID = "subjectId";
	/**新增权限 item id*/
	private static final String ASSIGN_NEW_PERM_ITEMID = "47156aff000000ac";

	/**保存权限 item id*/
	private static final String ASSIGN_SAVE_PERM_ITEMID = "0=KX5+QVF5+R";

	@Override
	public void afterCreateNewData(EventObject e) {
		if (mcleSubject()) {
			setSubjectVisiable();
		}else {
			setInfoVisiable();
			// 根据主题新增问题 group字段值
			Object subject = getView().getFormShowParameter().getCustomParam(CACHED_SUBJECT_ID);
			if (subject != null) {
				this.getModel().setValue("group", subject);
			}
		}


	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Runs before binding, so button visibility is set before the data shows.
		checkPermission();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 常见问题与相似问法的切换
		if (mcleSubject()) {
			setSubjectVisiable();
			
		}else {
			setInfoVisiable();
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			// Only an edited question gets a blank similar-question row, and only when it has
			// none.
			if (OperationStatus.EDIT.equals(status)) {
				IDataModel model = this.getModel();
				// 相似问法没有行时补一行空白行
				if (model.getEntryRowCount("quesentry") == 0) {
					this.getModel().createNewEntryRow("quesentry");
					
				}
			}
		}
		
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object operation = args.getSource();
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// Placeholders are filled only when saving a new record; saving an edited record keeps the
		// stored values.
		if (operation instanceof Save && OperationStatus.ADDNEW.equals(status)) {
			if (mcleSubject()) {
				autoFillFieldWithSubject();
			}else {
				autoFillFieldWithInfo();
			}
		}
		
		if (operation instanceof SaveAndNew) {
			// When no subject id was passed in, it is taken from group, which may hold the loaded
			// object or its id, and cached for the next new record.
			Long subjectId = (Long) this.getView().getFormShowParameter().getCustomParam(CACHED_SUBJECT_ID);
			if (subjectId == null) {
				Object subject = this.getModel().getValue("group");
				if (subject instanceof DynamicObject) {
					subjectId = (Long) ((DynamicObject)subject).getPkValue();
				}else {
					subjectId = (Long) subject;
				}
				this.getView().getFormShowParameter().getCustomParams().put(CACHED_SUBJECT_ID, subjectId);
			}
		}
		
		if (operation instanceof NewEntry) {
			int entryCount = this.getModel().getEntryRowCount("quesentry");
			// Five existing rows block a sixth: 5 >= 5 cancels the new row.
			if (entryCount >= 5) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("最多只允许新增5个相似问法", "DetailFormPlugin_0",
										"ssc-task-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
		
	}

	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		Object operation = args.getSource();
		OperationResult result = args.getOperationResult();
		if (result == null) {
			return;
		}
		boolean success = result.isSuccess();
		
		// A successful save in subject mode closes the form; question mode stays open.
		if(operation instanceof Save && success && mcleSubject()) {
			this.getView().close();
		}
	}
	
	/**
	 * 自动补齐常见问题的字段
	 */
	private void autoFillFieldWithInfo() {
		IDataModel model = this.getModel();
		model.setValue("subject", Boolean.FALSE);
		// In question mode subjectnum copies the record number, and name gets the placeholder.
		model.setValue("subjectnum", model.getValue("number"));
		model.setValue("name", ABSENCE);
		Object areaId = getAreaId();
		if (areaId != null) {
			model.setValue("area", areaId);
		}
	}

	
	/**
	 * 自动补齐主题的字段
	 */
	private void autoFillFieldWithSubject() {
		IDataModel model = this.getModel();
		model.setValue("subject", Boolean.TRUE);
		Object subjectNum = model.getValue("subjectnum");
		// A blank subject number makes number fall back to the placeholder.
		model.setValue("number", StringUtils.isBlank(subjectNum) ? ABSENCE : subjectNum);
		model.setValue("question", ABSENCE);
		model.setValue("answer", ABSENCE);
		Object areaId = getAreaId();
		if (areaId != null) {
			model.setValue("area", areaId);
		}
	}

	
	/**
	 * 是否产生主题问题
	 * @return
	 */
	private boolean mcleSubject() {
		boolean kind = false;
		kind = "addnew".equals(this.getView().getFormShowParameter().getCustomParams().get("operate"));
		kind = kind || "edit".equals(this.getView().getFormShowParameter().getCustomParams().get("operate"));
		return kind;
	}
	
	private void setSubjectVisiable() {
		String[] hidenField = { "titleapanel", "flexpanelap5" };
		String[] visitField = { "flexpanelap6" };
		this.getView().setVisible(Boolean.FALSE, hidenField);
		this.getView().setVisible(Boolean.TRUE, visitField);
	}
	
	private void setInfoVisiable() {
		String[] hidenField = { "flexpanelap6" };
		String[] visitField = { "titleapanel", "flexpanelap5" };
		this.getView().setVisible(Boolean.FALSE, hidenField);
		this.getView().setVisible(Boolean.TRUE, visitField);
	}
	
	/**
	 * 获取区域Id，使用于新增
	 * @return
	 */
	private Object getAreaId(){
		return this.getView().getFormShowParameter().getCustomParam("areaId");
	}

	private void checkPermission() {
		Object createOrgIdObj = this.getView().getFormShowParameter().getCustomParam("createOrgId");
		// Without a creating org the toolbar buttons keep their default visibility.
		if (createOrgIdObj == null) {
			log.info("checkPermission() occur exception, createOrg is null");
			return;
		}
		Long createOrgId = Long.parseLong(createOrgIdObj.toString());
		boolean hasNewPermission = hasAssignedPermission(createOrgId, ASSIGN_NEW_PERM_ITEMID);
		boolean hasSavePermission = hasAssignedPermission(createOrgId, ASSIGN_SAVE_PERM_ITEMID);
		// Save-and-new needs both rights; lacking the save right also hides save and locks the
		// question panel.
		if (hasSavePermission && hasNewPermission) {
			this.getView().setVisible(true, new String[] {"bar_saveandnew"});
		} else {
			this.getView().setVisible(false, new String[] {"bar_saveandnew"});
		}
		if(hasSavePermission) {
			this.getView().setVisible(true, new String[] {"bar_save"});
		}else {
			this.getView().setVisible(false, new String[] {"bar_save"});
			this.getView().setEnable(false, new String[] {"flexpanelap5"});
		}
		
	}
	
	/**
	 * 根据组织id查询权限
	 * @param orgId
	 * @param permItemId
	 * @return
	 */
	private boolean hasAssignedPermission(Long orgId, String permItemId) {
		String appId = AppMetadataCache.getAppInfo("ssc").getId();
		Long userId = RequestContext.get().getCurrUserId();
		int hasPermResult = PermissionServiceHelper.checkPermission(userId, orgId, appId,
				"som_knowledge_info", permItemId);
		// Only a result of 1 counts as granted.
		if (hasPermResult != 1) {
			return false;
		}
		return true;
	}

	/**
	 * 根据知识区域id 查询知识区域的创建组织
	 * @param areaId
	 * @return
	 */
	private Long queryAreaCreateOrgById(Long areaId) {
		// A null or zero area id, and an area that is not found, both yield 0.
		if(areaId == null || areaId == 0l){
			return 0L;
		}
		QFilter qFilter = new QFilter("id", "=", areaId);
		DynamicObject area = QueryServiceHelper.queryOne("som_knowledge_area", "createorg", new QFilter[]{qFilter});
		if(area == null){
			return 0L;
		}
		return area.getLong("createorg.id");
	}
}
