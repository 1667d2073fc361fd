package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;

/**
 * 我的任务列表插件：列表排序、过滤条件、按钮点击校验及不通过处理。
 */
public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {
	/**
	 * 日志对象
	 **/
	private static final Log log = LogFactory.getLog(MytaskListPlugin.class);
    /**
     * 缓存变量
     */
    private static final String ISAFTERFIlTERCLICK = "is_after_filterclick";
    private List<FilterColumn> listFilter = new ArrayList<>();
	public static final String IS_FIRSTTIME_FROM_INDEX = "is_firsttime_from_index";
	private static final String IS_POOTYPE_CHANGED = "is_pootype_changed";
	private List<FilterColumn> fastFilter = new ArrayList<>();
    private List<FilterColumn> schemeFilter = new ArrayList<>(16);
    private List<IListColumn> listColumns = new ArrayList<>();
    private boolean isFirstInitialForCommonFilter = false;
    private boolean isFirstInitialForHideColumn = false;
    private static final String IS_TASKTYPE_QUALITYCHECK = "IS_TASKTYPE_QUALITYCHECK";
    private static final String IS_TASKTYPE_SWITCH = "IS_TASKTYPE_SWITCH";
    /**
     * On these forms the plugin stays inactive: registerListener, afterCreateNewData, setFilter
     * and beforeItemClick all return at once when the form id is in this set.
     */
    private Set<String> needSkipPages = new HashSet<>(Arrays.asList(new String [] {"task_doqualitymanagement", "task_administrate", "task_administratemain"}));

    private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";
    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";
    private static final String OPERATIONKEY_PASS = "bar_pass";
    private static final String OPERATIONKEY_NOPASS = "bd_nopass";
    private static final String FORM_APPROVALWITHDRAWAL = "task_approvalwithdrawal";
    private static final int BATCHCOUNT = 20;
    private static final String FORM_APPROVALPENDING = "task_approvalpending";
    private static final String FORM_APPROVALRESCAN = "task_approvalrescan";
    private static final int PARAM_PASS = 0;
    private static final int PARAM_NOT_PASS = 1;

	private static Map<String,String> permissionMap=new HashMap<>(7);
    private static final String SELECTED_TASK_INFO = "selectedTaskInfo";
    private static final String OPKEY_VIEWPHOTO = "viewphoto";
    private static final String OPKEY_RESCAN = "rescan";
    private static final String OPKEY_CANCELRESCAN = "cancelrescan";
    private static final String OPKEY_PASS = "pass";
    private static final String OPKEY_REPULSE = "repulse";
    private static final String OPKEY_REPULSE_BOTH = "repulse_both";
    private static final String OPKEY_PAUSE = "pause";
    private static final String OPKEY_CANCELPAUSE = "cancelpause";
    private static final String OPKEY_MODIFYPRIORITY = "modifypriority";
    private static final String OPKEY_ASK = "ask";
    private static final String ACTION_DOQUATASK_MSG = "action_doquatask_msg";
    private static final String ACTION_RESCANREASON = "action_rescanreason";
    private static final String ACTION_BILLHANDLING1 = "action_billhandling1";
    private static final String ACTION_PASS = "action_pass";
    private static final String ACTION_NOPASS = "bd_nopass";
    private static final String ACTION_REPENDING = "action_repending";
    private static final String ACTION_QC_REPENDING = "action_qc_repending";
    private static final String ACTION_MODIFYPRIORITY = "action_modifypriority";
    private static final String ACTION_ASKTASK = "action_asktask";
    private static final String ACTION_DECISIONITEMDIALOG = "action_decisionitemdialog";
    private static final String ACTION_REWITHDRAWAL = "action_reWithdrawal";
    private static final String ACTION_BATCHAUDIT = "action_batchAudit";

	static{
		permissionMap.put("mytask_viewphotocheck", "/KT4ZAX6VRY0");
		permissionMap.put("mytask_qingviewlist", "16G+83U7CY=/");
		permissionMap.put("mytask_statetracker", "18Z2TYQ4GNJH");
		permissionMap.put("mytask_exportexcel", "4730fc9f000004ae");
		permissionMap.put("mytask_viewflowchart", "0K6+MBJ9Z+KL");//查看流程图
		permissionMap.put("mytask_ask", "18Z30YS=8QED");
        permissionMap.put("checkvoucherbtn", "2DOB9V58MPL=");
	}

    @Override
    public void registerListener(EventObject e) {
        String formId = this.getView().getFormShowParameter().getFormId();
        if(needSkipPages.contains(formId)){
            return;
        }

        BillList billList = this.getControl("billlistap");
        billList.addListRowSortListeners(new Consumer<ListRowSortEvent>() {
            @Override
            public void accept(ListRowSortEvent e) {
                String sortInfo = billList.getEntryState().getSortInfo();
                if (StringUtils.isNotEmpty(sortInfo)) {
                    if (sortInfo.contains("tasklevelid.name desc")) {
                        // Level names would sort alphabetically, so a sort on tasklevelid.name is
                        // rewritten to tasklevelid.priority with the direction flipped: name desc
                        // becomes priority asc, and name asc becomes priority desc. Every
                        // occurrence in the sort string is replaced.
                        String newSortInfo = sortInfo.replaceAll("tasklevelid.name desc", "tasklevelid.priority asc");
                        billList.getEntryState().setSortInfo(newSortInfo);
                    } else if (sortInfo.contains("tasklevelid.name asc")) {
                        String newSortInfo = sortInfo.replaceAll("tasklevelid.name asc", "tasklevelid.priority desc");
                        billList.getEntryState().setSortInfo(newSortInfo);
                    }
                }
            }
        });
    }

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String formId = this.getView().getFormShowParameter().getFormId();
        if(needSkipPages.contains(formId)){
            return;
        }

        this.filterLoginPerson();
        //控制下菜单的显隐藏
        this.hideButtonPoolTypeSwich();

        hideTaskAdministrateButton();
    }

    private void hideTaskAdministrateButton()
    {
        this.getView().setVisible(false,"admin_repulse","admin_viewphoto","admin_pause","admin_redistribution",
                "admin_qingviewlist","admin_assigntask","admin_modifypriority","admin_viewflowchart","admin_back",
                "admin_cancleback","admin_more","maintenance","identifyinginvoice",
                "quality_returnassigntask","quality_delete","quality_assignimme","quality_assigntask",
                "quality_viewphoto","quality_qingviewlist","quality_export","removemutexcache","quality_recycle","quality_cancelrecycle",
                "admin_checkvoucher","refreshtime","quality_pause","quality_cancelpause","recalctime","quality_discard"
                
        		);
    }

	/**
	 * 重写列表的过滤条件
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
	    String formId = this.getView().getFormShowParameter().getFormId();
	    if(needSkipPages.contains(formId)){
	        return;
	    }

		List<QFilter> qFilters = e.getQFilters();
		//QFilter过滤：不显示作废的任务单
		QFilter statusCancer = new QFilter("state", "!=", String.valueOf(TaskStateEnum.CANCEL.getValue()));
		// This must be built before the add below. For index item 5 or higher it clears the
		// event's filter list, so anything added to that list earlier would be lost.
		QFilter taskSalesIndexSalesQfilter = getTaskSalesIndexFilter(e);
		qFilters.add(taskSalesIndexSalesQfilter.and(statusCancer));

		String pooltype = this.getPageCache().get("pooltype");
		// This only finds a pooltype filter already in the list, before the scheme branch may
		// append another one. The filter found here is the one rewritten to the processing pool
		// when the to-be-tracked state is chosen.
		Optional<QFilter> optional = qFilters.stream().filter(p -> p.getProperty().equals("pooltype")).findFirst();
		QFilter poolTypeFil = optional.isPresent() ? optional.get() : null;
		if ("true".equals(this.getPageCache().get("isSchemeFilter"))) {
			if (StringUtils.isNotEmpty(pooltype)) {
				QFilter pTypeFilter = new QFilter("pooltype", "=", pooltype);
				qFilters.add(pTypeFilter);
			}
			// The flag is reset so the cached pool type is added only on the first filter pass
			// after a scheme filter is chosen.
			this.getPageCache().put("isSchemeFilter", "false");
		}

		Iterator<QFilter> it = qFilters.iterator();

		QFilter toBeTracked = null;
		while (it.hasNext()) {

			QFilter qfilter = it.next();
			String property = qfilter.getProperty();

			//如果待跟踪过滤掉，那应该是流转池=任务处理池
			if ("state".equals(property)) {
				Object value = qfilter.getValue();
				String filterValue = "";
				// A state filter may carry a list of values or a single string. For a list, only
				// the first value is compared, and an empty list leaves the value empty.
				if (value instanceof ArrayList) {
					if (((List) value).size() > 0)
						filterValue = ((List) value).get(0).toString();
				} else if (value instanceof String)
					filterValue = (String) value;
				if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(filterValue)) {
					// Removing through the iterator avoids a concurrent modification error while
					// walking the filter list.
					it.remove();
					// To-be-tracked is not matched as a plain state. It becomes a filter on tasks
					// held by other users where the current user is the original or reform person
					// and the quality result is '0'.
					toBeTracked = buildToBeTrackedFilter();
					if (poolTypeFil != null)
						poolTypeFil.__setValue(TaskPoolTypeEnum.PROCESSING.getValue());
				}
			}
		}
		// Exactly one person filter is added: the to-be-tracked one if that state was chosen,
		// otherwise the current user as handler.
		if (toBeTracked == null) {
			qFilters.add(getCurrentPersonFilter());
		} else
			qFilters.add(toBeTracked);


		// Dropping the flag means the index-driven filters of getTaskSalesIndexFilter apply only
		// to the first query after arriving from the index page.
		this.getPageCache().remove(MytaskListPlugin.IS_FIRSTTIME_FROM_INDEX);
	}

	/**
	 * 登录人过滤器处理
	 */
	private void filterLoginPerson() {
	    isFirstInitialForCommonFilter = true;
	    isFirstInitialForHideColumn = true;

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		Map<String, String> cacheMap = new HashMap<>(8);
		String source = this.getPageCache().get(MytaskListPlugin.IS_FIRSTTIME_FROM_INDEX);
        //第一次从首页跳转来
		if ((source == null) && paramMap != null
				&& "TaskSalesIndexPlugin".equals(paramMap.get("sources"))) {
			// Index parameters are applied only when the flag is not yet cached and the caller
			// passed sources TaskSalesIndexPlugin; in every other case the processing pool is the
			// default.
			cacheMap.put(IS_FIRSTTIME_FROM_INDEX, "TaskSalesIndexPlugin");
			this.getPageCache().put("isSscid", "true");
			// 缓存管理机构
			if (paramMap.get("sscid") != null) {
				cacheMap.put("sscid.id", String.valueOf(paramMap.get("sscid")));
			}
			String item = (String) paramMap.get("tasksaleindex_item");
			// Index items 3 and 9 open finished work: the complete pool, the audit-passed state
			// and the task history grid. Every other item opens the processing pool.
			if ("3".equals(item) || "9".equals(item)) {
				cacheMap.put("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
				cacheMap.put("state", TaskStateEnum.AUDIT_PASSED.getValue());
                this.swichGridBillFormID("task_taskhistory", TaskPoolTypeEnum.COMPLETE.getValue());
			} else
				cacheMap.put("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
			cacheMap.put("tasksaleindex_item", paramMap.get("tasksaleindex_item").toString());
		} else //非第一次进入
		{
            //默认过滤流转池状态：任务处理
			cacheMap.put("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
		}
		cacheMap.put(MytaskListPlugin.IS_POOTYPE_CHANGED, "false");
		// All values are written to the page cache in one call, after the branch above has decided
		// them.
		this.getPageCache().put(cacheMap);
		//设置列表排序
        this.setListOrder();
	}

	private QFilter getTaskSalesIndexFilter(SetFilterEvent event) {
		QFilter taskSalesIndexSalesQfilter = new QFilter("expirestate", "<>", "-100");
		// Outside the first load from the index page, only the expirestate condition is returned.
		if (this.getPageCache().get(MytaskListPlugin.IS_FIRSTTIME_FROM_INDEX) == null) {
			return taskSalesIndexSalesQfilter;
		}
		// The item is read from the page cache, so filterLoginPerson must have cached it together
		// with IS_FIRSTTIME_FROM_INDEX. Items 3 and up take their condition from the serialized
		// qfilter custom parameter. Items 5 and up also discard every filter already on the event,
		// including the user's own choices.
		if (Integer.parseInt(this.getPageCache().get("tasksaleindex_item")) >= 3) {
			if (Integer.parseInt(this.getPageCache().get("tasksaleindex_item")) >= 5) {
				event.getQFilters().clear();
			}
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Map<String, Object> paramMap = formShowParameter.getCustomParams();
			Object indexQf = paramMap.get("qfilter");
			String indexQfilter = indexQf == null ? "" : indexQf.toString();
			taskSalesIndexSalesQfilter.and(QFilter.fromSerializedString(indexQfilter));
		} else {
			// Items below 3 keep only tasks whose qualitysamplelibrary equals
			// TaskFilterEnum.NOTQUACHECKTASK.
			taskSalesIndexSalesQfilter.and(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
		}
		return taskSalesIndexSalesQfilter;
	}

	private QFilter getCurrentPersonFilter() {
		RequestContext requestContext = RequestContext.get();
		Long currentUserId = Long.valueOf(requestContext.getUserId());
		return new QFilter("personid", "=", currentUserId);
	}

	private QFilter buildToBeTrackedFilter() {
		RequestContext requestContext = RequestContext.get();
		Long currentUserId = Long.valueOf(requestContext.getUserId());
		QFilter personFil = new QFilter("personid", "!=", currentUserId);
		QFilter quaResultFil = new QFilter("qualityresult", "=", '0');
		QFilter checkPersonFil = new QFilter("orignalperson", "=", currentUserId);
		QFilter reformPersonFil = new QFilter("reformperson", "=", currentUserId);
		return personFil.and(quaResultFil).and(checkPersonFil.or(reformPersonFil));
	}


	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
	    String formId = this.getView().getFormShowParameter().getFormId();
	    if(needSkipPages.contains(formId)){
	        return;
        }

		String itemKey = evt.getItemKey();

		String state = this.getPageCache().get("state");
		String poolType = this.getPageCache().get("pooltype");

		//处理中的任务：校验选中任务是否已被重分配
		if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) ||
				TaskStateEnum.AUDIT_PASSED.getValue().equals(state) ||
				TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state) ||
				"refresh".equals(itemKey) || "mytask_ask".equals(itemKey)) {
		} else {
			// The complete pool, the passed and not-passed states, refresh and mytask_ask all skip
			// this check. Otherwise each selected row is queried once, and the first row for which
			// isTaskforcurrentperson returns true cancels the click.
			ListSelectedRowCollection selected = ((BillList) this.getControl("billlistap")).getSelectedRows();
			for (int i = 0; i < selected.size(); i++) {
				Long id = Long.valueOf(selected.get(i).getPrimaryKeyValue() + "");
				if (TaskQueryServiceHelper.isTaskforcurrentperson(id)) {
					this.getView().showTipNotification(ResManager.loadKDString("此任务已经重分配，请刷新页面", "MytaskListPlugin_0", "ssc-task-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}
			}
		}
		String sscId = this.getPageCache().get("sscid.id");
		if (StringUtils.isNotEmpty(sscId)) {
			// Only mytask_ask is checked here, and only when a sscid.id value is cached, which
			// filterLoginPerson does when the index page passed sscid.
			switch (itemKey) {
				case "mytask_ask":
					boolean permission = this.permission(itemKey, Long.parseLong(sscId));
					if (!permission) {
						evt.setCancel(true);
						this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“获取任务”的权限。",
								"MytaskListPlugin_65", "ssc-task-formplugin", new Object[0]));
					}
					return;
				default:
					break;
			}
		}
	}

	/**
	 * 不通过处理
	 */
	private void noPass(String operationKey) {
		// The action key is cached even when the validation below rejects the selection.
		this.getPageCache().put("action", operationKey);
		ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
		// 判断是否允许处理选中任务
		if (this.checkTaskState(selectedRows)) {
			// Only one task can be handled at a time, and the dialogs below receive a one-element
			// id list.
			if (selectedRows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条任务处理。","MytaskListPlugin_6", "ssc-task-formplugin", new Object[0]));
			} else { 
				String itemKey = MytaskListPlugin.OPERATIONKEY_NOPASS;
				Long id = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue().toString());
				List<Long> idList = Collections.singletonList(id);
				
				//选中的共享问询工单任务不允许处理
                DynamicObjectCollection taskObjs = VoucherUtil.getTaskVoucherInfos(idList, "task_task");
                if(!CollectionUtils.isEmpty(taskObjs)){
                    for(DynamicObject task : taskObjs){
                        // A single task whose bill is a shared inquiry bill blocks the whole
                        // action.
                        String billnumber = task.getString("billnumber");
                        if(MytaskListPlugin.FORM_DHC_INQUIRYBILL.equals(billnumber)){
                            this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包括共享问询工单任务，请选择非共享问询工单任务进行处理。","MytaskListPlugin_63", "ssc-task-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
                
				//判断任务是否关联审批结论/撤回子项
				List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId(itemKey, idList);

				//表示此任务处理时关联审批结论
				if (relationList != null && relationList.size() != 0) {
					// If a related approval decision item exists, the decision dialog opens;
					// otherwise the withdrawal dialog opens.
					this.openDecisionItemDialog(getView(), itemKey, idList, null, null, null, null);
				} else {
					openWithDrawalDialog(getView(), itemKey, idList, null, null, null, null, null);
				}
			}
		}
	}
    
}
