/*
 * Drives the knowledge-area list. Opening the list is checked against the PRO_SSC_SCS feature
 * license, and the assign-query toolbar item is refused unless the user holds that permission in
 * the cached create organization. After list operations it opens the area's knowledge list or the
 * leading-words form, or refreshes the list after a clear. When the assign-query form closes, the
 * selected areas are reloaded and their non-creator usage registrations are read. Each area whose
 * usable organizations shrank is trimmed and saved, and is pushed to the AI side if it has an AI
 * area id. These write-back steps run in a fixed order, because the pruning step removes unchanged
 * areas from the shared map that the save and sync steps then read.
 */
package kd.ssc.task.formplugin.smartcs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.bdctrl.BaseDataListPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.smartcs.factory.AreaFactory;
import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.parameter.AreaParameter;
import kd.ssc.smartcs.product.AbstractAIMetaProduct;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * 区域列表插件
 */
public class AreaListPlugin extends BaseDataListPlugin {
	
	private static final Log log = LogFactory.getLog(AreaListPlugin.class);

	/**
	 * Toolbar item key whose click beforeItemClick gates with checkAssignQueryPermission.
	 */
	public static final String TBLASSIGN_SEARCHORG = "tblassign_searchorg";

	/**
	 * Permission item id passed to PermissionServiceHelper.checkPermission together with the
	 * som_knowledge_area entity.
	 */
	private static final String assignQueryPermItemId = "16G+KEKP9Z59";

	/**
	 * Action id that closedCallBack matches to start the usable-organization write-back for the
	 * selected rows.
	 */
	private static final String CALLBACK_SEARCH_ORG_LIST = "assignQueryCallBack";


	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		SscLicenseUtil.checkFeatureLicense("PRO_SSC_SCS", e);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Only the assign-query item is checked; every other item goes straight to the base
		// handler. Cancelling and returning early keeps super.beforeItemClick from running for a
		// refused click.
		if (TBLASSIGN_SEARCHORG.equals(itemKey) && !checkAssignQueryPermission()) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("无“知识管理”的“分配查询”的权限， 请联系管理员", 
							"AreaListPlugin_1", "ssc-task-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}
		super.beforeItemClick(evt);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		// Opens the knowledge info list in a new main tab, captioned with the area's name and
		// given the area id and its create organization as custom parameters; nothing opens when
		// the focused row cannot be loaded.
		if ("editinfo".equals(key)) {
			DynamicObject operateData = getOperateData(args);
			if (operateData == null) {
				return;
			}
			// The cast expects name to be a multilingual field; getLocaleValue returns the text
			// for the current language.
			String areaName = ((ILocaleString) operateData.get("name")).getLocaleValue();
			Long createOrgId = operateData.getLong("createorg.id");
			ListShowParameter param = new ListShowParameter();
			param.setBillFormId("som_knowledge_info");
			param.setCaption(areaName);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setCustomParam("areaLink", "areaLink");
			param.setCustomParam("areaId", operateData.getPkValue());
			param.setCustomParam("createOrg", createOrgId);
			this.getView().showForm(param);
		} else if ("editleadword".equals(key)) {
			BillShowParameter parameter = new BillShowParameter();
			parameter.setFormId("som_leading_words");
			// The pk is the first som_leading_words row the query returns, or null when none
			// exist.
			parameter.setPkId(getLeadingWordId());
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(parameter);
		}
		// Runs after both branches but only acts for cleararea, so the early return above for a
		// missing editinfo row skips nothing.
		afterClear(args);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		String callBackId = event.getActionId();

		if (CALLBACK_SEARCH_ORG_LIST.equals(callBackId)) {
			BillList billList = this.getView().getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			// Primary keys are cast to Long, so list keys must be Long. With no selection nothing
			// is written, but the selection is still cleared and the list refreshed.
			if (rows.size() > 0) {
				List<Long> selectIds = new ArrayList<>(rows.size());
				for (ListSelectedRow row : rows) {
					selectIds.add((Long) row.getPrimaryKeyValue());
				}
				writeBack(selectIds);
			}
			billList.clearSelection();
			billList.refresh();
		}


	}

	/**
	 * The order matters: writeBackAreaData removes areas whose organizations did not shrink from
	 * areaData, so only changed or fully cleared areas are saved and synced. Example: if areas 1
	 * and 2 are selected and only area 1 lost an organization, only area 1 is saved and synced.
	 */
	private void writeBack(List<Long> selectIds) {
		Map<Long, DynamicObject> areaData = getWriteBackAreaData(selectIds);
		Map<Long, List<Long>> wbOrgData = getAuthOrg(selectIds);
		writeBackAreaData(areaData, wbOrgData);
		saveAreaData(areaData);
		synUpdatedAreaData2AI(areaData);

	}


