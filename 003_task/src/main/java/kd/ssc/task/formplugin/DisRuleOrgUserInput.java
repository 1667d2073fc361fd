/*
 * Builds one organisation-range row of a task distribution rule in a dialog: the user picks a user
 * group, a remark and a set of organisations, and the result is returned to the parent form. The
 * parent passes the shared-service centre id as "sscid" and, when an existing row is being edited,
 * its current values as "dis_editmap". Organisations are chosen in a modal org tree picker whose
 * close callback rebuilds the "entryentity" card entry. The picker reads that entry to preselect
 * its rows, and the OK button reads it again to build the returned list. The page cache carries
 * the edited row index and the original remark from form creation to the OK and close handlers.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.ssc.enums.EnableStatusEnum;

public class DisRuleOrgUserInput extends  AbstractFormPlugin implements BeforeF7SelectListener{

	private static final Log log = LogFactory.getLog(DisRuleOrgUserInput.class);

	/**
	 * Passed to the org picker as its "orgFuncId" custom parameter.
	 */
	private static String ORGTYPE= "10";


	@Override
	public void initialize() {
		// Both toolbars are routed to itemClick, and the image control to click, so the org picker
		// can be opened from either "btnorginput" or "imgorginput".
		this.addItemClickListeners("toolbarap");
		this.addItemClickListeners("advcontoolbarap");
		this.addClickListeners("imgorginput");

		BasedataEdit usergroup = this.getControl("usergroup");
		// Lets beforeF7Select narrow the user group lookup.
		usergroup.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if("imgorginput".equalsIgnoreCase(key)){
			showSelecteOrgF7();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Without a centre id the form shows a tip and stays empty, because the org filter in
		// getOrgPatternList also needs this id.
		String sscID = (String) this.getView().getFormShowParameter().getCustomParam("sscid");

		if(StringUtils.isEmpty(sscID)){
			getView().showTipNotification(ResManager.loadKDString("请选择共享中心", "DisRuleOrgUserInput_8", "ssc-task-formplugin"));
			return;
		}
		getModel().setValue("useorg",sscID);

		// A non-null "dis_editmap" means an existing row is being edited, so its values are loaded
		// into the form.
		Object editMap = this.getView().getFormShowParameter().getCustomParam("dis_editmap");

		Map<String,Object> paramMap = (Map<String,Object>)editMap;
		if(editMap != null){
			getModel().setValue("remark1",paramMap.get("remark"));
			getModel().setValue("usergroup",Long.valueOf(paramMap.get("usergroup").toString()));
			// Organisation ids arrive as strings and are parsed to Long before rows are built, for
			// example ["101","205"] becomes two rows.
			List<String> orgRangeIDList = (List)paramMap.get("orgrang");
			buildOrgEntryCardByDisOrgIDs(fromLongToStr(orgRangeIDList));
			// Cached so that btnok can send the same row index back and ischangeremark can tell
			// whether the remark was edited.
			getPageCache().put("rowindex", paramMap.get("rowindex").toString());
			getPageCache().put("remark", paramMap.get("remark").toString());
		}
	}

	/**
	 * Parses each string into a Long, keeping the input order.
	 */
	private List<Long> fromLongToStr(List<String> stringList){
		List<Long> longList = new ArrayList<>(10);
		for(String s : stringList){
			longList.add(Long.valueOf(s));
		}
		return longList;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if(itemKey.equals("btnorginput")){
			showSelecteOrgF7();
		}else if(itemKey.equals("btnok")){
			// Stops here if the check fails, so nothing is returned to the parent until there is
			// at least one organisation and a user group.
			if(!validateInput()) return;
			Map<String,Object> returnParamMap = new HashMap<String,Object>();
			DynamicObject usergroupObj = (DynamicObject)this.getModel().getValue("usergroup");
			String remark = this.getModel().getValue("remark1").toString();
			List<Long> orgUserList = getEntryCardInfo();
			returnParamMap.put("usergroupid",usergroupObj.getString("id"));
			returnParamMap.put("remark",remark);
			returnParamMap.put("orglist",orgUserList);
			String rowindex = getPageCache().get("rowindex");
			// The row index exists only in edit mode, so the parent can tell an update from a new
			// row by whether "rowindex" is present.
			if(rowindex != null){
				returnParamMap.put("rowindex",rowindex);
			}
			getView().returnDataToParent(returnParamMap);
			this.getView().close();
		}else if (itemKey.equals("baritemap1")) {
			// Cancel does not close straight away. It goes through the unsaved-change check in
			// closed().
			this.closed();
		}
	}
	/**
	 * Collects the id of the "orgname" base data on each card row, in row order. It is used to
	 * preselect rows in the picker and to build the "orglist" that is returned.
	 */
	private List<Long> getEntryCardInfo(){
		List<Long> orgList = new ArrayList<>(10);
		CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
		int orgUserCardsize = cardEntry.getModel().getEntryRowCount("entryentity");
		for(int i = 0 ; i<orgUserCardsize ; i++){
			DynamicObject org = (DynamicObject)cardEntry.getModel().getValue("orgname",i);
			orgList.add(Long.valueOf(org.getLong("id")));
		}
		return orgList;
	}

	/**
	 * Checks the org rows first and the user group second, so only the first missing item is
	 * reported.
	 */
	private boolean validateInput(){
		CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
		int orgUserCardsize = cardEntry.getModel().getEntryRowCount("entryentity");
		if(orgUserCardsize <1){
			getView().showTipNotification(ResManager.loadKDString("组织范围不允许为空", "DisRuleOrgUserInput_0", "ssc-task-formplugin"));
			return false;
		}
		DynamicObject usergroupObj = (DynamicObject)this.getModel().getValue("usergroup");
		if(usergroupObj == null || usergroupObj.getString("id")==null){
			getView().showTipNotification(ResManager.loadKDString("用户组不允许为空", "DisRuleOrgUserInput_1", "ssc-task-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * Opens the bos_org tree list as a modal, multi-select lookup. It is limited to the
	 * organisations related to the current centre and has the organisations already on the card
	 * preselected.
	 */
	private void showSelecteOrgF7() {

		final ListShowParameter para = new ListShowParameter();
		para.setHasRight(true);
		QFilter qFilter = null;
		try {
			qFilter = getOrgPatternList();
		} catch (Exception e) {
			log.error(e);
			// A failure is handled only when its message appears in the localised no-cooperation
			// text. In that case the user is told the centre has no accounting organisation
			// configured and the picker does not open. Any other exception is rethrown.
			if(ResManager.loadKDString("不存在协作关系！", "DisRuleOrgUserInput_2", "ssc-task-formplugin").contains(e.getMessage())){
				getView().showTipNotification(ResManager.loadKDString("共享中心未配置核算组织", "DisRuleOrgUserInput_3", "ssc-task-formplugin"));
				return;
			}else {
				throw e;
			}
		}
		para.getListFilterParameter().setFilter(qFilter);// 设置组织过滤条件

		List<Long> orgUserList = getEntryCardInfo();
		// 回显已选中的组织
		if (orgUserList != null && orgUserList.size() > 0) {
			para.setSelectedRows(orgUserList.toArray());
		}
		para.setLookUp(true);
		para.setBillFormId("bos_org");
		para.setCustomParam("orgFuncId", ORGTYPE);
		para.setShowTitle(false);// 不显示树列表标题
		para.setFormId("bos_orgtreelistf7");
		StyleCss css = new StyleCss();
		css.setWidth("960");
		css.setHeight("580");// 设置树列表宽度和高度
		para.getOpenStyle().setInlineStyleCss(css);
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setMultiSelect(true);
		// 能多选
		para.setCloseCallBack(new CloseCallBack(this, "orgrangeSelected"));
		// 以模态方式打开组织树列表
		getView().showForm(para);
	}

	/**
	 * Builds an "id in" filter from the organisations that OrgServiceHelper.getFromOrgs returns
	 * for the centre. The id -10 is always appended, so the list is never empty.
	 */
	private QFilter getOrgPatternList() {
		String sscidStr = (String) this.getView().getFormShowParameter().getCustomParam("sscid");
		List<Long> orgpatternList = new ArrayList<>();
		orgpatternList = OrgServiceHelper.getFromOrgs(
				"12", Long.valueOf(sscidStr), "10", Long.valueOf("0"));
		orgpatternList.add(Long.valueOf(-10));
		return new QFilter("id", "in", orgpatternList);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// A null result, which is what a picker closed without a selection returns, leaves the
		// current rows untouched.
		if (e.getReturnData() == null) {
			return;
		}
		if (e.getActionId().equals("orgrangeSelected")) {
			List<Long> disOrgIdList = getSelectedOrgIDs(e);
			buildOrgEntryCardByDisOrgIDs(disOrgIdList);
		}
	}

	/**
	 * Replaces the whole card with one row per id instead of appending. Picking [101, 205] after
	 * [300] leaves exactly two rows, 101 and 205. Row creation runs between beginInit and endInit,
	 * and then the entry is refreshed on the client.
	 */
	private void buildOrgEntryCardByDisOrgIDs(List<Long> disOrgIdList){
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// 新建一行之前先删掉所有行
		model.deleteEntryData("entryentity");
		// 添加行数据
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("orgname");
		for(long dptID:disOrgIdList){
			vs.addRow(new Object[] { dptID});
		}
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		this.getView().updateView("entryentity");
	}


	/**
	 * Casts each selected row's primary key to Long. This assumes the picker returns Long keys for
	 * bos_org.
	 */
	private List<Long> getSelectedOrgIDs(ClosedCallBackEvent e) {
		ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
		List<Long> orgIdList = new ArrayList<>();
		for (ListSelectedRow row : returnData) {
			Long id = (Long)row.getPrimaryKeyValue();
			orgIdList.add(id);
		}
		return orgIdList;
	}

	/**
	 * Closes at once when neither the remark nor the model has changed. Otherwise it asks for
	 * confirmation, with Cancel labelled "back to editing" and Yes labelled "exit directly"; the
	 * answer is handled in confirmCallBack.
	 */
	public void closed(){
		IDataModel model = this.getModel();
		if(!this.ischangeremark() && (!model.getDataChanged())){
			this.closeView();
		}else {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			Map<Integer,String> btnNameMaps = new HashMap();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "DisRuleOrgUserInput_5", "ssc-task-formplugin"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "DisRuleOrgUserInput_6", "ssc-task-formplugin"));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "DisRuleOrgUserInput_7", "ssc-task-formplugin") +"\r\n"+
					ResManager.loadKDString("若不保存，将丢失这些更改。", "DisRuleOrgUserInput_9", "ssc-task-formplugin");
			this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Only a Yes result closes the view. Any other result leaves the form open for editing.
		if (e.getResult() == MessageBoxResult.Yes) {
			this.closeView();
		}
	}

	public void closeView() {
		this.getView().close();
	}

	/**
	 * Compares the current remark with the one cached when editing began. Two empty values count
	 * as unchanged, so a new rule with no remark is not flagged. A cached "a" against a current
	 * "b" counts as changed.
	 */
	private boolean ischangeremark(){
		String remark1 = this.getModel().getValue("remark1").toString();
		String remark = this.getPageCache().get("remark");
		if(StringUtils.isEmpty(remark1) && StringUtils.isEmpty(remark)){
			return false;
		}
		if(StringUtils.isEmpty(remark1)){
			return !remark.equals(remark1);
		}
		return !remark1.equals(remark);
	}
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit edit = (BasedataEdit)e.getSource();
		String key = edit.getKey();
		if ("usergroup".equals(key)) {
			// Limits the user group lookup to records whose "enable" equals the enabled status
			// value.
			e.addCustomQFilter(new QFilter("enable","=", EnableStatusEnum.Enable.getValue()));
		}
	}
}
