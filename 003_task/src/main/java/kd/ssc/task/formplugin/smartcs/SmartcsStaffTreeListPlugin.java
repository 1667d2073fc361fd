/*
 * Drives a tree list of staff groups for one shared service center. The tree holds the groups
 * created by the selected org. The list shows staff whose entry rows belong to the selected group
 * or, at the root, to any group in the tree. The org comes from the common filter or, failing
 * that, from getUserFirstSSCId, which caches it under three page-cache keys that other handlers
 * read back. Filter init first copies in any missing preset groups under a distributed lock.
 * Toolbar clicks pass a per-button permission check, and list Delete and Donothing operations get
 * the selected ids before running and a result report after.
 */
package kd.ssc.task.formplugin.smartcs;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.dto.smartcs.GroupPermission;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * 人员分组列表
 */
public class SmartcsStaffTreeListPlugin extends StandardTreeListPlugin {

	private static final Log logger = LogFactory.getLog(StandardTreeListPlugin.class);
	/**
	 * Callback id for the delete confirmation; confirmCallBack relays it to the superclass as
	 * "group_bar_del".
	 */
	private static final String CONFIRM_BTNDEL = "CONFIRM_BTNDEL";
	private static final String GROUP_PRESET_ID = "som_smartcs_group.presetid";
	private static final String GROUP_CREATE_ORG = "som_smartcs_group.createorg";
	/**
	 * Property of the common filter that holds the chosen org id; setFilter drops it from the
	 * staff query and getFilterOrg reads it.
	 */
	private static final String GROUP_SSC_ID = "group.createorg.id";
	private static final String ENTRY_IS_ENABLE = "entryentity.isenable";
	private static final String ENTRY_GROUP_ID = "entryentity.groupid";
	public static final  String PRO_CREATEORG = "createOrg";
	public static final String VERIFYORG = "verifyOrg";

	/**
	 * Maps toolbar button keys to the group permission checked before the action; keys absent here
	 * skip the check.
	 */
	private static final Map<String, GroupPermission> PERMISSION_MAP = new HashMap<>(16);

	static {
		PERMISSION_MAP.put("btndel", new GroupPermission("4715e1f1000000ac", "删除"));
		PERMISSION_MAP.put("btnnew", new GroupPermission("47156aff000000ac", "新增"));
		PERMISSION_MAP.put("btnedit", new GroupPermission("4715a0df000000ac", "修改"));
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		//校验功能许可
		SscLicenseUtil.checkFeatureLicense("PRO_SSC_SCS", e);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Hides the panel "flexpanelap1" after every data bind.
		getView().setVisible(Boolean.FALSE, "flexpanelap1");
	}