	/**
	 * 同步编辑的知识区域到AI
	 * @param areaData
	 */
	private void synUpdatedAreaData2AI(Map<Long, DynamicObject> areaData) {
		// Each remaining area is sent separately; constructInput returns null for areas with no AI
		// area id, and those are skipped.
		for (Entry<Long, DynamicObject> entry : areaData.entrySet()) {
			DynamicObject dyo = entry.getValue();
			AbstractAIMetaParameter input = constructInput(dyo);
			if (input != null) {
				callAPI(input);
			}
		}
	}

	private void callAPI(AbstractAIMetaParameter input) {
		AbstractAIMetaProduct product = new AreaFactory().makeMeta(input);
		product.update();
	}

	/**
	 * 构造知识区域的参数
	 * 
	 * @param dyo
	 * @return
	 */
	private AbstractAIMetaParameter constructInput(DynamicObject dyo) {
		AreaParameter input = new AreaParameter();
		long aiAreaId = dyo.getLong("aiareaid");
		// aiareaid不为0，才同步知识区域
		if (aiAreaId == 0) {
			return null;
		}
		input.setId(aiAreaId);
		// String concatenation turns a null name into the text "null" rather than failing.
		input.setName(dyo.get("name") + "");
		input.setNumber(dyo.getString("number"));
		input.setUseRole(getUseRoleInfo(dyo));
		input.setUseScc(getUseOrgInfo(dyo));
		return input;
	}

	private Map<Long, String> getUseOrgInfo(DynamicObject dyo) {
		// 知识区域的可使用组织id
		List<Long> useOrgIds = getSscIdList(dyo);
		// Keys are organization ids from usessc and values are their bos_org names; ids with no
		// bos_org row are absent from the result.
		Map<Long, String> result = new HashMap<>(useOrgIds.size());
		// 查询业务组织，根据useorgId 来查询实际的 id name
		DynamicObjectCollection dyos =
				QueryServiceHelper.query("bos_org", "id, name", new QFilter[] {new QFilter("id", "in", useOrgIds)});
		if (!dyos.isEmpty()) {
			for (DynamicObject org : dyos) {
				Long orgId = org.getLong("id");
				String orgName = org.get("name") + "";
				result.put(orgId, orgName);
			}
		}
		return result;
	}

	private Map<String, String> getUseRoleInfo(DynamicObject dyo) {
		// Keys are role ids as strings and values are role names from perm_role, built the same
		// way as getUseOrgInfo.
		Map<String, String> useRoleInfoMap = new HashMap<>(4);
		// 知识区域的可使用角色id
		List<String> roleIds = getRoleIdList(dyo);


		// 查询角色，根据roleId 来查询实际的 id name
		DynamicObjectCollection dyos =
				QueryServiceHelper.query("perm_role", "id, name", new QFilter[] {new QFilter("id", "in", roleIds)});
		if (!dyos.isEmpty()) {
			for (DynamicObject role : dyos) {
				String roleId = role.getString("id");
				String roleName = role.getString("name");
				useRoleInfoMap.put(roleId, roleName);
			}
		}
		return useRoleInfoMap;
	}

	private List<Long> getSscIdList(DynamicObject dyo) {
		// Only Long ids are collected, so null entries are dropped before the bos_org query.
		DynamicObjectCollection assignSsc = dyo.getDynamicObjectCollection("usessc");
		List<Long> ids = new ArrayList<>(assignSsc.size());
		for (DynamicObject orgdyo : assignSsc) {
			Object orgid = orgdyo.get("fbasedataid_id");
			// 非空的情况下才组装数据
			if (orgid instanceof Long) {
				ids.add((Long) orgid);
			}
		}
		return ids;
	}

	private List<String> getRoleIdList(DynamicObject dyo) {
		DynamicObjectCollection assignSsc = dyo.getDynamicObjectCollection("roles");
		List<String> ids = new ArrayList<>(2);
		for (DynamicObject orgdyo : assignSsc) {
			Object roleId = orgdyo.get("fbasedataid_id");
			// Role ids are strings, unlike organization ids; null or non-string ids are skipped.
			if (roleId instanceof String) {
				ids.add((String) roleId);
			}
		}
		return ids;
	}

