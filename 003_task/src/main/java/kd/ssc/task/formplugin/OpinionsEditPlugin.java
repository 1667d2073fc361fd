/*
 * Drives a two-panel editor for handling opinions. The left card entry lists task-type and
 * bill-type rows loaded for the organisation held under sscid. The right panel shows the selected
 * row's dimension rows, each holding a trip type, expense item or expense type plus an opinion.
 * The page cache shares the chosen sscid, the index and label of the row whose right-panel data is
 * loaded, and a saved flag, so that row clicks, the save prompt's callback and save_do all work on
 * the same row. Filter init and search pick the organisation and reload the left rows. A row click
 * with unsaved edits asks whether to save. Saving validates the right panel, then merges it into
 * the stored opinion record.
 */
package kd.ssc.task.formplugin;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.util.CommonValidateUtil;
import kd.ssc.task.util.TaskRuleUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class OpinionsEditPlugin extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, FilterContainerInitListener, SearchClickListener {
	
	/**
	 * Callback id that lets confirmCallBack recognise the answer to the save prompt raised by
	 * entryRowClick.
	 */
	private String entryChangeCallBack = "entryChangeCallBack"; 
	/**
	 * Page-cache key for the index, as decimal text, of the left row whose right-panel data is
	 * loaded. It is reset to "0" whenever the left rows are rebuilt, and entryRowClick compares
	 * new clicks against it.
	 */
	private String cacheIndex =  CacheKey.getSSCKey("cacheIndex");
	/**
	 * Page-cache key for the "tasktype name-billtype name" label of the loaded row, which is
	 * inserted into the save prompt text.
	 */
	private String cacheName = CacheKey.getSSCKey("cacheName");
	/**
	 * Page-cache key set to "true" after a successful Save operation, or after the user declines
	 * to save on a row change.
	 */
	private String isDataSave = CacheKey.getSSCKey("isDataSave");
	private String dataSaveFlagTrue = "true";
	/**
	 * Custom show-parameter name. When it holds a non-empty value, filterContainerInit copies that
	 * value over the sscId parameter, so it takes priority.
	 */
	private static final String IMICDIMENSION_BOS_ORG = "imicdimension_bos_org";
	
	@Override
	public void initialize() {
		super.initialize();
		// The filter container takes its columns from task_dealopinionsopen. The listeners are
		// registered here so that filterContainerInit can set the default organisation before any
		// search runs.
		FilterContainer fc = this.getControl("filtercontainerap");
		fc.setBillFormId("task_dealopinionsopen");
		fc.addFilterContainerInitListener(this);
		fc.addSearchClickListener(this);
		// Clicks on the left card entry are routed to entryRowClick.
		CardEntry entryentity = this.getControl("opiniontypeentry");
		entryentity.addRowClickListener(this);
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// After binding, the left rows are rebuilt from the database, and row 0 is selected so the
		// selection matches the cached index of 0.
		this.createNewEntryData(this.getModel());
		CardEntry entryentity = this.getControl("opiniontypeentry");
		//默认选中第一行
		entryentity.selectRows(0);
		this.getPageCache().put(cacheIndex,"0");
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Only the refresh item is handled. It reloads the left rows and clears the data-changed
		// flag, so unsaved right-panel edits are dropped without a prompt.
		if(key.equalsIgnoreCase("refresh")){
			this.createNewEntryData(this.getModel());
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		Object source = args.getSource();
		String opKey = args.getOperateKey();
		// save_do validates and stores the right panel only for the first selected left row. When
		// no row is selected, an error notification is shown instead.
		if(opKey.equalsIgnoreCase("save_do")){
			CardEntry opiniontypeentrys = this.getControl("opiniontypeentry");
			int[] seq = opiniontypeentrys.getEntryState().getSelectedRows();
			if(seq.length == 0){
				this.getView().showErrorNotification(ResManager.loadKDString("未找到业务单据！","OpinionsEditPlugin_0", "ssc-task-formplugin", new Object[0]));
			}else{
				String isValid = this.validEntry(seq[0]);
				if(StringUtils.isNotEmpty(isValid)){
					this.getView().showTipNotification(isValid);
				}else{
					// Passing null makes saveRightPageInfo use the current selection and the live
					// dimensionentry grid.
					this.saveRightPageInfo(null);
				}
		    }
		}
		
		// This check is separate from the save_do branch: any successful Save operation sets the
		// saved flag.
		if(source instanceof Save){
			OperationResult result = args.getOperationResult();
			if(result.isSuccess()){
				this.getPageCache().put(isDataSave, dataSaveFlagTrue);
			}
		}
	}
	
	/**
	 * 校验填写数据
	 * @param selectRowIndex
	 * @return
	 */
	private String validEntry(int selectRowIndex){
		// Returns null when the row has no dimension collection. Otherwise it returns a message
		// from CommonValidateUtil.replaceEnding, and callers treat only a non-empty result as a
		// failure. The first pass checks required fields and returns early on any gap. The second
		// pass compares every pair of rows for a repeated dimension id.
		IDataModel model = this.getModel();
		DynamicObject opiniontype = model.getEntryRowEntity("opiniontypeentry", selectRowIndex);
		DynamicObjectCollection entryCol = opiniontype.getDynamicObjectCollection("dimensionentry");
		if(entryCol == null){
			return null;
		}
	
		//用于收集待校验的数据
		List<Map<String, Object>> list = new ArrayList<>();
		//保存错误信息
		StringBuilder error = new StringBuilder();
		
		// distemsions is the dimension's display label, and distemsionType is the field key read
		// from each row. An empty label is filled from the stored opinion configuration. A
		// non-empty label is mapped back to its key. If nothing matches, distemsionType stays
		// null.
		String distemsions = (String) model.getValue("distemsions");
		String distemsionType = null;
		//界面上未显示业务维度时，根据处理意见配置取业务维度类型
		if(StringUtils.isEmpty(distemsions)){
			DynamicObject opinionEntryInfo = model.getEntryRowEntity("opiniontypeentry",selectRowIndex);
			DynamicObject dy = TaskRuleUtil.queryOpinion(opinionEntryInfo.getLong("billtype_Id"), opinionEntryInfo.getLong("tasktype_Id"));
			distemsionType = TaskRuleUtil.getDistemsionType(dy);
			if("triptype".equals(distemsionType)){
				distemsions = ResManager.loadKDString("出差类型","OpinionsEditPlugin_1", "ssc-task-formplugin", new Object[0]);
			}else if("expenseitem".equals(distemsionType)){
				distemsions = ResManager.loadKDString("费用项目","OpinionsEditPlugin_2", "ssc-task-formplugin", new Object[0]);
			}else if("expensetype".equals(distemsionType)){
				distemsions = ResManager.loadKDString("费用类型","OpinionsEditPlugin_3", "ssc-task-formplugin", new Object[0]);
			}
		}else{
			// These are the same localized resources that initRightPage writes into distemsions,
			// so the label maps back to its key in the current language.
			if(ResManager.loadKDString("出差类型","OpinionsEditPlugin_1", "ssc-task-formplugin", new Object[0]).equals(distemsions)){
				//出差类型
				distemsionType = "triptype";
			}else if(ResManager.loadKDString("费用项目","OpinionsEditPlugin_2", "ssc-task-formplugin", new Object[0]).equals(distemsions)){
				//费用项目
				distemsionType = "expenseitem";
			}else if(ResManager.loadKDString("费用类型","OpinionsEditPlugin_3", "ssc-task-formplugin", new Object[0]).equals(distemsions)){
				//费用类型
				distemsionType = "expensetype";
			}
		}
		
		// These holders are reused across all three loops below and are overwritten per row.
		Long seq = 0L, id = 0L, cpSeq = 0L, cpId = 0L;
		String opinion = null, cpOpinion = null;
		
		for(DynamicObject dynObj : entryCol){
			StringBuilder errTemp = new StringBuilder();
			//行号
			seq = dynObj.getLong("seq");
			//业务维度：出差类型、费用类型、费用项目
			DynamicObject dyDistemsion = (DynamicObject) dynObj.getDynamicObject(distemsionType);
			//处理意见
			opinion = dynObj.getString("opinion");
			
			// The message uses the row's seq. For example, row 3 with the label "X" yields "row 3:
			// [X] cannot be empty;".
			if(dyDistemsion == null){//业务维度为空
				errTemp.append(String.format(ResManager.loadKDString("第%1$s行：[%2$s]不能为空；","OpinionsEditPlugin_13", "ssc-task-formplugin", new Object[0]),
						seq, distemsions));
			}
			
			if(StringUtils.isEmpty(opinion.trim())){//空
				// When this row already has a dimension message, the opinion message is appended
				// without repeating the row number.
				if(errTemp.length() > 0){
					errTemp.append(ResManager.loadKDString("处理意见不能为空；","OpinionsEditPlugin_7", "ssc-task-formplugin", new Object[0]));
				}else{
					errTemp.append(String.format(ResManager.loadKDString("第%s行：处理意见不能为空；","OpinionsEditPlugin_14", "ssc-task-formplugin", new Object[0]), seq));
				}
			}
			
			/** 行内所有异常进行收集 */
			error.append(errTemp);
		}
		
		// This early return matters, because the second pass calls getLong on each row's dimension
		// object and assumes none is empty.
		if(error.length() > 0){
			return CommonValidateUtil.replaceEnding(error.toString());
		}
		
		//开始循环
		Map<String, Object> map = null, cpMap = null;

		for(DynamicObject dynObj : entryCol){
			map = new HashMap<>();
			//行号
			seq = dynObj.getLong("seq");
			//业务维度：出差类型、费用类型、费用项目
			DynamicObject dyDistemsion = (DynamicObject) dynObj.getDynamicObject(distemsionType);
			//处理意见
			opinion = dynObj.getString("opinion");
			
			map.put("seq", seq);
			// Only the dimension object's id is compared later. Two rows pointing at the same trip
			// type or expense item therefore clash, whatever their opinions say.
			map.put("id", dyDistemsion.getLong("id"));
			map.put("opinion", opinion);
			
			list.add(map);
		}
		
		/** 两两比较各行，校验重复 */
		for(int i = 0; i < list.size() - 1; i++){//行
			map = list.get(i);
			seq = (Long) map.get("seq");
			id = (Long) map.get("id");
			opinion = (String) map.get("opinion");
			
			for(int j = i + 1; j < list.size(); j++){//列
				cpMap = list.get(j);
				cpSeq = (Long) cpMap.get("seq");
				cpId = (Long) cpMap.get("id");
				cpOpinion = (String) cpMap.get("opinion");
				
				// A shared dimension with different opinions reports a repeated dimension. A
				// shared dimension with the same opinion reports a repeated row. Both are errors.
				if(id.longValue() == cpId.longValue()){//相同
					if(!opinion.equals(cpOpinion)){
						//相同业务维度，处理意见不同，不允许。
						error.append(String.format(ResManager.loadKDString("第%1$s行与第%2$s行[%3$s]不允许重复；","OpinionsEditPlugin_15", "ssc-task-formplugin", new Object[0]),
								seq, cpSeq, distemsions));
					}else{
						error.append(String.format(ResManager.loadKDString("第%1$s行与%2$s行数据不允许重复；","OpinionsEditPlugin_16", "ssc-task-formplugin", new Object[0]), seq, cpSeq));
					}
				}
			}
		}
		return CommonValidateUtil.replaceEnding(error.toString());
	}
	
	
	

	/**
	 * 加载处理意见数据
	 */
	protected void createNewEntryData(IDataModel dataModel) {
		//新建之前将当前页面实体的值清空
		dataModel.deleteEntryData("opiniontypeentry");
		//查询实体数据
		DynamicObjectCollection entryInfo = this.getEntryInfo();
		// The split container shows or hides the right panel depending on whether any configured
		// rows were found.
		SplitContainer splitContainer = this.getControl("splitcontainerap");
		// With no configured rows only sscid is kept and the right panel is hidden. Otherwise both
		// panels are shown.
		if (entryInfo.size() > 0) {
			// Empty rows are created to match the query count. initEntryDefaultData then fills
			// them by index from the sorted list, so the row count and the list size must agree.
			dataModel.batchCreateNewEntryRow("opiniontypeentry", entryInfo.size());
			this.initEntryDefaultData(dataModel, entryInfo);
			splitContainer.hidePanel(SplitDirection.left, false);
			splitContainer.hidePanel(SplitDirection.right, false);
		}else{
			// With no rows, only sscid is copied to the header from the page cache, and that value
			// may be null when no organisation was chosen.
			dataModel.setValue("sscid", this.getPageCache().get("sscid"));
			splitContainer.hidePanel(SplitDirection.right, true);
		}
		
		//操作后重置DataChanged
		dataModel.setDataChanged(false);
	}
	
	
	/**
	 * Reads one flat row per opinion-type entry of task_dealopinionsopen. It filters by the cached
	 * sscid when one exists, and otherwise queries without a filter. The aliases tasktype,
	 * billtype and tasktypeName are the names initEntryDefaultData reads back.
	 */
	private DynamicObjectCollection getEntryInfo() {
		ORM orm = ORM.create();
		String selectFields = "id,opiniontypeentry.tasktype tasktype,basetype billtype, opiniontypeentry.id entryid,opiniontypeentry.tasktype.name tasktypeName";
		String sscid = this.getPageCache().get("sscid");
		DataSet dataset = null;
		if (sscid == null) {
			dataset = orm.queryDataSet("tk.OpinionsEditPlugin.getEntryInfo", "task_dealopinionsopen", selectFields, null);
		} else {
			// Long.parseLong throws NumberFormatException if the cached sscid is not numeric text.
			QFilter sscidFil = new QFilter("sscid", "=", Long.parseLong(sscid));
			dataset = orm.queryDataSet("tk.OpinionsEditPlugin.getEntryInfo", "task_dealopinionsopen", selectFields, new QFilter[] { sscidFil });
		}
		// The finally block closes the DataSet whether or not the conversion to a plain collection
		// succeeds.
		try {
		     DynamicObjectCollection cc = orm.toPlainDynamicObjectCollection(dataset);
		     return cc;
		  } finally {
		    dataset.close();
		  }
	}
	
	/**
	 * 给分录设置默认数据
	 */
	protected void initEntryDefaultData(IDataModel dataModel, DynamicObjectCollection entryInfo) {
		
		// The rows are copied into maps so they can be sorted by task-type name before being
		// written into model rows by position.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		  for (DynamicObject entryDynamic : entryInfo) {
		      Map<String, Object> map = new HashMap<String, Object>();
		      map.put("name", entryDynamic.getString("tasktypeName"));
		      map.put("tasktype", entryDynamic.getLong("tasktype"));
		      map.put("billtype", entryDynamic.getLong("billtype"));
		      list.add(map);
		    }
		    listSort(list);
		    
		    for (int i = 0; i < list.size(); i++) {
		      Map<String, Object> entryInfoOne = list.get(i);
		      // Row i receives the i-th sorted entry. Only the tasktype and billtype references
		      // are set.
		      dataModel.setValue("tasktype", entryInfoOne.get("tasktype"), i);
		      dataModel.setValue("billtype", entryInfoOne.get("billtype"), i);
		    }
		    
		//默认选中第一行
		CardEntry entryentity = this.getControl("opiniontypeentry");
		// Selecting row 0 and caching index "0" keeps the selection and cacheIndex in step. The
		// cached label is then built through buildCacheName.
		entryentity.selectRows(0);
		this.getPageCache().put(cacheIndex,"0");		
		this.getPageCache().put(cacheName, this.buildCacheName(dataModel));
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		// The data-changed flag is read before anything on the page changes, so it reflects the
		// user's edits to the loaded row.
		String key = ((Control) e.getSource()).getKey();
		boolean isChanged = this.getModel().getDataChanged();
		if ("opiniontypeentry".equals(key)) {
			EntryGrid billList2 = this.getControl("opiniontypeentry");
			    int[] selectRows = billList2.getEntryState().getSelectedRows();
			    // With no row or several rows selected, nothing is loaded and the method returns
			    // without loading anything.
			    if (selectRows.length != 1) {
			    	isChanged = this.getModel().getDataChanged();
				     if(!isChanged){
				    	 this.getModel().setDataChanged(false);
				     }
				     return;
			    }
			    // NumberUtils.toInt returns 0 when the cached index is missing or is not a number.
			    int index = NumberUtils.toInt(this.getPageCache().get(cacheIndex));
			    // Three cases. A different row with unsaved edits raises the prompt, which
			    // confirmCallBack answers. The same row with edits does nothing. Without edits,
			    // the clicked row is loaded. For example, with row 0 loaded and edited, clicking
			    // row 2 prompts using row 0's label; with no edits, row 2 loads and cacheIndex
			    // becomes "2".
			    if (selectRows[0] != index && isChanged) {
					 this.getView().showConfirm(String.format(ResManager.loadKDString("%s处理意见数据已改变，是否保存？","OpinionsEditPlugin_18", "ssc-task-formplugin", new Object[0]), this.getPageCache().get(cacheName)), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(entryChangeCallBack, this));
				} else if ((selectRows[0] == index) && isChanged) {
						return;
				} else{
						//查询对应的显示界面
					    DynamicObject opinionEntryInfo = this.getModel().getEntryRowEntity("opiniontypeentry",selectRows[0]);
					    // The stored configuration is looked up by the clicked row's bill type id
					    // and task type id.
					    DynamicObject dy = TaskRuleUtil.queryOpinion(opinionEntryInfo.getLong("billtype_Id"), opinionEntryInfo.getLong("tasktype_Id"));
					    this.initRightPage(dy);
					    this.getPageCache().put(cacheIndex,selectRows[0]+"");
					    this.getPageCache().put(cacheName, this.buildCacheName(this.getModel()));
				}
		}else if("dimensionentry".equals(key)){
			return;
		}
		
	}

	/**
     * 获得左侧选中的一行数据的fid，失败会返回null
     * @return fid值
     */
    private Long getLeftPageSelectRowFid(){
    	// Returns the id of the single selected left row, or null when zero or several rows are
    	// selected.
    	EntryGrid billList2 = this.getControl("opiniontypeentry");
	    int[] selectRows = billList2.getEntryState().getSelectedRows();
	    if (selectRows.length != 1) {
	    	return null;
	    }
	    DynamicObject opinionEntryInfo = this.getModel().getEntryRowEntity("opiniontypeentry",selectRows[0]);
	    Long fid = opinionEntryInfo.getLong("id");
    	return fid;
    }
	
	
	/**
	 * Fills the header fields and the right grid from the stored configuration dy for the selected
	 * left row. At the end it restores the data-changed flag, so this loading does not count as a
	 * user edit.
	 */
	private void initRightPage(DynamicObject dy){
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// The flag is captured before the setValue calls below can mark the model as changed.
		boolean isChanged = model.getDataChanged();
		HashMap<String,String> bindBill = getBindBillNumberAndKey();
		String entityKey = bindBill.get("entityKey");
		String entityName = bindBill.get("entityName");
	    model.setValue("bindbillnum",entityKey);
	    model.setValue("bindbillname",entityName);
	    // The grid is cleared first. If no stored entry matches the row's task type, it stays
	    // empty.
	    model.deleteEntryData("dimensionentry");
	    CardEntry opiniontypeentrys = this.getControl("opiniontypeentry");
		int[] seq = opiniontypeentrys.getEntryState().getSelectedRows();
		DynamicObject opiniontype = model.getEntryRowEntity("opiniontypeentry", seq[0]);
		DynamicObjectCollection dybb = dy.getDynamicObjectCollection("opiniontypeentry");
		// Only the stored opinion-type entry whose task type id equals the selected row's fills
		// the panel.
		for (DynamicObject dyb : dybb) {
			long tasktype = dyb.getLong("tasktype_id");
			long tasktypeid = opiniontype.getLong("tasktype_id");
			if(tasktype== tasktypeid){
				DynamicObjectCollection cc = dyb.getDynamicObjectCollection("dimensionentry");
				String universalopinion = dy.getString("universalopinion");
				// sscid comes from the page cache. basetype and universalopinion come from the
				// stored configuration.
				model.setValue("sscid", this.getPageCache().get("sscid"));
				model.setValue("basetype", dy.getLong("basetype_id"));
				model.setValue("universalopinion","test");
				model.setValue("universalopinion",universalopinion);
				// The number of the base type's bind bill decides the dimension label and which of
				// the three columns is visible. A missing bind bill gives an empty number, which
				// falls into the expense-type branch.
				DynamicObject bindBillDyn =  dy.getDynamicObject("basetype").getDynamicObject("bindbill");
				String bindNumber;
				if(bindBillDyn!=null) {
					bindNumber = bindBillDyn.getString("number");
				} else {
					bindNumber = "";
				}
				// For example, "er_tripreqbill" shows only triptype, and "er_dailyloanbill" shows
				// only expenseitem. Any other number shows only expensetype.
				if(bindNumber.equals("er_tripreimbursebill") || bindNumber.equals("er_tripreqbill")) {
					model.setValue("distemsions",ResManager.loadKDString("出差类型","OpinionsEditPlugin_1", "ssc-task-formplugin", new Object[0]));
					view.setVisible(false, new String[]{"expenseitem"});
					view.setVisible(false, new String[]{"expensetype"});
					view.setVisible(true, new String[]{"triptype"});
				} else if(bindNumber.equals("er_dailyloanbill") ||  bindNumber.equals("er_dailyreimbursebill")) {
					model.setValue("distemsions",ResManager.loadKDString("费用项目","OpinionsEditPlugin_2", "ssc-task-formplugin", new Object[0]));
					view.setVisible(false, new String[]{"expensetype"});
					view.setVisible(false, new String[]{"triptype"});
					view.setVisible(true, new String[]{"expenseitem"});
				} else {
					model.setValue("distemsions",ResManager.loadKDString("费用类型","OpinionsEditPlugin_3", "ssc-task-formplugin", new Object[0]));
					view.setVisible(false, new String[]{"expenseitem"});
					view.setVisible(false, new String[]{"triptype"});
					view.setVisible(true, new String[]{"expensetype"});
				}
				// An empty stored dimension collection leaves the grid cleared.
				if(cc.size()>0){
					this.initRightPageEntry(model, cc);
				}
			}
		}
		model.setDataChanged(isChanged);
	}
	
	/**
	 * 初始化右侧页面的数据
	 * @param dataModel
	 * @param entryInfo
	 */
	private void initRightPageEntry(IDataModel dataModel, DynamicObjectCollection entryInfo){
		// The value table's columns are expenseitem, expensetype, triptype, opinion and id, and
		// each addRow array must follow that order.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("expenseitem", new Object[0]);
		vs.addField("expensetype", new Object[0]);
		vs.addField("triptype", new Object[0]);
		vs.addField("opinion", new Object[0]);
		vs.addField("id", new Object[0]);
		// Rows are created between beginInit and endInit. updateView then pushes them to the
		// client grid.
		dataModel.beginInit();
		for (int i = 0; i < entryInfo.size(); i++) {
			DynamicObject entryInfoOne = (DynamicObject)entryInfo.get(i);
			// The stored entry id is carried into the row's id column, alongside the three
			// dimension ids and the opinion.
			vs.addRow(new Object[]{entryInfoOne.getLong("expenseitem_Id"),entryInfoOne.getLong("expensetype_Id"),entryInfoOne.getLong("triptype_Id"),entryInfoOne.getString("opinion"),entryInfoOne.getString("id")});
		}
		// The cast assumes the model is an AbstractFormDataModel, which is where the
		// TableValueSetter overload of batchCreateNewEntryRow is called.
		AbstractFormDataModel dataModelAbsForm = (AbstractFormDataModel)dataModel;
		dataModelAbsForm.batchCreateNewEntryRow("dimensionentry", vs);
		dataModel.endInit();
	    this.getView().updateView("dimensionentry");
	}
	
	@Override
	public void entryRowDoubleClick(RowClickEvent event) {
	}

	//保存右侧数据，如果有来源行的序号，那么根据来源行序号去查对应的单据体
	public void saveRightPageInfo(Integer lastIndex) { 
		// With lastIndex null, the row is the current selection and the source is the live grid.
		// Otherwise the row is lastIndex and the source is that row's own dimensionentry
		// collection, which is the prompt case where the selection has already moved.
		IDataModel model = this.getModel();
		DynamicObject opiniontype = null;
		if(lastIndex == null){
			CardEntry opiniontypeentrys = this.getControl("opiniontypeentry");
			int[] seq = opiniontypeentrys.getEntryState().getSelectedRows();
		    opiniontype = (DynamicObject)this.getModel().getEntryRowEntity("opiniontypeentry", seq[0]);;
		}else{
			opiniontype = (DynamicObject)this.getModel().getEntryRowEntity("opiniontypeentry", lastIndex);;
		}
		
		//查询数据是否存在
		DynamicObject mainDynamic = TaskRuleUtil.queryOpinion(opiniontype.getLong("billtype_id"), opiniontype.getLong("tasktype_id"));
		DynamicObjectCollection mainDynamicCo = mainDynamic.getDynamicObjectCollection("opiniontypeentry");
		//处理通用意见
		 mainDynamic.set("universalopinion",model.getValue("universalopinion"));
		// The stored opinion-type entry whose task type matches the row being saved is merged.
		if(mainDynamicCo != null && mainDynamicCo.size()>0){
			long tasktypeid = opiniontype.getLong("tasktype_id");
			DynamicObject matchedEntry = null;
			for (DynamicObject typeEntry : mainDynamicCo) {
				long tasktype = typeEntry.getLong("tasktype_id");
				if(tasktype== tasktypeid){
					matchedEntry = typeEntry;
					break;
				}
			}
			if(matchedEntry != null){
				//存在，获取分录信息
				DynamicObjectCollection dimensionEntryCollection;
				if(lastIndex == null){
					dimensionEntryCollection = model.getEntryEntity("dimensionentry");
				}else{
					dimensionEntryCollection = opiniontype.getDynamicObjectCollection("dimensionentry");
				}
				DynamicObjectCollection dimensionentrys = matchedEntry.getDynamicObjectCollection("dimensionentry");
				// Entries are merged by primary key. Matching keys update the stored entry in
				// place, others are appended as new entries, and stored entries absent from the
				// panel are removed. For example, stored {11, 12} and panel {11} update 11 and
				// remove 12.
				Set<Long> databaseids = new HashSet<>();
				Set<Long> modelids = new HashSet<>();
				
				//收集已保存分录的主键
				for (DynamicObject dimensionentry : dimensionentrys) {
					databaseids.add((Long) dimensionentry.getPkValue());
				}
				
				for (DynamicObject dimensionentryitem : dimensionEntryCollection) {
					Object pkValue = dimensionentryitem.getPkValue();
					modelids.add((Long) pkValue);
					String opinion = dimensionentryitem.getString("opinion");
					Long expenseitem = dimensionentryitem.getLong("expenseitem_Id");
					Long expensetype = dimensionentryitem.getLong("expensetype_Id");
					Long triptype = dimensionentryitem.getLong("triptype_Id");
					String subdistemsions = dimensionentryitem.getString("subdistemsions");
					
					if (databaseids.contains(pkValue)) {
						// The matching stored entry is found by a linear search over the stored
						// collection.
						for (DynamicObject dimensionentry : dimensionentrys) {
							if (pkValue.equals(dimensionentry.getPkValue())) {
								dimensionentry.set("opinion", opinion);
								dimensionentry.set("expenseitem", expenseitem);
								dimensionentry.set("expensetype", expensetype);
								dimensionentry.set("triptype", triptype);
								dimensionentry.set("subdistemsions", subdistemsions);
								break;
							}
						}
					}else{
						// The new entry is created from the stored collection's type, so it fits
						// that collection. Only the five copied fields are set.
						DynamicObject quataEntryDynamic = new DynamicObject(dimensionentrys.getDynamicObjectType());
						quataEntryDynamic.set("opinion", opinion);
						quataEntryDynamic.set("expenseitem", expenseitem);
						quataEntryDynamic.set("expensetype", expensetype);
						quataEntryDynamic.set("triptype", triptype);
						quataEntryDynamic.set("subdistemsions", subdistemsions);
						dimensionentrys.add(quataEntryDynamic);
					}
				}
				
				//删除界面上已不存在的分录
				Iterator<DynamicObject> iterator = dimensionentrys.iterator();
				while (iterator.hasNext()) {
					DynamicObject next = iterator.next();
					if(!modelids.contains(next.getPkValue())){
						iterator.remove();
					}
				}
			}
		}
		// The save is followed by a success notification and a cleared data-changed flag.
		SaveServiceHelper.save(new DynamicObject[]{mainDynamic});
		// The grid is refreshed only when it was the save source. In the prompt case,
		// confirmCallBack reloads the panel afterwards.
		if(lastIndex == null){
			this.getView().updateView("dimensionentry");;
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","OpinionsEditPlugin_12", "ssc-task-formplugin", new Object[0]));
		model.setDataChanged(false);
	}
	
	/**
	 * 返回左侧页签绑定的来源单据key
	 * @return
	 */
	public HashMap<String,String> getBindBillNumberAndKey(){
		// Returns entityKey (the bind bill number) and entityName (its localized name) for the
		// selected row's bill type. Both are empty, and a tip is shown, when the bind bill is
		// missing.
		DynamicObject bindBill = getBindBillValue();
		String entityKey;
		String entityName;
		DynamicObject bindBillObj = (DynamicObject)bindBill.get("bindbill");
		if(bindBillObj!=null) {
			entityKey = bindBillObj.getString("number");
			entityName = bindBillObj.getLocaleString("name").toString();
		} else {
			entityKey = "";
			entityName = "";
			this.getView().showTipNotification(ResManager.loadKDString("业务单据的来源单据被删除，请联系管理员。","CoefficientsEditPlugin_30", "ssc-task-formplugin", new Object[0]));
		}
		
		HashMap<String, String> billMap = new HashMap<>();
		billMap.put("entityKey", entityKey);
		billMap.put("entityName", entityName);
		return billMap;
	}
	
	public DynamicObject getBindBillValue(){
		// Loads the task_taskbill record whose id is the first selected row's billtype_id, so at
		// least one row must be selected.
		CardEntry opiniontypeentry = this.getControl("opiniontypeentry");
		int[] seq = opiniontypeentry.getEntryState().getSelectedRows();
		DynamicObject opiniontype = this.getModel().getEntryRowEntity("opiniontypeentry", seq[0]);
		QFilter f = new QFilter("id","=",opiniontype.getLong("billtype_id"));
		DynamicObject bindBill = BusinessDataServiceHelper.loadSingle("task_taskbill", "bindbill,number,name", new QFilter[]{f});
		return bindBill;
	}
	
	/**
	 * 按名称排序，用map方式
	 */
	public static void listSort(List<Map<String,Object>> resultList) {
		// Sorts the list in place by "name" using a collator for Locale.CHINA.
		Collections.sort(resultList,new Comparator<Map<String,Object>>(){
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {  
				String name1 = (String)o1.get("name");
				String name2 = (String)o2.get("name");
				// Two null names compare as equal. A new Collator is obtained for each comparison.
				if(null==name1&&name2==null){    
					return 0;    
				}
				Collator instance = Collator.getInstance(Locale.CHINA);
				return instance.compare(name1, name2);
			}});
	}
	
	/**
	 * 拼接任务类型与单据类型名称作为缓存名称
	 */
	private String buildCacheName(IDataModel model) {
		// Builds "taskName-billName", for example "A-B", from tasktype and billtype read through
		// getValue without a row index.
		StringBuilder sb = new StringBuilder();
		DynamicObject tasktype = (DynamicObject) model.getValue("tasktype");
		DynamicObject billtype = (DynamicObject) model.getValue("billtype");
		sb.append(tasktype.get("name")).append('-').append(billtype.get("name"));
		return sb.toString();
		}
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        // Runs only while no sscid is cached. It finds the createorg.name common column and picks
        // a default organisation in this order: the IMICDIMENSION_BOS_ORG parameter, then the
        // sscId parameter, then the user's organisation if it appears among the combo items, then
        // the first combo item.
        List<FilterColumn> comFilterCols = event.getCommonFilterColumns();
        String sscId=this.getPageCache().get("sscid");
        if(sscId==null){
        	for (FilterColumn filterColumn : comFilterCols) {
				CommonFilterColumn comFilterCol = (CommonFilterColumn) filterColumn;
			//配置基础资料字段
				if(comFilterCol.getFieldName().equals("createorg.name")){
					String imicOrgId = (String) this.getView().getFormShowParameter().getCustomParam(IMICDIMENSION_BOS_ORG);
					if(StringUtils.isNotEmpty(imicOrgId)){
						// Copying the value into sscId means it wins over any sscId the caller
						// passed.
						this.getView().getFormShowParameter().setCustomParam("sscId", imicOrgId);
					}

					sscId= (String) this.getView().getFormShowParameter().getCustomParam("sscId");
					//画面有传递参数带入管控名义组织，优先取值
					if(sscId == null){//基础信息为空，将使用当前用户组织
						// The current organisation id is converted to text so it can be compared
						// with the combo item values, which are strings.
						String orgId = String.valueOf(RequestContext.get().getOrgId());
						for(ComboItem comboItem : comFilterCol.getComboItems()){
							if(comboItem.getValue().equals(orgId)){
								sscId = orgId;
								break;
							}
						}
						//如果上述均找不到，那么使用用户可用组织的第一个
						if(sscId == null){
							sscId = comFilterCol.getComboItems().get(0).getValue();
						}
					}
					// The chosen organisation becomes the filter default, the createorg and sscid
					// values, and the cached sscid that getEntryInfo filters by.
					comFilterCol.setDefaultValue(sscId);
					this.getModel().setValue("createorg", sscId);
					this.getModel().setValue("sscid", sscId);
					this.getPageCache().put("sscid", sscId);
					break;
				}
	        }
        }
    }
    
    @Override
    public void click(SearchClickEvent event) {
        // For each custom filter on createorg.id, the first value becomes the organisation, and
        // the left rows are reloaded once per matching filter.
        Map<String, List<Map<String, List<Object>>>> filterValues = event.getFilterValues();
        List<Map<String, List<Object>>> customFilters = filterValues.get("customfilter");
        for (Map<String, List<Object>> customFilter : customFilters) {
            if ("createorg.id".equals(customFilter.get("FieldName").get(0))) {
                Object sscId = customFilter.get("Value").get(0);
                this.getModel().setValue("createorg", sscId);
                this.getModel().setValue("sscid", sscId);
                // The value is cached as text so that getEntryInfo can parse it back with
                // parseLong.
                this.getPageCache().put("sscid", String.valueOf(sscId));
                createNewEntryData(this.getModel());
            }
        }
    }
    
    /**
     * 处理点击分录列表弹出的选择
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
    	// Answers the save prompt from entryRowClick. Cancel drops the edits and loads the newly
    	// selected row. OK validates and saves the previously loaded row at cacheIndex, and
    	// reselects that row if anything fails.
    	super.confirmCallBack(event);
    	IDataModel model = this.getModel();
    	String callBackId = event.getCallBackId();
    	//保存失败时是否回到原来的行
    	Boolean toLastIndex = Boolean.FALSE;
    	if(entryChangeCallBack.equals(callBackId)){
    		if(event.getResult().equals(MessageBoxResult.Cancel)){
    			this.getPageCache().put(isDataSave, dataSaveFlagTrue);
    			//重新加载当前行的右侧数据
    			int currentRowIndex = model.getEntryCurrentRowIndex("opiniontypeentry");
    			DynamicObject opinionEntryInfo = this.getModel().getEntryRowEntity("opiniontypeentry", currentRowIndex);
                DynamicObject dy = TaskRuleUtil.queryOpinion(opinionEntryInfo.getLong("billtype_Id"),opinionEntryInfo.getLong("tasktype_Id"));
                this.initRightPage(dy);
                this.getPageCache().put(cacheIndex,currentRowIndex+"");
                this.getPageCache().put(cacheName, this.buildCacheName(model));
                model.setDataChanged(false);
    		}else{
    			// The previously loaded row's index comes from the cache, because the selection
    			// already points at the clicked row.
    			Integer lastIndex = Integer.valueOf(this.getPageCache().get(cacheIndex));
    			CardEntry opiniontypeentrys = this.getControl("opiniontypeentry");
    			int[] seq = opiniontypeentrys.getEntryState().getSelectedRows();
    			DynamicObject opiniontype = (DynamicObject)this.getModel().getEntryRowEntity("opiniontypeentry", lastIndex);
    			DynamicObjectCollection dimensionEntryCollection =opiniontype.getDynamicObjectCollection("dimensionentry");
    			Boolean existNull = Boolean.FALSE;
    			// A quick required-field check runs before validEntry. A row with an empty
    			// opinion, or with all three dimension ids equal to 0, marks the data as
    			// incomplete. For example, a row with opinion "ok" and no dimension counts as
    			// empty.
    			for (DynamicObject dimensionEntry : dimensionEntryCollection) {
    				String opinion = dimensionEntry.getString("opinion");
    				Long expenseitem = dimensionEntry.getLong("expenseitem_Id");
    				Long expensetype = dimensionEntry.getLong("expensetype_Id");
    				Long triptype = dimensionEntry.getLong("triptype_Id");
    				if(opinion.isEmpty()){
    					existNull = Boolean.TRUE;
    					break;
    				}
    				if(expenseitem==0 && expensetype ==0 && triptype==0){
    					existNull = Boolean.TRUE;
    					break;
    				}
    			}
    			// The selection check comes after the loop, so the loop has already run even when
    			// nothing is selected.
    			if(seq.length == 0){
    				this.getView().showErrorNotification(ResManager.loadKDString("未找到业务单据！","OpinionsEditPlugin_0", "ssc-task-formplugin", new Object[0]));
    				toLastIndex = Boolean.TRUE;
    			}else if(existNull){
    				this.getView().showTipNotification(ResManager.loadKDString("个性化处理意见配置分录内的必录字段不能为空","OpinionsEditPlugin_19", "ssc-task-formplugin", new Object[0]));
    				toLastIndex = Boolean.TRUE;
    			}else{
    				String isValid = this.validEntry(lastIndex);
    				if(StringUtils.isNotEmpty(isValid)){
    					this.getView().showTipNotification(isValid);
    					toLastIndex = Boolean.TRUE;
    				}else{
    					this.saveRightPageInfo(lastIndex);
    			    }
    			}
    			//回到原来的行
    			if(toLastIndex){
    				String index = this.getPageCache().get(cacheIndex);
    				CardEntry cardEntry = this.getControl("opiniontypeentry");
    				cardEntry.selectRows(NumberUtils.toInt(index,0));
				}else{
					//重新加载当前行的右侧数据
					int currentRowIndex = model.getEntryCurrentRowIndex("opiniontypeentry");
					DynamicObject opinionEntryInfo = this.getModel().getEntryRowEntity("opiniontypeentry", currentRowIndex);
	                DynamicObject dy = TaskRuleUtil.queryOpinion(opinionEntryInfo.getLong("billtype_Id"),opinionEntryInfo.getLong("tasktype_Id"));
	                this.initRightPage(dy);
		            int currIndex = model.getEntryCurrentRowIndex("opiniontypeentry");
	                this.getPageCache().put(cacheIndex,currIndex+"");
	                this.getPageCache().put(cacheName, this.buildCacheName(model));
				}
    			// The flag is cleared only after a successful save, because saveRightPageInfo
    			// already cleared it and a failed save must keep it.
    			if(!toLastIndex){
    				model.setDataChanged(false);
    			}
    		}
    	}
    }
}