	public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
		// Keeps the filter container out of the new-filter mode.
		args.setNewFilter(false);
	}
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		//系统启用共享中心后，需要新增预置人员分组（标准人员分组）
		checkPreset();
		ControlFilters filters = this.getControlFilters();
		// With no control filters yet, as on first load, the org-name filter column is defaulted
		// to the cached org and the tree is rebuilt.
		if (filters == null) {
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
			for (FilterColumn column : commonFilterColumns) {
				if ("group.createorg.name".equals(column.getFieldName())) {
					column.setDefaultValue(getPageCache().get(PRO_CREATEORG));
					break;
				}
			}
			getTreeListView().refreshTreeView();
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// Reads the field list of the current common filter; a null filter leaves switchSSC false.
		List<Object> fieldName = args.getCurrentCommonFilter() == null ? null : (List<Object>) args.getCurrentCommonFilter().get("FieldName");
		// Only a search whose first field is the org id counts as switching centers.
		boolean switchSSC = fieldName != null && GROUP_SSC_ID.equals(fieldName.get(0));
		if (switchSSC) {
			Object orgId = ((List)args.getCurrentCommonFilter().get("Value")).get(0);
			// Caches the newly chosen org under all three keys, then resets the selection to the
			// root so the list shows every group of that org.
			cacheOrg(orgId.toString());
			getTreeModel().setCurrentNodeId(getTreeModel().getRoot().getId());
			getTreeListView().refreshTreeView();
		}
	}

	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		Iterator<QFilter> qFilterIterator = qFilters.iterator();
		ITreeModel treeModel = getTreeModel();
		// True when the root node is selected, meaning the list should cover every group in the
		// tree.
		boolean checkingAll = treeModel.getRoot().getId().equals(treeModel.getCurrentNodeId());
        // 查询全部时默认按不存在的分组过滤，有分组时改为按全部分组过滤
		QFilter allGroup = new QFilter(ENTRY_GROUP_ID, "=", -99999999L);
		while (qFilterIterator.hasNext()) {
			QFilter qFilter = qFilterIterator.next();
			switch (qFilter.getProperty()) {
				case GROUP_SSC_ID:
					// The org filter is removed because staff are matched by group, not org. At
					// the root it is replaced by the ids of the root's children, e.g. nodes "101"
					// and "102" give entryentity.groupid in [101, 102].
					qFilterIterator.remove();
						if (checkingAll) {
							List<TreeNode> groups = treeModel.getRoot().getChildren();
							if (groups != null) {
								List<Long> groupIds = groups.stream().map(TreeNode::getId).mapToLong(Long::parseLong).boxed().collect(Collectors.toList());
								allGroup = new QFilter(ENTRY_GROUP_ID, "in", groupIds);
							}
						}
					break;
				case "entryenable":
					// Enable and group filters are renamed to the entry fields they apply to on
					// the staff rows.
					qFilter.__setProperty(ENTRY_IS_ENABLE);
					break;
				case "group":
					qFilter.__setProperty(ENTRY_GROUP_ID);
					break;
				default:

					break;
			}
		}
		// Limits the list to rows whose status is "C".
		qFilters.add(new QFilter("status", "=", "C"));
		if (checkingAll) {
			qFilters.add(allGroup);
		}
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		TreeListModel model = (TreeListModel) getTreeModel();
		// Rebuilds the tree filter on every node refresh so the tree shows only groups created by
		// the current org.
		setTreeListFilter();
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Passes the resolved org to the opened bill as createorg (Long) and useorgId (string). A
		// non-root selection also presets the group through s_groupid.
		Long orgId = getOrgIdFilterElseContext();
		String currentNodeId = (String) getTreeModel().getCurrentNodeId();
		boolean isNotRoot = !getTreeModel().getRoot().getId().equals(currentNodeId);

		BillShowParameter billShowParameter = e.getParameter();
		billShowParameter.setCustomParam("createorg", orgId);
		billShowParameter.setCustomParam("useorgId", orgId.toString());
		if (isNotRoot) {
			billShowParameter.setCustomParam("s_groupid", currentNodeId);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object argsSource = args.getSource();
		if (argsSource instanceof Delete || argsSource instanceof Donothing) {
			DefaultEntityOperate source = (DefaultEntityOperate) argsSource;
			// Cancels the automatic refresh; afterDoOperation refreshes the list itself once the
			// result is known.
			source.setCancelRefresh(true);
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			StringJoiner entryIdJoiner = new StringJoiner(",");
			StringJoiner fIdJoiner = new StringJoiner(",");
			StringJoiner indexJoiner = new StringJoiner(",");
			for (int i =0; i < listSelectedData.size(); i++) {
				ListSelectedRow listSelectedRow = listSelectedData.get(i);
				entryIdJoiner.add(listSelectedRow.getEntryPrimaryKeyValue().toString());
				fIdJoiner.add(listSelectedRow.getPrimaryKeyValue().toString());
				// Row numbers are sent 1-based: row key 0 becomes "1", because int addition
				// happens before the string concatenation.
				indexJoiner.add(listSelectedRow.getRowKey()+1+"");
			}
			// Selected entry ids, bill ids, row numbers and the operation key are handed to the
			// operation as comma-joined variables, e.g. "11,12".
			source.getOption().setVariableValue("entryids", entryIdJoiner.toString());
			source.getOption().setVariableValue("fids", fIdJoiner.toString());
			source.getOption().setVariableValue("rowKeys", indexJoiner.toString());
			source.getOption().setVariableValue("opKey", source.getOperateKey());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// 删除成功后刷新列表
		if (args.getSource() instanceof Delete) {
			OperationResult  operationResult = args.getOperationResult();
			if (operationResult.isSuccess()) {
				getView().invokeOperation("refresh");
			}
		}else if(args.getSource() instanceof Donothing){
			String opName = ((Donothing)args.getSource()).getOperateName().toString();
			OperationResult result = args.getOperationResult();
			String errorFormId = "bos_operationresult";
			String boxTitle = "title";
			String errorMsg = "errorMsg";
			String titleMsg = ResManager.loadKDString("共%1$s条数据，%2$s成功%3$s条，失败%4$s条", "StaffTreeListPlugin_1", "ssc-task-formplugin");
			if (result != null) {
				if (result.isSuccess()) {
					// On success, shows a notification using the operation name and refreshes,
					// then returns early so the shared refresh below does not run twice.
					getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "SmartcsKDString_12", "ssc-task-formplugin"), opName));
					getView().invokeOperation("refresh");
					return;
				}
				List<IOperateInfo> allErrorInfoList = result.getAllErrorOrValidateInfo();
				if (!allErrorInfoList.isEmpty()) {
					List<String> list = new ArrayList<>(10);
					int len = allErrorInfoList.size();
					String msg;
					for (int i = 0; i < len; ++i) {
						msg = ((IOperateInfo) allErrorInfoList.get(i)).getMessage();
						list.add(msg);
					}
					// For more than one bill, opens the modal result form. For example, 5 bills
					// with 2 errors give total 5, success 3 and failure 2. The success count
					// assumes one error per bill. A single bill shows just its first message.
					if (result.getBillCount() > 1) {
						FormShowParameter parameters = new FormShowParameter();
						parameters.getOpenStyle().setShowType(ShowType.Modal);
						parameters.setFormId(errorFormId);
						parameters.setShowTitle(false);
						int successCount = result.getBillCount() - allErrorInfoList.size();
						String title = String.format(titleMsg, result.getBillCount(), StringUtils.isBlank(opName) ? "" : opName, successCount, allErrorInfoList.size());
						parameters.setCustomParam(boxTitle, title);
						parameters.setCustomParam(errorMsg, list);
						this.getView().showForm(parameters);
					} else {
						this.getView().showTipNotification((String) list.get(0));
					}
				}
			}
			getView().invokeOperation("refresh");
		}
	}


	/**
	 * 树工具栏按钮：先校验分组操作权限，再分别处理新增、修改、删除
	 * @param e
	 */
	@Override
	public void treeToolbarClick(EventObject e) {
		Control ctl = (Control) e.getSource();
		// Org id cached by cacheOrg under "createorg"; it is parsed before the permission check.
		String sscId = this.getPageCache().get("createorg");
		// Optional handling: a key without a map entry, or a null message from checkPermission,
		// leaves invalid empty and the click proceeds. A non-null message is shown and blocks the
		// action.
		Optional<String> invalid = Optional.ofNullable(PERMISSION_MAP.get(ctl.getKey()))
				.map(gp -> gp.checkPermission(Long.parseLong(sscId)));
		if (invalid.isPresent()) {
			getView().showErrorNotification(invalid.get());
			return;
		}
		switch (ctl.getKey()) {
			case "btnnew":
				addNode(e);
				break;
			case "btnedit":
				editNode(e);
				break;
			case "btndel":
				deleteNode(e);
				break;
			default:
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		//由于删除按钮属于父类公共事件，会弹出固定名称的确定框，不符合预期，所以在此重写判断按钮的回调
		//如果是删除，则手动伪造一个回调事件调用父类处理方法
		if (StringUtils.equals(event.getCallBackId(), CONFIRM_BTNDEL) && event.getResult() == MessageBoxResult.Yes) {
			MessageBoxClosedEvent group_bar_del = new MessageBoxClosedEvent(event.getSource(), "group_bar_del", event.getResult().getValue(), event.getCustomVaule());
			super.confirmCallBack(group_bar_del);
		}
	}

	private void addNode(EventObject e) {
		ITreeModel treeModel = this.getTreeModel();
		String currentNodeId = (String) treeModel.getCurrentNodeId();

		// New groups may be added only while the root is selected, so groups stay one level deep
		// under the root.
		if (!treeModel.getRoot().getId().equals(currentNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("只允许根节点下新增分组。", "SmartcsKDString_3", "ssc-task-formplugin"));
			return;
		}
		super.treeToolbarClick(e);
	}

	private void editNode(EventObject e) {
		super.treeToolbarClick(e);
	}

	private void deleteNode(EventObject e) {
		ITreeModel treeModel = this.getTreeModel();
		String currentNodeId = (String) treeModel.getCurrentNodeId();
		// Looks the selected node up under the root, searching at most 10 levels deep, so its text
		// can be shown in the confirmation.
		TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 10);
		// All delete checks run before the confirmation box; a failing check shows its own tip and
		// stops.
		if (deletionError()){
			return;
		}
		String text = currentNode.getText();
		this.getView().showConfirm(String.format(ResManager.loadKDString("删除人员分组：%s后将无法恢复，确定删除吗？", "SmartcsKDString_4", "ssc-task-formplugin"), text), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_BTNDEL));
	}

	/**
	 * 删除节点时校验:
	 * 1、根节点无法删除
	 * 2、未选择有效节点无法删除
	 * 3、禁用刷新时无法删除
	 * 4、分组被人员引用时无法删除
	 */
	private boolean deletionError() {
		ITreeModel treeModel = this.getTreeModel();
		String currentNodeId = (String) treeModel.getCurrentNodeId();
		GroupProp prop = getTreeModel().getGroupProp();
		boolean rootIsCurrent = getTreeModel().getRoot().getId().equals(currentNodeId);
		if (rootIsCurrent) {
			getView().showTipNotification(ResManager.loadKDString("不允许删除根节点。", "SmartcsKDString_6", "ssc-task-common"));
			return true;
		}
		// The blank check has to come before Long.valueOf below, which needs a numeric node id.
		if (StringUtils.isBlank(currentNodeId)) {
			getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点。", "SmartcsKDString_5", "ssc-task-formplugin"));
			return true;
		}
		// Deletion is refused when the group property has tree refresh switched off.
		if (!prop.isNeedRefreshTree()) {
			getView().showTipNotification(ResManager.loadKDString("禁用刷新情况不允许删除节点。", "SmartcsKDString_7", "ssc-task-formplugin"));
			return true;
		}
		QFilter entryEntity = new QFilter(ENTRY_GROUP_ID, "=", Long.valueOf(currentNodeId));
		// Refuses the delete while any staff entry still points at this group id.
		boolean groupHasStaff = QueryServiceHelper.exists("som_smartcs_staff", new QFilter[]{entryEntity});
		if(groupHasStaff){
			getView().showTipNotification(ResManager.loadKDString("存在引用不能被删除，“人员管理”的字段“组名”引用了此资料数据。", "SmartcsKDString_9", "ssc-task-formplugin"));
			return true;
		}
		return false;
	}

	private QFilter groupFilter() {
		// Tree filter limiting groups to those whose createorg is the resolved org.
		return new QFilter("createorg", "=", getOrgIdFilterElseContext());
	}

	private Long getOrgIdFilterElseContext() {
		// orElseGet makes the permission lookup in getUserFirstSSCId run only when no org filter
		// is present.
		return getFilterOrg().orElseGet(() -> getUserFirstSSCId(RequestContext.get().getCurrUserId()));
	}
	private Optional<Long> getFilterOrg() {
		// Parses the first value of the org filter. With no control filters the result is empty.
		return Optional.ofNullable(getControlFilters()).map(filters -> Long.parseLong(filters.getFilter(GROUP_SSC_ID).get(0).toString()));
	}

	private void setTreeListFilter() {
		List<QFilter> treeFilter = getTreeModel().getTreeFilter();
		// The tree filter list is cleared and refilled in place, so older org filters do not pile
		// up.
		treeFilter.clear();
		treeFilter.add(groupFilter());
	}

	/**
	 * 筛选共享中心的标准人员分组（预置），若没有，则生成
	 */
	private void checkPreset() {
		Long createOrg = getOrgIdFilterElseContext();
		logger.info(String.format("检查共享中心%s是否需要预置", createOrg));
		// Left-joins each preset group to this org's groups through presetid. A preset without a
		// joined group has a null presetid, which marks it as missing.
		QFilter presetLeftJoinGroup = QFilter.join("id", GROUP_PRESET_ID, QFilter.of("som_smartcs_group.createorg= ?", createOrg), ORMHint.JoinHint.LEFT, true);
		QFilter presetIdIsNull = new QFilter(GROUP_PRESET_ID, "is null", null);
		String selectFields = "id,name,subgroup,number,som_smartcs_group.presetid";
		// A Supplier so the same query can run again after the lock is taken.
		Supplier<DynamicObject[]> notPresetGroups = () -> BusinessDataServiceHelper.load("som_smartcs_preset_group", selectFields, new QFilter[]{presetLeftJoinGroup, presetIdIsNull}, "id desc");
		boolean isPreset = notPresetGroups.get().length == 0;
		if (isPreset) {
			return;
		}
		// The lock key includes the org id, so only sessions initializing the same center wait on
		// each other.
		String lockInfo = "fi/som/som_smartcs_group/initialize-preset-group/" + createOrg;
		try (DLock lock = DLock.create(lockInfo, "人员分组初始化共享中心" + createOrg)) {
			logger.info(String.format("共享中心%s需要预置分组，等待加锁，lockInfo:%s",  createOrg, lockInfo));
			// If the lock is not acquired within 4000 ms, the session holding it creates the
			// presets and this one skips them.
			if (!lock.tryLock(4000)) {
				logger.info(String.format("加锁失败lockInfo:%s", lockInfo));
				return;
			}
			logger.info(String.format("加锁成功lockInfo:%s", lockInfo));
			// Checks again under the lock, because another session may have created the presets
			// between the first query and the lock.
			DynamicObject[] dynamicObjects = notPresetGroups.get();
			isPreset = dynamicObjects.length == 0;
			if (isPreset) {
				return;
			}
			List<DynamicObject> newGroups = new ArrayList<>(dynamicObjects.length);
			DynamicObject org = BusinessDataReader.loadSingle(createOrg, EntityMetadataCache.getDataEntityType("bos_org"));
			for (DynamicObject dyo : dynamicObjects) {
				// Each new group copies the preset's number, name and subgroup, records the preset
				// id in presetid, and starts enabled with status "C".
				DynamicObject group = BusinessDataServiceHelper.newDynamicObject("som_smartcs_group");
				group.set("createorg", org);
				group.set("number", dyo.getString("number"));
				group.set("name", dyo.getLocaleString("name"));
				group.set("presetid", dyo.getLong("id"));
				group.set("subgroup", dyo.get("subgroup"));
				group.set("enable", "1");
				group.set("status", "C");
				newGroups.add(group);
			}
			OperationServiceHelper.executeOperate("save", "som_smartcs_group", newGroups.toArray(new DynamicObject[]{}), OperateOption.create());
			logger.info(String.format("共享中心%s预置以下分组成功：%s", createOrg, newGroups.stream().map(ng -> ng.getString("name")).collect(Collectors.joining(","))));
		}
	}

	private void cacheOrg(String orgId) {
		// The same id is stored under three keys: "createOrg" defaults the filter column,
		// "createorg" feeds the toolbar permission check and getUserFirstSSCId, and "verifyOrg" is
		// written alongside them.
		this.getPageCache().put(PRO_CREATEORG, orgId);
		this.getPageCache().put(VERIFYORG, orgId);
		this.getPageCache().put("createorg", orgId);
	}

	private void cacheOrg() {
		// Caches the org from the current filter, if any; with no filter nothing is written.
		Optional<Long> filterOrg = getFilterOrg();
		if (filterOrg.isPresent()) {
			Long orgId = filterOrg.get();
			cacheOrg(orgId.toString());
		}
	}
	
	/**
	 * 获取用户有权限的共享中心：优先取页面缓存，其次取当前组织，
	 * 否则取默认组织视图的组织或有权限的共享中心，并缓存结果。
	 */
	private Long getUserFirstSSCId(Long userId) {
		String ssc = "createorg";
		String cacheSSCId = getPageCache().get(ssc);
		// A cached org wins over every permission lookup below.
		if (kd.bos.util.StringUtils.isNotEmpty(cacheSSCId)) {
			return Long.valueOf(cacheSSCId);
		}
		
		Long sscid = 0L;
		String appId = "som";
		String entityName = "som_smartcs_staff";
		String permItemId = "47150e89000000ac";
		
		// The context org is used first if the user holds the permission there and the org has
		// function "12".
		sscid = RequestContext.get().getOrgId();
		int checkPermission = PermissionServiceHelper.checkPermission(userId, sscid,
				"12", appId,
				entityName, permItemId);
		if (checkPermission == 1) {
			boolean isScc = OrgUnitServiceHelper.checkOrgFunction(sscid, "12");
			if (isScc) {
				cacheOrg(String.valueOf(sscid));
				return sscid;
			}
		}
		
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), "12", appId,
				entityName, permItemId);
		boolean isHasAllOrgPerm = allPermOrgs.hasAllOrgPerm();
		// With permission on every org, the org comes from the default structure view numbered
		// "12". If there is none, the context org stays.
		if (isHasAllOrgPerm) {
			QFilter f1 = new QFilter("view.number", "=", "12");
			QFilter f3 = new QFilter("view.isdefault", "=", Boolean.TRUE);
			DynamicObject bosorgItem = QueryServiceHelper.queryOne("bos_org_structure", "org", new QFilter[] {f1,f3});
			if (bosorgItem != null) {
				sscid = bosorgItem.getLong("org");
			}
		} else {
			List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
			List<Long> sscOrgList = OrgUnitServiceHelper.filterOrgDuty(hasPermOrgs, "12");
			// 优先使用根组织，否则使用最小的共享中心ID
			long min = Long.MAX_VALUE;
			long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
			// The root org is preferred, otherwise the smallest id. For example, permitted orgs
			// [300, 120, 450] with a root of 1 give 120. An empty list keeps the context org.
			if ( sscOrgList != null && sscOrgList.size() > 0) {
				for (Long sscOrg : sscOrgList) {
					if (sscOrg == rootOrgId) {
						min = rootOrgId;
						break;
					}
					min = Math.min(sscOrg, min);
				}
				sscOrgList.sort(Long::compareTo);
				sscid = min;
			}
		}
		// The chosen id is cached, so later calls return at the cache check.
		if (sscid != null) {
			cacheOrg(String.valueOf(sscid));
		}
		return sscid;
	}
}