	/**
	 * 保存反写后的区域数据
	 * 
	 * @param areaData
	 */
	private void saveAreaData(Map<Long, DynamicObject> areaData) {
		// An empty map after pruning means no area changed, so no save call is made.
		if (areaData.size() > 0) {
			List<DynamicObject> saveValues = new ArrayList<>(areaData.values());
			SaveServiceHelper.save(saveValues.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 反写区域数据
	 * 
	 * @param areaData
	 * @param wbOrgData
	 */
	private void writeBackAreaData(Map<Long, DynamicObject> areaData, Map<Long, List<Long>> wbOrgData) {
		// An explicit iterator lets entries be removed from areaData while it is being walked.
		Iterator<Entry<Long, DynamicObject>> itor = areaData.entrySet().iterator();
		while (itor.hasNext()) {
			Entry<Long, DynamicObject> entry = itor.next();
			Long id = entry.getKey();
			DynamicObject dyo = entry.getValue();
			List<Long> useOrgs = wbOrgData.get(id);
			// No registration besides the creator means every assignment was cancelled, so the
			// area keeps only its create organization and stays in the map to be saved.
			if (useOrgs == null || useOrgs.isEmpty()) {
				clearAuthOrg(dyo);
			} else {
				boolean updated = assignCanceled(dyo, useOrgs);
				// 可使用组织没有被取消分配
				if (!updated) {
					itor.remove();
				}
			}
		}
	}

	/**
	 * 判断可使用组织是否被取消分配
	 * @param dyo
	 * @param useOrgs
	 * @return
	 */
	private boolean assignCanceled(DynamicObject dyo, List<Long> useOrgs) {
		boolean assignCanceled = false;
		DynamicObjectCollection useOrgsbeforCancel = dyo.getDynamicObjectCollection("usessc");
		// The minus one allows for the create organization, which is in usessc but is excluded
		// from getAuthOrg rows by the creator filter. Example: with 4 usessc entries and 2
		// registrations, 3 > 2, so the area is trimmed; with 3 registrations, 3 > 3 is false and
		// the area is left unchanged.
		if (useOrgsbeforCancel.size() - 1 > useOrgs.size()) {
			assignCanceled = true;
			wbUseOrg(dyo, useOrgs);
		}
		return assignCanceled;
	}
	

	/**
	 * 反写可使用组织
	 * @param dyo
	 * @param useOrgs
	 */
	private void wbUseOrg(DynamicObject dyo, List<Long> useOrgs) {
		DynamicObjectCollection useOrgsbeforCancel = dyo.getDynamicObjectCollection("usessc");
		Set<Long> useOrgIdSet = new HashSet<>(useOrgs);
		// Adding the creator to the keep set means pruning never drops the create organization.
		useOrgIdSet.add(getCreateOrgId(dyo));
		Iterator<DynamicObject> iterator = useOrgsbeforCancel.iterator();
		while (iterator.hasNext()) {
			Long useOrgId = iterator.next().getLong("fbasedataid_id");
			// Entries are removed in place on the loaded object, which saveAreaData then persists.
			if (!useOrgIdSet.contains(useOrgId)) {
				iterator.remove();
			}
		}
	}
	
	private Long getCreateOrgId(DynamicObject dyo){
		Object createOrg = dyo.get("createorg");
		// createorg may hold a referenced object or a bare id; both cases yield the id as Long.
		if (createOrg instanceof DynamicObject) {
			return (Long) ((DynamicObject) createOrg).getPkValue();
		}
		return (Long) createOrg;
	}


	private void clearAuthOrg(DynamicObject dyo) {
		Object createOrg = dyo.get("createorg");
		Long createOrgId;
		if (createOrg instanceof DynamicObject) {
			createOrgId = (Long) ((DynamicObject) createOrg).getPkValue();
		} else {
			createOrgId = (Long) createOrg;
		}
		DynamicObjectCollection useOrgs = dyo.getDynamicObjectCollection("usessc");
		// Clearing and then adding one row leaves usessc holding exactly the create organization.
		useOrgs.clear();
		DynamicObject addCreateOrg = useOrgs.addNew();
		addCreateOrg.set("fbasedataid_id", createOrgId);
	}

	private Map<Long, List<Long>> getAuthOrg(List<Long> selectIds) {
		DynamicObject typeDyo = BusinessDataServiceHelper.newDynamicObject("som_knowledge_area");
		String dataTableName = typeDyo.getDataEntityType().getAlias();
		// Usage registrations are queried from a table named after the entity's table alias with a
		// UseReg suffix.
		String dataTableUseName = dataTableName + "UseReg";
		StringBuilder assignSql = new StringBuilder("SELECT FDATAID, FUSEORGID FROM ");
		assignSql.append(dataTableUseName).append(" WHERE FDATAID IN (");

		// Arrays.toString gives "[1, 2, 3]", and stripping the brackets leaves "1, 2, 3" for the
		// IN list; closedCallBack only calls this with a non-empty list.
		String idString = Arrays.toString(selectIds.toArray(new Long[0]));
		assignSql.append(idString.substring(1, idString.length() - 1));
		// Excluding rows where the create and use organizations match leaves only assigned
		// organizations, which is why assignCanceled subtracts one.
		assignSql.append(") AND FCREATEORGID <> FUSEORGID");
		String dbRouteKey = typeDyo.getDataEntityType().getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		Map<Long, List<Long>> wbOrgData = new HashMap<>(selectIds.size());
		try (DataSet dataSet = DB.queryDataSet(this.getClass().getName() + ".getAuthOrg()", dbRoute, assignSql.toString())) {
			for (Row row : dataSet) {
				Long id = row.getLong("FDATAID");
				Long useOrgId = row.getLong("FUSEORGID");
				// Use organization ids are grouped per area; an area with no such rows gets no
				// key, which writeBackAreaData treats as all assignments cancelled.
				List<Long> useOrgIdList = wbOrgData.computeIfAbsent(id, k -> new ArrayList<>(1));
				useOrgIdList.add(useOrgId);
			}
		}
		return wbOrgData;
	}

	/**
	 * 返回需要反写的区域
	 * 
	 * @param selectIds
	 * @return
	 */
	private Map<Long, DynamicObject> getWriteBackAreaData(List<Long> selectIds) {
		DynamicObject typeDyo = BusinessDataServiceHelper.newDynamicObject("som_knowledge_area");
		DynamicObject[] dyns =
				BusinessDataServiceHelper.load(selectIds.toArray(new Long[0]), typeDyo.getDynamicObjectType());
		// Keyed by primary key so that the getAuthOrg results and the pruning line up by area id.
		Map<Long, DynamicObject> areaData = new HashMap<>(dyns.length);
		for (DynamicObject dyo : dyns) {
			areaData.put((Long) dyo.getPkValue(), dyo);
		}
		return areaData;
	}

	/**
	 * 获取操作后的数据
	 * 
	 * @param args
	 * @return
	 */
	private DynamicObject getOperateData(AfterDoOperationEventArgs args) {
		DynamicObject operateData = null;
		try {
			// Any failure here, such as a source of another type or no focused row, is logged and
			// the method returns null.
			Object dataId = ((Donothing) args.getSource()).getListFocusRow().getPrimaryKeyValue();
			operateData = BusinessDataServiceHelper.loadSingle(dataId, "som_knowledge_area");
		} catch (Exception e) {
			log.error("获取操作数据", e);
		}
		return operateData;
	}

	/**
	 * 获取引导语id
	 * 
	 * @return
	 */
	private Object getLeadingWordId() {
		DynamicObjectCollection existIds =
				QueryServiceHelper.query("som_leading_words", "id", null);
		if (existIds != null && !existIds.isEmpty()) {
			return ((DynamicObject) existIds.get(0)).get("id");
		}
		return null;
	}
	
	private boolean checkAssignQueryPermission() {
		String appId = AppMetadataCache.getAppInfo("ssc").getId();
		// The create organization id is read from the page cache as a string; when it is missing,
		// the check logs and denies.
		String createOrg = getPageCache().get("createOrg");
		if (StringUtils.isEmpty(createOrg)) {
			log.info(".checkAssignQueryPermission() error. 获取缓存的共享中心异常");
			return false;
		}
		long userId = RequestContext.get().getCurrUserId();
		int result =  PermissionServiceHelper.checkPermission(userId, Long.parseLong(createOrg), "12" , appId,
				"som_knowledge_area", assignQueryPermItemId) ;
		// Only a result of 1 counts as granted.
		if (result != 1) {
			return false;
		}
		return true;
	}

	/**
	 * 判断是否点击了清空按钮
	 *
	 * @param args
	 *            操作事件参数
	 */
	private void afterClear(AfterDoOperationEventArgs args) {
		// After cleararea, the list runs its refresh operation so the cleared data is shown.
		if ("cleararea".equals(args.getOperateKey())) {
			this.getView().invokeOperation("refresh");
		}
	}

}
