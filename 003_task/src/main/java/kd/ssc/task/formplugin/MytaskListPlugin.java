/*
 * Drives a shared-service "my tasks" list. It points the grid at the live task entity or the
 * history entity depending on the pool type, narrows every query to the current user's tasks, and
 * turns toolbar items and finished operations into checks plus modal dialogs. Dialog results come
 * back through closedCallBack, which dispatches on the action id to methods that run approvals,
 * rescans, pauses and priority changes. Shared state lives in the page cache under keys such as
 * pooltype, state, sscid.id, taskid and action, so afterCreateNewData must fill it before the
 * filter and column handlers read it.
 */
package kd.ssc.task.formplugin;
import com.alibaba.fastjson.JSONArray;
import java.sql.Timestamp;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MergeListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.ListColumnDisplay;
import kd.ssc.task.common.LogBuildUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.SwitchBillListEntryEntity;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.common.TaskTypeUtil;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.factory.TaskCommonFilterFactory;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.PendingSelectorUtil;
import kd.ssc.task.formplugin.util.RescanSelectorUtil;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 我的任务列表插件：列表排序、过滤条件、按钮点击校验及不通过处理。
 *
 * Task list plugin for pausing and cancelling pauses, changing priority, and adjusting filters,
 * the grid entity and columns on search. Its overridden handlers return at once when the form id is in
 * needSkipPages, so those forms get only the framework's default behaviour.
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
    /**
     * 定义过滤、列集合
     */
    private List<FilterColumn> listFilter = new ArrayList<>();
	/**
	 * Page-cache key that filterLoginPerson sets on the first arrival from the index page.
	 * getTaskSalesIndexFilter adds the index conditions only while the key is present, and
	 * setFilter removes it when it finishes, so those conditions shape just the first query.
	 */
	public static final String IS_FIRSTTIME_FROM_INDEX = "is_firsttime_from_index";
	/**
	 * Cache key holding "true" or "false". filterLoginPerson resets it through this constant,
	 * while cacheIsPoolTypeChanged and filterContainerSearchClick use the same text as a literal,
	 * so renaming it here alone would split the flag in two.
	 */
	private static final String IS_POOTYPE_CHANGED = "is_pootype_changed";
	/**
	 * Fast-filter columns taken from the filter container in filterContainerInit. hideColumnFilter
	 * removes entries from this list in place, and swichGridBillFormID hands it to
	 * SwitchBillListEntryEntity together with the common and scheme lists.
	 */
	private List<FilterColumn> fastFilter = new ArrayList<>();
    /**
     * Scheme-filter columns captured in filterContainerInit and passed on to
     * SwitchBillListEntryEntity whenever the grid entity is switched.
     */
    private List<FilterColumn> schemeFilter = new ArrayList<>(16);
    /**
     * Replaced by setMetaData on every grid switch. rebuildColumn then sets visibility on these
     * column objects, and beforeCreateListColumns hands the same list to the framework, so the
     * order switch, rebuild, create keeps them in step.
     */
    private List<IListColumn> listColumns = new ArrayList<>();
    /**
     * Set in filterLoginPerson and cleared by the first filterContainerInit that follows. As a
     * result, the one-time filter rebuild and the quality-check branch there run once after data
     * creation, not on every container init.
     */
    private boolean isFirstInitialForCommonFilter = false;
    private boolean isFirstInitialForHideColumn = false;
    /**
     * Cache key whose value is "1" when the task type picked in the filter is a quality-check type
     * and "0" otherwise; disposeForState and filterContainerInit write it. An empty or "0" value
     * selects the audit layout for columns, filters and buttons. The methods read it with the same
     * text as a literal.
     */
    private static final String IS_TASKTYPE_QUALITYCHECK = "IS_TASKTYPE_QUALITYCHECK";
    /**
     * Cache key set to "true" when the sscid filter changes or the quality-check flag flips
     * between searches. filterContainerSearchClick then drops the stale state entry and removes
     * the key. The methods use the same literal text.
     */
    private static final String IS_TASKTYPE_SWITCH = "IS_TASKTYPE_SWITCH";
    /**
     * On these forms the plugin stays inactive: registerListener, afterCreateNewData, setFilter
     * and beforeItemClick all return at once when the form id is in this set.
     * itemClick returns at once on these form ids, so none of the toolbar buttons below are
     * handled by this plugin when it runs on those forms.
     * In these forms, double-click and search handling fall back to the base list behaviour.
     * Form ids for which this plugin's column, compare-type, close-callback and filter-init
     * handling is skipped.
     * 不拦截列表超链接点击的页面
     */
    private Set<String> needSkipPages = new HashSet<>(Arrays.asList(new String [] {"task_doqualitymanagement", "task_administrate", "task_administratemain"}));

    private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";
    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";
    private static final String OPERATIONKEY_PASS = "bar_pass";
    /**
     * The same text is the close-callback action id that closedCallBack routes to noPassAction.
     * noPass also passes it as the item key when it looks up decision items.
     */
    private static final String OPERATIONKEY_NOPASS = "bd_nopass";
    private static final String FORM_APPROVALWITHDRAWAL = "task_approvalwithdrawal";
    private static final int BATCHCOUNT = 20;
    private static final String FORM_APPROVALPENDING = "task_approvalpending";
    private static final String FORM_APPROVALRESCAN = "task_approvalrescan";
    /**
     * Sent as the ispass custom parameter of task_taskapprevalmessage.
     * openOpinionsAndInnerMsg4Pass sends this value and openOpinionsAndInnerMsg4Repulse sends
     * PARAM_NOT_PASS.
     */
    private static final int PARAM_PASS = 0;
    private static final int PARAM_NOT_PASS = 1;

	//操作-权限点映射关系
	private static Map<String,String> permissionMap=new HashMap<>(7);
    /**
     * The priority flow stores and reads the serialized task info under the literal
     * "selectedTaskInfo", which equals this value.
     */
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
    /**
     * The ACTION_ values below equal the close-callback action ids that closedCallBack compares
     * against. The methods set and compare the literals directly, so a change to one side must be
     * made on the other as well.
     */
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
		// Maps toolbar item keys to the permission item id that permission() passes to
		// PermissionServiceHelper.checkPermission. Each key equals an item key tested in itemClick
		// or beforeItemClick, so a new permission-gated button needs an entry here too.
		permissionMap.put("mytask_viewphotocheck", "/KT4ZAX6VRY0");
		permissionMap.put("mytask_qingviewlist", "16G+83U7CY=/");
		permissionMap.put("mytask_statetracker", "18Z2TYQ4GNJH");
		permissionMap.put("mytask_exportexcel", "4730fc9f000004ae");
		permissionMap.put("mytask_viewflowchart", "0K6+MBJ9Z+KL");//查看流程图
		permissionMap.put("mytask_ask", "18Z30YS=8QED");
        permissionMap.put("checkvoucherbtn", "2DOB9V58MPL=");
	}

    /**
     * Adds a sort listener to the grid that rewrites sorting on the level name into sorting on the
     * level priority, with the direction flipped. Example: a sort info of "tasklevelid.name desc,
     * id asc" becomes "tasklevelid.priority asc, id asc". Skipped forms get no listener at all.
     */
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
                // The listener reads the sort info after the user changes it and writes the
                // rewritten text back into the same entry state, so the query that follows sorts
                // by the priority column. Only the first branch that matches runs.
                String sortInfo = billList.getEntryState().getSortInfo();
                if (StringUtils.isNotEmpty(sortInfo)) {
                    if (sortInfo.contains("tasklevelid.name desc")) {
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

    /**
     * Sets setNewFilter(false) on the flat-layout event. Unlike the other handlers it has no
     * needSkipPages check, so it applies to every form.
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

    /**
     * filterLoginPerson must run first, because it caches pooltype and hideButtonPoolTypeSwich
     * reads that value to choose which toolbar set to show.
     */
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

    /**
     * Hides the administration and quality-management toolbar items that share this form. No
     * method in this class makes any of these keys visible again.
     */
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

		// This is the live list the framework queries with, so every add or remove below changes
		// the query directly.
		List<QFilter> qFilters = e.getQFilters();
		//QFilter过滤：不显示作废的任务单
		QFilter statusCancer = new QFilter("state", "!=", String.valueOf(TaskStateEnum.CANCEL.getValue()));
		// getTaskSalesIndexFilter may clear qFilters before it returns. The add therefore comes
		// after the call, so the combined index-and-not-cancelled filter survives the clearing.
		QFilter taskSalesIndexSalesQfilter = getTaskSalesIndexFilter(e);
		qFilters.add(taskSalesIndexSalesQfilter.and(statusCancer));

		// poolTypeFil is the pooltype condition the framework already sent, if there is one. It is
		// kept so the to-be-tracked branch below can force its value to the processing pool.
		String pooltype = this.getPageCache().get("pooltype");
		Optional<QFilter> optional = qFilters.stream().filter(p -> p.getProperty().equals("pooltype")).findFirst();
		QFilter poolTypeFil = optional.isPresent() ? optional.get() : null;
		// filterContainerSearchClick sets isSchemeFilter for a scheme search. The cached pool type
		// is added once and the flag is reset to "false", so later refreshes don't add it again.
		if ("true".equals(this.getPageCache().get("isSchemeFilter"))) {
			if (StringUtils.isNotEmpty(pooltype)) {
				QFilter pTypeFilter = new QFilter("pooltype", "=", pooltype);
				qFilters.add(pTypeFilter);
			}
			this.getPageCache().put("isSchemeFilter", "false");
		}

		// Looks for the state condition. Its value may be a list from a multi-select, whose first
		// element is used (an empty list gives ""), or a plain string.
		Iterator<QFilter> it = qFilters.iterator();

		QFilter toBeTracked = null;
		while (it.hasNext()) {

			QFilter qfilter = it.next();
			String property = qfilter.getProperty();

			//如果待跟踪过滤掉，那应该是流转池=任务处理池
			if ("state".equals(property)) {
				Object value = qfilter.getValue();
				String filterValue = "";
				if (value instanceof ArrayList) {
					if (((List) value).size() > 0)
						filterValue = ((List) value).get(0).toString();
				} else if (value instanceof String)
					filterValue = (String) value;
				// When the chosen state is to-be-tracked, the state condition is removed instead
				// of passed on. buildToBeTrackedFilter supplies the replacement criteria, and the
				// existing pooltype condition is forced to the processing pool.
				if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(filterValue)) {
					it.remove();
					toBeTracked = buildToBeTrackedFilter();
					if (poolTypeFil != null)
						poolTypeFil.__setValue(TaskPoolTypeEnum.PROCESSING.getValue());
				}
			}
		}
		// Exactly one person condition is added. Normally it selects tasks assigned to the current
		// user. In the to-be-tracked view it selects tasks held by someone else where the user is
		// the original or reform person.
		if (toBeTracked == null) {
			qFilters.add(getCurrentPersonFilter());
		} else
			qFilters.add(toBeTracked);


		// Removing the flag here is what limits the index-page conditions to the first query after
		// arriving from the index.
		this.getPageCache().remove(MytaskListPlugin.IS_FIRSTTIME_FROM_INDEX);
	}

	/**
	 * 登录人过滤器处理
	 */
	private void filterLoginPerson() {
	    // These flags tell the next filterContainerInit to run its one-time filter rebuild.
	    isFirstInitialForCommonFilter = true;
	    isFirstInitialForHideColumn = true;

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		Map<String, String> cacheMap = new HashMap<>(8);
		// The cached flag is still null on the first load, and the sources parameter marks an
		// arrival from the index page. Later loads fall into the else branch.
		String source = this.getPageCache().get(MytaskListPlugin.IS_FIRSTTIME_FROM_INDEX);
        //第一次从首页跳转来
		if ((source == null) && paramMap != null
				&& "TaskSalesIndexPlugin".equals(paramMap.get("sources"))) {
			cacheMap.put(IS_FIRSTTIME_FROM_INDEX, "TaskSalesIndexPlugin");
			this.getPageCache().put("isSscid", "true");
			// 缓存管理机构
			if (paramMap.get("sscid") != null) {
				cacheMap.put("sscid.id", String.valueOf(paramMap.get("sscid")));
			}
			String item = (String) paramMap.get("tasksaleindex_item");
			// Index items "3" and "9" open the completed pool with the audit-passed state and
			// switch the grid to task_taskhistory at once. Every other item opens the processing
			// pool on the live entity.
			if ("3".equals(item) || "9".equals(item)) {
				cacheMap.put("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
				cacheMap.put("state", TaskStateEnum.AUDIT_PASSED.getValue());
                this.swichGridBillFormID("task_taskhistory", TaskPoolTypeEnum.COMPLETE.getValue());
			} else
				cacheMap.put("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
			// The item text is cached for getTaskSalesIndexFilter, which parses it as an integer
			// on the first query.
			cacheMap.put("tasksaleindex_item", paramMap.get("tasksaleindex_item").toString());
		} else //非第一次进入
		{
            //默认过滤流转池状态：任务处理
			cacheMap.put("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
		}
		// The whole map goes into the cache in one put, which also resets the pool-type-changed
		// flag to "false" for this new page.
		cacheMap.put(MytaskListPlugin.IS_POOTYPE_CHANGED, "false");
		this.getPageCache().put(cacheMap);
		//设置列表排序
        this.setListOrder();
	}

	/**
	 * Builds the extra condition that setFilter combines with the not-cancelled check. It always
	 * starts from expirestate <> "-100", and only on the first query after the index page does it
	 * add more. Item below 3 (say "1"): only non-quality-check tasks. Item 3 or 4: the serialized
	 * filter from the qfilter custom parameter is and-ed on. Item 5 or above: the same, but the
	 * filters the framework sent are cleared first.
	 */
	private QFilter getTaskSalesIndexFilter(SetFilterEvent event) {
		QFilter taskSalesIndexSalesQfilter = new QFilter("expirestate", "<>", "-100");
		if (this.getPageCache().get(MytaskListPlugin.IS_FIRSTTIME_FROM_INDEX) == null) {
			return taskSalesIndexSalesQfilter;
		}
		if (Integer.parseInt(this.getPageCache().get("tasksaleindex_item")) >= 3) {
			if (Integer.parseInt(this.getPageCache().get("tasksaleindex_item")) >= 5) {
				event.getQFilters().clear();
			}
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Map<String, Object> paramMap = formShowParameter.getCustomParams();
			Object indexQf = paramMap.get("qfilter");
			// A missing qfilter parameter is turned into "" before deserializing.
			String indexQfilter = indexQf == null ? "" : indexQf.toString();
			taskSalesIndexSalesQfilter.and(QFilter.fromSerializedString(indexQfilter));
		} else {
			taskSalesIndexSalesQfilter.and(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
		}
		return taskSalesIndexSalesQfilter;
	}

	/**
	 * The request context holds the user id as text, so it is converted to Long to match personid.
	 */
	private QFilter getCurrentPersonFilter() {
		RequestContext requestContext = RequestContext.get();
		Long currentUserId = Long.valueOf(requestContext.getUserId());
		return new QFilter("personid", "=", currentUserId);
	}

	/**
	 * Matches tasks whose current holder is someone else, whose qualityresult is '0', and where
	 * the current user is the original person or the reform person.
	 */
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
		// The permission check here covers only mytask_ask, and only when an sscid is cached. With
		// no sscid the click goes on unchecked, and askTaskOp then refuses on its own.
		String sscId = this.getPageCache().get("sscid.id");
		if (StringUtils.isNotEmpty(sscId)) {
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
		// Caches the operation key (repulse or repulse_both) as action. noPassAction reads it to
		// decide on a rescan, and the approval methods map it to a decisionitem value.
		this.getPageCache().put("action", operationKey);
		ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
		// 判断是否允许处理选中任务
		if (this.checkTaskState(selectedRows)) {
			// Only one task can be rejected at a time; the reason and decision dialogs below work
			// with a single id.
			if (selectedRows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条任务处理。","MytaskListPlugin_6", "ssc-task-formplugin", new Object[0]));
			} else { 
				// The lookup key is always bd_nopass, whichever operation key came in. It is also
				// the callback id that routes the final dialog result to noPassAction.
				String itemKey = MytaskListPlugin.OPERATIONKEY_NOPASS;
				Long id = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue().toString());
				List<Long> idList = Collections.singletonList(id);
				
				//选中的共享问询工单任务不允许处理
                DynamicObjectCollection taskObjs = VoucherUtil.getTaskVoucherInfos(idList, "task_task");
                if(!CollectionUtils.isEmpty(taskObjs)){
                    for(DynamicObject task : taskObjs){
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
					this.openDecisionItemDialog(getView(), itemKey, idList, null, null, null, null);
				} else {
					openWithDrawalDialog(getView(), itemKey, idList, null, null, null, null, null);
				}
			}
		}
	}

    /**
     * Handles the opinion dialog's result for bd_nopass, the last step of the reject chain
     * (decision items, reasons, opinion). It checks the input and that the bill still exists, may
     * send a rescan request, saves the reasons and runs the approval.
     */
    private void noPassAction(Map<String, Object> params) {
        String opinion = params.get("opinion") == null ? null : params.get("opinion").toString();
        String innermsg = params.get("innermsg") == null ? null : params.get("innermsg").toString();
        String btnKey = params.get("btnkey") == null ? null : params.get("btnkey").toString();
        List<Long> taskids = (List) params.get("taskids");
        List<Object> decisionitemids = (List) params.get("decisionitemids");
        // 获取到自定义节点的流程步骤id
        String nodeItemId = (String) params.get("nodeItemId");
        // 缓存流程步骤id
        this.getView().getPageCache().put("nodeItemId", nodeItemId);
        List<Object> withDrawalIds = (List) params.get("withdrawalids");
        // pkIds comes from the grid selection at callback time, while taskids comes from the
        // dialog. The existence check and the plain approval use pkIds; the voucher check and the
        // decision-item approval use taskids.
        List<Long> pkIds = getSelectedRowIds();
        // Only null is refused; an empty opinion string passes this check.
        if (opinion == null || innermsg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入审批意见", "MytaskListPlugin_51", "ssc-task-formplugin"));
            return;
        }

        // 判断单据是否已删
        List<String> notExistList = getNotExistsTaskData(pkIds);
        if (!CollectionUtils.isEmpty(notExistList)) {
            String join = kd.bos.dataentity.utils.StringUtils.join(notExistList.toArray(), ",");
            this.getView().showErrorNotification(ResManager.loadKDString("编号 %s 的单据可能已删除，无法进行审核，请联系管理员和提单人处理。", "MytaskListPlugin_59", "ssc-task-formplugin", join));
            return;
        }

        // The "btnup" button steps back to the reason dialog. It carries the current decision
        // items, reasons and text, so nothing is lost.
        if ("btnup".equalsIgnoreCase(btnKey)) {
            openWithDrawalDialog(getView(), "bd_nopass", taskids, decisionitemids, (List) params.get("withdrawalids"), opinion, innermsg,nodeItemId);
            return;
        }

        // With no task ids in the dialog result, nothing further happens.
        if (taskids != null && taskids.size() != 0) {
            IFormView view = getView();
            // 凭证校验不通过则不允许退回
            DynamicObjectCollection taskVoucherInfos = VoucherUtil.getTaskVoucherInfos(taskids, "task_task");
            String billnumber = null;
            String billNo = null;
            Long billid = 0L;
            // Rows with a non-numeric billid skip voucher verification. The first bill that fails
            // voucherVerifyByReturn stops the whole rejection.
            for (DynamicObject task : taskVoucherInfos) {
                if (!StringUtils.isNumeric(task.getString("billid"))) {
                    continue;
                }
                billid = task.getLong("billid");
                billnumber = task.getString("billnumber");
                billNo = task.getString("billNo");
                if (!VoucherUtil.voucherVerifyByReturn(billnumber, billid, view, null, billNo)) {
                    return;
                }
            }
            String action = (String) getPageCache().get("action");
            // For repulse_both the bill is also sent back for rescanning. checkTaskState("5")
            // needs the task in the to-be-audit or reupload-image state and caches its id as
            // taskid, which checkRescan's state-change and task updates read.
            if ("repulse_both".equals(action)) {
                if (!checkTaskState("5")) {
                    return;
                }
                try {
                    String rejectReason = "";
                    // The reason ids arrive as a fastjson JSONArray here. Their names are joined
                    // with ";", so reasons named A and B give "A;B" as the rescan reason; if no
                    // ids are found the reason stays "".
                    JSONArray jsonArray = (JSONArray) params.get("withdrawalids");
                    List<Long> rejectIds = jsonArray.toJavaList(Long.class);
                    DynamicObjectCollection rejectInfos = QueryServiceHelper.query("task_withdrawal", "id,name", new QFilter[]{new QFilter("id", "in", rejectIds)});
                    if (rejectIds != null && rejectInfos.size() > 0) {
                        rejectReason = String.join(";", (Iterable) rejectInfos.stream().map(dynamicObject -> dynamicObject.getString("name")).collect(Collectors.toList()));
                    }
                    checkRescan(opinion, innermsg, rejectReason);
                } catch (Exception exception) {
                    log.error("退扫通知出错：" + exception.getMessage(), exception);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("退扫出错！出错原因：%s", "MytaskListPlugin_36", "ssc-task-formplugin"), exception.getMessage()));
                    return;
                }
            }

            // Reasons are saved for the first task id only. Then the decision-item approval runs
            // when decision ids came back; otherwise the plain approval runs for the selected
            // rows.
            this.saveUnPassResion(withDrawalIds, (Long) taskids.get(0));
            if (decisionitemids != null && decisionitemids.size() != 0) {
                this.getTaskAndApprevalExt("bd_nopass", opinion, innermsg, taskids, decisionitemids, withDrawalIds, this.getView(), false);
            } else {
                this.getTaskAndAppreval("bd_nopass", pkIds, opinion, innermsg, withDrawalIds, this.getView(), false);
            }
        }
    }

    /**
     * Validates the selection and opens the opinion dialog. The approval itself runs later in
     * passAction, when the dialog closes with action_pass.
     */
    private void pass() {
        IFormView view = getView();
        Long billtypeid = 0L;
        Long tasktypeid = 0L;
        String billnumber = "";
        String billid = "";

        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // Clearing action means the approval methods add no decisionitem value on the pass path,
        // since none of their branches match null.
        getPageCache().put("action", null);
        if (this.checkTaskState(selectedRows)) {


            List<Long> taskIdList = new ArrayList<>(10);
            Object[] ids = selectedRows.getPrimaryKeyValues();
            for (Object item : ids) {
                // Primary keys are cast straight to Long here, unlike other methods that parse
                // them from text.
                taskIdList.add((Long) item);
            }

            // Both checks must pass: all selected tasks must share one business bill type and one
            // task type.
            if (!TaskApprevalPluginUtil.beforeApprovalValidateBillType(taskIdList)) {
                this.getView().showTipNotification(ResManager.loadKDString("您选择的数据中包含不同种类的业务单据,请选择同一种类的业务单据数据。", "MytaskListPlugin_7", "ssc-task-formplugin"));
                return;
            }

            if (!TaskApprevalPluginUtil.beforeApprovalValidateTaskType(taskIdList)) {
                this.getView().showTipNotification(ResManager.loadKDString("您选择的数据中包含不同种类的任务类型,请选择同一种类的任务类型数据。", "MytaskListPlugin_8", "ssc-task-formplugin"));
                return;
            }

            DynamicObjectCollection taskObjs = VoucherUtil.getTaskVoucherInfos(taskIdList, "task_task");
            if (taskObjs != null && taskObjs.size() > 0) {
                // Each task is checked in turn. An inquiry bill anywhere stops the pass. A
                // non-numeric billid only skips the voucher check for that task. The first voucher
                // failure stops the pass.
                for (DynamicObject task : taskObjs) {
                    billtypeid = task.getLong("billtype");
                    tasktypeid = task.getLong("tasktypeid");
                    billnumber = task.getString("billnumber");
                    billid = task.getString("billid");
                    //如果选择的任务列表中包括共享问询工单任务，提示‘选择的任务中包括共享问询工单任务，请选择非共享问询工单任务进行处理’
                    if ("dhc_inquirybill".equals(billnumber)) {
                        this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包括共享问询工单任务，请选择非共享问询工单任务进行处理。", "MytaskListPlugin_63", "ssc-task-formplugin"));
                        return;
                    }
                    if (!StringUtils.isNumeric(billid)) {
                        continue;
                    }
                    //凭证校验不通过则不允许审核通过
                    if (!VoucherUtil.voucherVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid), view, null)) {
                        return;
                    }
                }
            }
            // 校验抽查点
            if (!ArtiCheckPointUtil.isArtiCheckPointSelectedOfList(this.getView(), taskIdList)) {
                return;
            }
            // The dialog receives only the current row's id; passAction later takes the full grid
            // selection as pkIds.
            this.openOpinionsAndInnerMsg4Pass();
        }

    }

    /**
     * Handles the pass opinion dialog's result. Both texts must be non-null and every selected
     * bill must still exist. Twenty or more ids in pkIds or taskids go to the batch progress form;
     * fewer are approved here, one task after another.
     */
    private void passAction(Map<String, Object> params) {
        String opinion = params.get("opinion") == null ? null : params.get("opinion").toString();
        String innermsg = params.get("innermsg") == null ? null : params.get("innermsg").toString();
        List<Long> taskids = (List) params.get("taskids");
        List<Long> pkIds = getSelectedRowIds();
        if (opinion == null || innermsg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入审批意见", "MytaskListPlugin_51", "ssc-task-formplugin"));
            return;
        }

        // 判断单据是否已删
        List<String> notExistList = getNotExistsTaskData(pkIds);
        if (!CollectionUtils.isEmpty(notExistList)) {
            String join = kd.bos.dataentity.utils.StringUtils.join(notExistList.toArray(), ",");
            this.getView().showErrorNotification(ResManager.loadKDString("编号 %s 的单据可能已删除，无法进行审核，请联系管理员和提单人处理。", "MytaskListPlugin_59", "ssc-task-formplugin", join));
            return;
        }

        if (isBatchProcessing(pkIds, taskids)) {
            batchProcessing("bar_pass", opinion, innermsg, pkIds, taskids, null, null);
        } else {
            getTaskAndAppreval("bar_pass", pkIds, opinion, innermsg, null, this.getView(), false);
        }
    }

    /**
     * Finds selected tasks whose business bill is gone. For each task the bill type is mapped to
     * its bound entity number, then existence is queried by billid. A numeric billid such as "123"
     * is queried as the long 123, and any other text as a string. The returned list holds the
     * billnumber of each missing bill, for the error message.
     */
    private List<String> getNotExistsTaskData(List<Long> taskIds) {
        QFilter filter = new QFilter("id", "in", taskIds);
        String selector = "id,billtype,billid,pooltype,billnumber";
        DynamicObject[] taskList = BusinessDataServiceHelper.load("task_task", selector, filter.toArray());
        // 类型映射
        Map<Long, String> billTypeMap = buildTypeMap();
        List<String> notExistList = new ArrayList<>(20);
        for (DynamicObject dyo : taskList) {
            // 业务单实体编码
            String metaNum = billTypeMap.get(dyo.getLong("billtype.id"));
            // 赋值过滤条件
            Object billId;
            if (StringUtils.isNumeric(dyo.getString("billid"))) {
                billId = dyo.getLong("billid");
            } else {
                billId = dyo.getString("billid");
            }
            QFilter idFilters = new QFilter("id", "=", billId);
            boolean exists = QueryServiceHelper.exists(metaNum, new QFilter[]{idFilters});
            if (!exists) {
                notExistList.add(dyo.getString("billnumber"));
            }
        }

        return notExistList;
    }

    /**
     * Checks, in order, that rows are selected, that the cached state isn't a finished one, and
     * that no quality-check task is included. Then every row of every selected task must be
     * to-be-audit or reupload-image and have billid, billtype and tasktypeid. The first failure
     * shows a tip and returns false.
     */
    private boolean checkTaskState(ListSelectedRowCollection selectedRows) {
        String state = (String) getPageCache().get("state");
        String entityName = getTaskEntityFromCache();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return false;
        } else if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state) || TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            this.getView().showTipNotification(ResManager.loadKDString("已完成的任务不在进行审批", "MytaskListPlugin_2", "ssc-task-formplugin"));
            return false;
        } else {
            Object[] ids = selectedRows.getPrimaryKeyValues();
            if (QualityCheckSchemeUtil.isQualityCheckTask(ids,entityName)) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包含质检任务，请选择非质检任务进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin"));
                return false;
            } else {
                for (int m = 0; m < selectedRows.size(); ++m) {
                    Long id = Long.valueOf(selectedRows.get(m).getPrimaryKeyValue() + "");
                    // The second argument is false here, the value the other methods pass outside
                    // the completed pool.
                    DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);

                    for (int i = 0; i < col.size(); ++i) {
                        String tempState = col.get(i).getString("state");
                        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(tempState) && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(tempState)) {
                            this.getView().showTipNotification(ResManager.loadKDString("待审核和影像重传的状态才能进行审批通过或不通过", "MytaskListPlugin_4", "ssc-task-formplugin"));
                            return false;
                        }

                        if (col.get(i).get("billid") == null || col.get(i).get("billtype") == null || col.get(i).get("tasktypeid") == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("此任务数据有误", "MytaskListPlugin_5", "ssc-task-formplugin"));
                            return false;
                        }
                    }
                }
                return true;
            }
        }
    }

    /**
     * Opens the approval-message form in pass mode for the current row only; the result comes back
     * under action_pass.
     */
    private void openOpinionsAndInnerMsg4Pass() {
        BillList billList = getControl("billlistap");
        ListSelectedRow selectedRowInfo = billList.getCurrentSelectedRowInfo();
        long taskId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));

        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("task_taskapprevalmessage");
        parameEdit.setCustomParam("taskids", Collections.singletonList(taskId));
        parameEdit.setCustomParam("ispass", Integer.valueOf(PARAM_PASS));
        ((FormShowParameter) parameEdit).getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "action_pass");
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }


    /**
     * Opens the approval-message form in reject mode, with key serving as both the callback action
     * id and a custom parameter. Null lists become empty so the form always receives lists. With
     * "bd_nopass" the result lands in noPassAction.
     */
    private void openOpinionsAndInnerMsg4Repulse(String key, List<Object> decisionItemIds, List<Long> taskids, List<Object> withDrawalIds, String opinion, String innermsg, String nodeItemId) {
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("task_taskapprevalmessage");
        ((FormShowParameter) parameEdit).getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        parameEdit.setCloseCallBack(closeCallBack);
        if (decisionItemIds == null) {
            decisionItemIds = new ArrayList();
        }

        if (taskids == null) {
            taskids = new ArrayList();
        }

        if (withDrawalIds == null) {
            withDrawalIds = new ArrayList();
        }

        parameEdit.setCustomParam("decisionitemids", decisionItemIds);
        //自定义节点id
        parameEdit.setCustomParam("nodeItemId", nodeItemId);

        parameEdit.setCustomParam("taskids", taskids);
        parameEdit.setCustomParam("withdrawalids", withDrawalIds);
        parameEdit.setCustomParam("opinion", opinion);
        parameEdit.setCustomParam("innermsg", innermsg);
        parameEdit.setCustomParam("key", key);
        parameEdit.setCustomParam("ispass", Integer.valueOf(PARAM_NOT_PASS));
        this.getView().showForm(parameEdit);
    }

    /**
     * 列表按钮的Item点击事件
     *
     * @param evt evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // super runs before the skip check, so skipped forms still get the base handling.
        super.itemClick(evt);
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            return;
        }
        String sscId = this.getPageCache().get("sscid.id");
        // Items are handled only when an sscid is cached; with none, every key below is ignored.
        // Each permission-gated key is checked against its permissionMap entry for the cached
        // centre. refresh, btncirculation and circulatelog have no such check. Keys not listed
        // fall through the switch and do nothing.
        if (StringUtils.isNotEmpty(sscId)) {
            String key = evt.getItemKey();
            switch (key) {
                case "mytask_viewphotocheck":
                    if (this.permission(key, Long.parseLong(sscId))) {
                        this.viewPhoto();
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看影像”的权限。", "MytaskListPlugin_53", "ssc-task-formplugin"));
                    }
                    break;
                case "mytask_viewflowchart":
                    if (this.permission(key, Long.parseLong(sscId))) {
                        this.viewFlowchart();
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看流程图”的权限。", "MytaskListPlugin_54", "ssc-task-formplugin"));
                    }
                    break;
                case "mytask_qingviewlist":
                    if (this.permission(key, Long.parseLong(sscId))) {
                        this.qingView();
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“轻分析”的权限。", "MytaskListPlugin_55", "ssc-task-formplugin"));
                    }
                    break;
                case "mytask_statetracker":
                    if (this.permission(key, Long.parseLong(sscId))) {
                        this.stateTracker();
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“状态跟踪”的权限。", "MytaskListPlugin_56", "ssc-task-formplugin"));
                    }
                    break;
                case "mytask_exportexcel":
                    if (this.permission(key, Long.parseLong(sscId))) {
                        // Export goes through the named list operation rather than through code in
                        // this class.
                        this.getView().invokeOperation("exportlistbyselectfields");
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“引出”的权限。", "MytaskListPlugin_57", "ssc-task-formplugin"));
                    }
                    break;
                case "refresh":
                    this.refreshBillListAp(true);
                    break;
                case "checkvoucherbtn":
                    if (this.permission(key, Long.parseLong(sscId))) {
                        VoucherUtil.checkVoucher(this.getView());
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看凭证”的权限。", "MytaskListPlugin_62", "ssc-task-formplugin"));
                    }
                    break;
                case "btncirculation":
                    circulate();
                    break;
                case "circulatelog":
                    circulatelog();
                    break;
            }
        }
    }

    /**
     * Runs after the framework operation. A missing or failed result stops here, so the handlers
     * below run only once the operation itself has succeeded. Only cancelpause refreshes here; the
     * others leave any refresh to their own code or to their dialogs.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        if (e.getOperationResult() ==  null || !e.getOperationResult().isSuccess()) {
            return;
        }

        switch (e.getOperateKey()) {
            case "viewphoto":
                viewPhoto();
                break;
            case "rescan":
                reScan();
                break;
            case "cancelrescan":
                cancelReScan();
                break;
            case "pass":
                pass();
                break;
            case "repulse":
            case "repulse_both":
                noPass(e.getOperateKey());
                break;
            case "pause":
                pauseOp();
                break;
            case "cancelpause":
                cancelPauseOp();
                refreshBillListAp(true);
                break;
            case "modifypriority":
                modifyTaskPriorityOp();
                break;
            case "ask":
                askTaskOp();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the circulation dialog for one selected audit task, but only when the workflow node
     * allows circulation.
     */
    private void circulate() {
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        List<Long> taskIds = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long) selectedRow.getPrimaryKeyValue());
        }
        // Exactly one row is required, and quality-check tasks can't be circulated.
        if (taskIds.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","SlaInitListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        Object[] ids = selectedRows.getPrimaryKeyValues();
        boolean isQualityCheckTask = QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName);
        if(isQualityCheckTask){
            getView().showTipNotification(ResManager.loadKDString("请选择审单任务进行传阅。","TaskCirculationPlugin_7", "ssc-task-formplugin"));
            return;
        }
        if(!taskIds.isEmpty()){
            QFilter qFilter = new QFilter("id", "=",taskIds.get(0));
            DynamicObject dynamicObject = null;
            // The task is looked up in the live or history entity, depending on the pool, to get
            // its assignid.
            if(entityName.equals("task_task")){
                dynamicObject = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[]{qFilter});
            }else {
                dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[]{qFilter});
            }
            // assignid is stored as text and parsed into the workflow task id. The lookup may
            // return null, which the two branches below handle.
            Long assignId = Long.valueOf((String) dynamicObject.get("assignid"));
            TaskInfo task = WorkflowServiceHelper.findTaskById(assignId);
            // A live task with control JSON is blocked unless its circulate value parses as true;
            // Boolean.parseBoolean ignores case. A live task with blank control text passes.
            if(task != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(task.getControl())){
                Map<String, Object> map = SerializationUtils.fromJsonString(task.getControl(), Map.class);
                String circulate = (String) map.get("circulate");
                if(!Boolean.parseBoolean(circulate)){
                    getView().showTipNotification(ResManager.loadKDString("当前共享审批节点未开启允许传阅，请联系管理员。", "TaskCirculationPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
            }
            // If there is no live workflow task and the pool is the history one, the control text
            // of the historical instance is read (the last loaded row wins). The circulate value
            // is then pulled out with a regex: text like {"circulate":"true"} gives "true", while
            // a missing key leaves "false" and blocks. With no live task in the processing pool,
            // the dialog opens without any check.
            if(task == null && entityName.equals("task_taskhistory")) {
                DynamicObject[] control = BusinessDataServiceHelper.load("wf_hitaskinst", "control", new QFilter[]{new QFilter("id", "=", assignId)});
                String circulate = null;
                for (DynamicObject controlValue : control) {
                    circulate = ((String) controlValue.get("control"));
                }
                if(StringUtils.isEmpty(circulate)){
                    getView().showTipNotification(ResManager.loadKDString("当前共享审批节点未开启允许传阅，请联系管理员。", "TaskCirculationPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                String circulateResult = "false";
                String regex = "\"circulate\":\"(.*?)\"";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(circulate);
                if (matcher.find()) {
                    circulateResult = matcher.group(1);
                }
                if(circulateResult.equals("false")){
                    getView().showTipNotification(ResManager.loadKDString("当前共享审批节点未开启允许传阅，请联系管理员。", "TaskCirculationPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
            }
            showCirculationPage(assignId);
        }
    }

    /**
     * The callback id showCirculationPage makes closedCallBack report, from the returned data, how
     * many contacts received the task.
     */
    private void showCirculationPage(Long assignId) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("taskid", assignId);
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        //参阅传阅页面
        para.setFormId("task_taskcirculation");
        para.setCaption(ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4", "ssc-task-formplugin", new Object[0]));
        para.setCustomParams(customParams);
        para.setCloseCallBack(new CloseCallBack(this,"showCirculationPage"));
        getView().showForm(para);
    }

    /**
     * Shows the circulation log for one selected audit task. Unlike circulate, it doesn't check
     * whether the node allows circulation. The parameter comes from WorkflowTCDataPluginUtil, with
     * its form id replaced.
     */
    private void circulatelog() {
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        List<Long> taskIds = new ArrayList<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long)selectedRow.getPrimaryKeyValue());
        }
        if (taskIds.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","SlaInitListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        Object[] ids = selectedRows.getPrimaryKeyValues();
        boolean isQualityCheckTask = QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName);
        if(isQualityCheckTask){
            getView().showTipNotification(ResManager.loadKDString("请选择审单任务查询传阅记录。","TaskCirculationPlugin_8", "ssc-task-formplugin"));
            return;
        }
        if(!taskIds.isEmpty()){
            QFilter qFilter = new QFilter("id", "=",taskIds.get(0));
            DynamicObject dynamicObject;
            if(entityName.equals("task_task")){
                dynamicObject = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[]{qFilter});
            }else {
                dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[]{qFilter});
            }
            Long assignId = Long.valueOf((String) dynamicObject.get("assignid"));
            FormShowParameter para = WorkflowTCDataPluginUtil.getCirculateLogParameter(assignId);
            para.setFormId("task_taskcirculationlog");
            getView().showForm(para);
        }
    }

    private void viewPhoto() {
        //影像查看及权限判断
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // showTips gets the first say on the selection; a true result ends the method before any
        // row is read.
        boolean flag = SscImageServiceUtil.showTips(selectedRows, this.getView());
        if(flag){
            return;
        }
        Long selectedRowId = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue()+"");
        DynamicObjectCollection selectedRowData = null;
        // The row is read from the history list in the completed pool and from the live list
        // otherwise. Only the first selected row is used.
        if(TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))){
            selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, true);
        }else{
            selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
        }
        String imageNumber = selectedRowData.get(0).getString("imagenumber");
        String billid = selectedRowData.get(0).getString("billid");
        String billtype = selectedRowData.get(0).getString("billtype.bindbill.number");
        //判断当前是否审单需要进行的影像操作
        String pooltype = selectedRowData.get(0).getString("pooltype");
        String state = selectedRowData.get(0).getString("state");
        String qualitysamplelibrary = selectedRowData.get(0).getString("qualitysamplelibrary");
        // Editing is allowed ("1") only in the processing pool, in the to-be-audit or
        // reupload-image state, for a non-quality task (qualitysamplelibrary null or "0").
        // Example: a to-be-audit task with library "0" in the processing pool gives "1"; the same
        // task read in the completed pool gives "0".
        boolean condition = StringUtils.isNotEmpty(pooltype) && StringUtils.isNotEmpty(state) && pooltype.equals(TaskPoolTypeEnum.PROCESSING.getValue())
                && (state.equals(TaskStateEnum.TO_BE_AUDIT.getValue()) || state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue()))
                && (null == qualitysamplelibrary || qualitysamplelibrary.equals("0"));
        String isEdit = condition ? "1" : "0";
        //SSC影像查看
        SscImageServiceHelper.viewphoto(imageNumber, billid, billtype, this.getView(),isEdit);
    }

    /**
     * Needs exactly one selected row. Embedded bill types open a URL from the ERP task facade;
     * other bill types go to openNoEmbBillFlowChart.
     */
    private void viewFlowchart() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "MytaskListPlugin_12", "ssc-task-formplugin"));
            return;
        }
        //获取选中行的任务id
        long id = (long) selectedRows.get(0).getPrimaryKeyValue();
        DynamicObjectCollection col = null;
        if(TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))){
            col = TaskQueryServiceHelper.getDataMyTasklist(id, true);
        }else{
            col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
        }
        boolean isEmbed = col.get(0).getBoolean("billtype.isembed");
        if (isEmbed) {
            openEmbBillFlowChart(col);
        } else {
            openNoEmbBillFlowChart(col);
        }
    }

    /**
     * Shows a five-second success notice for each known result text of the quality-check page. An
     * unknown text shows nothing, but the list is refreshed in every case.
     */
    private void doQuaTaskMsgAction(String msg) {
        if("submit".equals(msg)){
            getView().showSuccessNotification(ResManager.loadKDString( "提交成功。", "MytaskListPlugin_30", "ssc-task-formplugin"),5000);
        }else if("haschecked".equals(msg)){
            getView().showSuccessNotification(ResManager.loadKDString("任务已发送给整改人进行整改。", "MytaskListPlugin_31", "ssc-task-formplugin"),5000);
        }else if("hasreturnorignalperson".equals(msg)){
            getView().showSuccessNotification(ResManager.loadKDString("任务已发送给质检员进行复核。", "MytaskListPlugin_32", "ssc-task-formplugin"),5000);
        }else if("returncheck".equals(msg)){
            getView().showSuccessNotification(ResManager.loadKDString("任务已退回给整改人进行再次整改。", "MytaskListPlugin_33", "ssc-task-formplugin"),5000);
        }else if("hasreviewd".equals(msg)){
            getView().showSuccessNotification(ResManager.loadKDString("任务已质检完成。", "MytaskListPlugin_34", "ssc-task-formplugin"),5000);
        }
        refreshBillListAp(true);
    }

    /**
     * An empty URL from the facade gives an error notice instead of opening a page.
     */
    private void openEmbBillFlowChart(DynamicObjectCollection col) {
        String url = getEmbWFCharUrl(col);
        if(StringUtils.isEmpty(url)){
            getView().showErrorNotification(ResManager.loadKDString("嵌入单据流程图url为空。", "MytaskListPlugin_72", "ssc-task-formplugin", new Object[0]));
            return;
        }
        getView().openUrl(url);
    }

    /**
     * Asks the task facade of the bill type's external ERP for an embedded flowchart URL. isHis is
     * true when the row's pool is the completed pool, compared ignoring case.
     */
    private String getEmbWFCharUrl(DynamicObjectCollection col) {
        Long taskId =  col.get(0).getLong("id");
        String pooltype = col.get(0).getString("pooltype");
        boolean isHis = false;
        if(TaskPoolTypeEnum.COMPLETE.getValue().equalsIgnoreCase(pooltype)){
            isHis = true;
        }
        String erpNumber = col.get(0).getString("billtype.externalerp.number");
        TaskFacade taskFacade = ErpFactory.getTaskFacade(erpNumber);
        log.info("kd.ssc.task.formplugin.MytaskListPlugin.getEmbWFCharUrl taskID:"+taskId+";isHis:"+isHis);
        String url = taskFacade.getEmbedWFUrl(taskId,isHis);
        log.info("kd.ssc.task.formplugin.MytaskListPlugin.getEmbWFCharUrl end");
        return url;
    }

    /**
     * 查看非嵌入类流程图
     */
    private void openNoEmbBillFlowChart(DynamicObjectCollection col) {
        // One ERP number, compared ignoring case, uses ViewFlowchartUtil with the billid. Every
        // other number uses the platform workflow flowchart for this page and billid.
        String billid = (String) col.get(0).get("billid");
        long billtypeid = (long) col.get(0).get("billtype");
        String erpNumber = TaskQueryServiceHelper.getErpNumber(billtypeid);
        if ("EAS".equalsIgnoreCase(erpNumber)) {
            ViewFlowchartUtil.viewFlowchart(log, getView(), billid);
        } else {
            WorkflowServiceHelper.viewFlowchart(getView().getPageId(), billid);
        }
    }

    /**
     * Opens the task-request dialog for the cached sscid; with no cached sscid the user gets a
     * confirm box instead. The result returns as action_asktask.
     */
    private void askTaskOp() {
        FormShowParameter parameEdit = new FormShowParameter();
        String sscIDStr = this.getPageCache().get("sscid.id");
        if(sscIDStr == null){
            this.getView().showConfirm(ResManager.loadKDString("无共享中心不能获取任务","MytaskListPlugin_13", "ssc-task-formplugin"), MessageBoxOptions.OK);
            return;
        }
        parameEdit.setFormId("task_taskask");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        parameEdit.setCustomParam("sscid.id",sscIDStr);
        CloseCallBack closeCallBack = new CloseCallBack(this,"action_asktask");
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    /**
     * Shows just one message: success first, else parent, else local, each for three seconds. An
     * operation log entry is added whenever the map is non-null, and the list is refreshed even
     * when it is null.
     */
    private void askTaskAction(Map<String,StringBuffer> dataMap) {
        if(dataMap != null){
            if(dataMap.containsKey("success")){
                StringBuffer successRsMap = dataMap.get("success");
                this.getView().showSuccessNotification(successRsMap.toString(),Integer.valueOf(3000));
            }else if(dataMap.containsKey("parent")){
                StringBuffer sucessMsg = dataMap.get("parent");
                this.getView().showTipNotification(sucessMsg.toString(),Integer.valueOf(3000));
            } else if (dataMap.containsKey("local")) {
                StringBuffer local = dataMap.get("local");
                this.getView().showTipNotification(local.toString(), Integer.valueOf(3000));
            }
            //记录操作日志
            AppLogInfo logInfo = LogBuildUtil.buildLogInfo(this.getView(), ResManager.loadKDString("获取任务操作。", "MytaskListPlugin_70", "ssc-task-formplugin"),null, "task_task",ResManager.loadKDString("获取任务", "MytaskListPlugin_71", "ssc-task-formplugin"));
            LogServiceHelper.addLog(logInfo);
        }
        refreshBillListAp(true);
    }

    /**
     * - 状态跟踪小灯泡：查看当前任务的“状态跟踪”。
     */
    private void stateTracker() {
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        // Ids go into a set, so the same task selected twice counts once; more than one distinct
        // task is refused.
        Set<Long> taskIds = new HashSet<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long)selectedRow.getPrimaryKeyValue());
        }
        if (taskIds.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString( "不支持批量操作，请重新选择数据。", "MytaskListPlugin_12", "ssc-task-formplugin"));
            return;
        }
        boolean isQualityCheckTask = QualityCheckSchemeUtil.isQualityCheckTask(taskIds.toArray(), entityName);
        if(isQualityCheckTask){
            getView().showTipNotification(ResManager.loadKDString( "选择的任务中包含质检任务，请选择非质检任务进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin"));
            return;
        }
        List<Long> taskidList = new ArrayList<>(taskIds);
        FormShowParameter parameterEdit = new FormShowParameter();
        parameterEdit.setFormId("task_statechangeshow");
        parameterEdit.setCustomParam("taskdis",taskidList);
        // The pool type and a caller tag are passed so the tracker form knows where the task came
        // from.
        parameterEdit.setCustomParam("state_trace_pooltype", this.getPageCache().get("pooltype"));
        parameterEdit.setCustomParam("state_trace_invoke_from", "state_trace_from_mytask");
        parameterEdit.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameterEdit);
    }


    // 退扫
    private void reScan() {
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        // Checks the selection with showTips and refuses quality tasks. Then checkTaskState("5")
        // requires a to-be-audit or reupload-image task and caches its id as taskid, which
        // openRescanDialog reads.
        if (SscImageServiceUtil.showTips(selectedRows, this.getView())) return;

        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包含质检任务，请选择非质检任务进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin", new Object[0]));
            return;
        }

        if (checkTaskState("5")) {
            // Only the first selected row is used.
            long id =  (long)selectedRows.get(0).getPrimaryKeyValue();// 选中任务
            DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
            String billid = (String) ((DynamicObject)col.get(0)).get("billid"); // 先根据任务id找出单据id

            // The bill's image record is looked up by billid. With no record, or an empty image
            // number, the user is told to upload images first.
            String imageEntityName = "billimagemaintain";
            String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
            QFilter qFilter = new QFilter("billid", "=", billid);
            DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName,selectfields, new QFilter[]{qFilter});
            String imageNumber = null;
            if(image!=null){
                imageNumber = image.get("imagenumber").toString();
            }
            if(!StringUtils.isEmpty(imageNumber)){
                try {
                    DynamicObject imageInfo = SscImageServiceUtil.getImageMapByImageNumber(imageNumber);
                    // The reason dialog opens only for image states "2" and "4"; any other state
                    // gets the same upload tip. An exception while reading image data shows an
                    // error instead.
                    if(imageInfo.getString("imagestate").equals("2") || imageInfo.getString("imagestate").equals("4")) {
                        openRescanDialog();
                    }
                    else{
                        this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10", "ssc-task-formplugin", new Object[0]));
                    }
                } catch (Exception e) {
                    log.error("退扫更新表出错：" + e.getMessage(), e);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("退扫更新表出错：%s", "MytaskListPlugin_16", "ssc-task-formplugin", new Object[0]), e.getMessage()));
                }
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10", "ssc-task-formplugin", new Object[0]));
            }
        }
    }


    /**
     * Runs when the rescan reason list closes. In order: the image centre is notified with the
     * reason text, a state-change row is written, the image account status becomes "3", and the
     * task moves to the rescan state carrying the text. With exactly one selected task, the reason
     * is also saved as rescanopinion with approveop "4".
     */
    private void reScanAction(Map<String, Object> dataMap) {
        List<Long> rescanids = (List<Long>)dataMap.get("rescanids");
        RescanSelectorUtil rescanSelectorUtil = new RescanSelectorUtil();
        String rescan = rescanSelectorUtil.transformRescan(rescanids);// 退扫原因转字符串
        List<Long> selectedRowIds = getSelectedRowIds();
        if (selectedRowIds.isEmpty()) {
            return;
        }
        Long taskId = selectedRowIds.get(0);
        DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(taskId, false);
        if (CollectionUtils.isEmpty(col)) {
            return;
        }
        String billid = (String) ((DynamicObject)col.get(0)).get("billid"); // 先根据任务id找出单据id
        String imageEntityName = "billimagemaintain";
        String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
        QFilter qFilter = new QFilter("billid", "=", billid);
        DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName,selectfields, new QFilter[]{qFilter});
        String imageNumber = "";
        if(image!=null){
            imageNumber = image.get("imagenumber").toString();
        }
        // The task-related writes use the taskid cached by checkTaskState("5") in reScan, while
        // the image lookup above uses the current selection.
        try {
            // 调用影像中心退扫推送接口通知影像更新退扫意见
            log.info("--imagenumber：" + imageNumber + " billid:" + billid);
            SscImageServiceHelper.rescan(imageNumber,billid,rescan);
            insertStateChange(rescan,null,"5");
            SscImageServiceUtil.updateAccountByImageNumber(imageNumber,"3");// 添加退扫意见后修改影像状态
            updateTaskMsg(null,rescan,"5");
            if(selectedRowIds.size()== 1){
                // 单独保存退扫意见和处理方式
                Long taskid = selectedRowIds.get(0);
                QFilter toDisfilter = new QFilter("id", "in", taskid);
                DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("task_task",
                        "pooltype,state,innermsg,completetime,bizdata_tag,apprevalmessage,billtype,approveop,decisionitem,unpassreasonid,pendingopinion,rescanopinion,unpassreasondesc,unpassreasondata", new QFilter[]{toDisfilter});
                taskObj.set("rescanopinion",rescan);
                taskObj.set("approveop","4");
                SaveServiceHelper.save(new DynamicObject[]{taskObj});
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("退回重扫成功", "MytaskListPlugin_35", "ssc-task-formplugin", new Object[0]));
        } catch (Exception exception) {
            log.error("退扫通知出错：" + exception.getMessage() + '\n' + ExceptionUtil.getStackTrace(exception));
            throw new KDBizException(String.format(ResManager.loadKDString("退扫出错！出错原因：%s", "MytaskListPlugin_36", "ssc-task-formplugin", new Object[0]), exception.getMessage() + '\n' + ExceptionUtil.getStackTrace(exception)));
        }
        // 刷新列表
        this.refreshBillListAp(true);
    }


    /**
     * Opens the rescan reason list for the task cached by checkTaskState. It is refused when the
     * task is gone from the live entity or its bill type or task type can't be found. Otherwise
     * the list shows only reasons set up for the first bill type and task type, narrowed by the
     * base-data filter of the first sscid. The choice returns as action_rescanreason.
     */
    private void openRescanDialog() {
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_approvalrescan");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        // 校验任务是否已被审核或重分配
        String taskid  =  getPageCache().get("taskid");
        boolean exists = QueryServiceHelper.exists("task_task", new QFilter("id", "=", Long.valueOf(taskid)).toArray());
        if (!exists) {
            view.showErrorNotification(ResManager.loadKDString("该任务已被审核或重分配，请刷新后重试。", "MytaskListPlugin_64", "ssc-task-formplugin", new Object[0]));
            return;
        }
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(Long.valueOf(taskid));
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        if (billTypeList == null || billTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开退扫原因列表失败，未查询到此任务的业务单据。", "TaskApprevalPlugin_53", "ssc-task-formplugin", new Object[0]));
            return;
        }
        if (taskTypeList == null || taskTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开退扫原因列表失败，未查询到此任务的任务类型。", "TaskApprevalPlugin_54", "ssc-task-formplugin", new Object[0]));
            return;
        }
        RescanSelectorUtil rescanSelector = new RescanSelectorUtil();
        Set<Long> idSet = rescanSelector.getRescanIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_rescanreason", billInfo.get("sscid").get(0));
        filter.setFilter(filter.getFilter().and(baseDataFilter));
        para.setListFilterParameter(filter);
        para.setCloseCallBack(new CloseCallBack(this, "action_rescanreason"));
        view.showForm(para);
    }


    /**
     * Opens the pending reason list for audit tasks. The reason ids come from PendingSelectorUtil
     * without bill or task type, narrowed by the base-data filter of the first task's sscid. Ids
     * cached under "pending" as a JSON list, such as "[101,102]", are preselected. The choice
     * returns as action_repending.
     */
    private void openPendingDialog(List<Long> taskIds) {
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_approvalpending");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
            return;
        }

        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        PendingSelectorUtil pendingSelector = new PendingSelectorUtil();
        Set<Long> idSet = pendingSelector.getPendingIdBybilltypeAndTasktype();
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_pendingreason", billInfo.get("sscid").get(0));
        filter.setFilter(filter.getFilter().and(baseDataFilter));
        para.setListFilterParameter(filter);
        para.setCloseCallBack(new CloseCallBack(this, "action_repending"));
        String withdrawal = (String) this.getPageCache().get("pending");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(withdrawal)) {
            para.setSelectedRows(((ArrayList<Long>) SerializationUtils.fromJsonStringToList(withdrawal, Long.class)).toArray());
        }
        view.showForm(para);
    }

    /**
     * 取消退扫功能
     */
    private void cancelReScan() {
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        // Mirrors reScan, but checkTaskState("20") requires the rescan state and caches taskid. In
        // order: the image centre cancels the rescan, a state-change row is written, the image
        // account returns to "2", the task goes back to to-be-audit with an empty opinion, and
        // approveop is reset to "1".
        if (SscImageServiceUtil.showTips(selectedRows, this.getView())) return;

        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包含质检任务，请选择非质检任务进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin", new Object[0]));
            return;
        }
        List<Long> selectedRowIds = new ArrayList<>(10);
        if (checkTaskState("20")) {
            long id =  (long)selectedRows.get(0).getPrimaryKeyValue();// 选中任务
            selectedRowIds.add(id);
            DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
            String billid = (String) ((DynamicObject)col.get(0)).get("billid"); // 先根据任务id找出单据id

            String imageEntityName = "billimagemaintain";
            String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
            QFilter qFilter = new QFilter("billid", "=", billid);
            DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName,selectfields, new QFilter[]{qFilter});
            String imageNumber = "";
            if(image!=null){
                imageNumber = image.get("imagenumber").toString();
            }
            if (!StringUtils.isEmpty(imageNumber)) {
                try {
                    // 调用影像接口
                    log.info("通知--imagenumber：" + imageNumber + "billid:" + billid);
                    SscImageServiceHelper.cancelrescan(imageNumber,billid,"20");
                    insertStateChange("",null,"20");
                    SscImageServiceUtil.updateAccountByImageNumber(imageNumber,"2");// 修改影像状态
                    updateTaskMsg(null,"","20");
                    saveApproveop(selectedRowIds);
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消退扫成功", "MytaskListPlugin_18", "ssc-task-formplugin", new Object[0]));
                } catch (Exception e) {
                    log.error("取消退扫出错：" + e.getMessage(), e);
                    // Errors show a tip rather than throwing, and the list is still refreshed
                    // below.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("取消退扫出错：%s", "MytaskListPlugin_19", "ssc-task-formplugin", new Object[0]), e.getMessage()));
                }
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10", "ssc-task-formplugin", new Object[0]));
            }
            // 刷新列表
            this.refreshBillListAp(true);
        }
    }

    /**
     * 打开我的任务轻分析
     */
    private void qingView() {
        // Opens the light-analysis page in a new main tab for the current pool's entity. The grid
        // is switched first so its filter parameters match that entity. Those filters are then
        // sent as a general filter string, along with the page id and user id.
        FormShowParameter showParameter = new FormShowParameter();
        String pageId = this.getView().getPageId();
        BillList list = (BillList)this.getControl("billlistap");
        String poolType = getPageCache().get("pooltype");
        String entityName = getTaskEntityFromCache(poolType);
        swichGridBillFormID(entityName, poolType);
        showParameter.setCustomParam("billFormId", entityName);
        String qFilter = TaskQueryServiceHelper.getGeneralFiler(list.getFilterParameter().getQFilters(), false);
        IFormView view = this.getView();
        showParameter.setFormId("task_administrateqing");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setCustomParam("qFilter", qFilter);
        showParameter.setCustomParam("pageId", pageId);
        showParameter.setCustomParam("personid", RequestContext.get().getUserId());
        showParameter.setCaption(ResManager.loadKDString("我的任务轻分析","MytaskListPlugin_20", "ssc-task-formplugin", new Object[0]));
        FormShowParameter parent = this.getView().getFormShowParameter();
        showParameter.setParentPageId(parent.getParentPageId());
        view.showForm(showParameter);
    }
    /** 暂挂 **/
    private void pauseOp() {
        // Sorts the selection into quality tasks (qualitysamplelibrary above 0) and audit tasks,
        // counting those whose state can't be paused. A mix of both kinds is refused. Quality
        // tasks are refused only when none is pausable: with three selected and one pausable, the
        // dialog opens with all three ids. Audit tasks are refused if any one isn't to-be-audit or
        // reupload-image.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if(selectedRows.size() < 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
            return;
        }
        boolean hasQualityTask = false;
        int abnormalQualityTask = 0;
        boolean hasAuditTask = false;
        int abnormalAuditTask = 0;
        Set<Long> taskList = new HashSet<>(8);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = (Long) listSelectedRow.getPrimaryKeyValue();
            taskList.add(selectedRowId);
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
            DynamicObject taskDo = (DynamicObject) selectedRowData.get(0);
            boolean isQualityTask = taskDo.getLong("qualitysamplelibrary") > 0;
            String state = taskDo.getString("state");
            if (isQualityTask) {
                hasQualityTask = true;
                if (!QualityApprovalPendingHelper.isPause(state)) {
                    abnormalQualityTask++;
                }
            } else {
                hasAuditTask = true;
                if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
                    abnormalAuditTask++;
                }
            }
        }
        List<Long> taskIds = new ArrayList<>(taskList);
        if (hasQualityTask && hasAuditTask) {
            this.getView().showTipNotification(ResManager.loadKDString("请勿同时选择审核任务及质检任务。", "MytaskListPlugin_67", "ssc-task-formplugin", new Object[0]));
        } else if (hasQualityTask) {
            if (taskIds.size() == abnormalQualityTask) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择待质检、待整改、待复核的质检任务。", "MytaskListPlugin_66", "ssc-task-formplugin", new Object[0]));
                return;
            }
            this.openQualityPendingDialog(taskIds);
        } else if (hasAuditTask) {
            if (abnormalAuditTask > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("只有待审核或影像重传状态的任务才可以暂挂", "MytaskListPlugin_25", "ssc-task-formplugin", new Object[0]));
                return;
            }
            this.openPendingDialog(taskIds);
        }
    }

    /**
     * 质检任务-暂挂
     * @param taskIds     任务
     */
    private void openQualityPendingDialog(List<Long> taskIds) {
        // An empty id list opens nothing. Quality pending reasons are narrowed only by the
        // base-data filter of the first task's sscid. The ids go along as a custom parameter, and
        // the result returns as action_qc_repending.
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }

        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_qc_approvalpending");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);

        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);

        ListFilterParameter filter = new ListFilterParameter();
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_qcpendingreason", billInfo.get("sscid").get(0));
        filter.setFilter(baseDataFilter);
        para.setListFilterParameter(filter);
        para.setCloseCallBack(new CloseCallBack(this, "action_qc_repending"));
        para.setCustomParam("taskIds", taskIds);
        view.showForm(para);
    }

    /**
     * Handles the pending reason list result for the tasks selected at callback time.
     * transformPending turns the reason ids into text, and TaskPauseOrCancel changes the state
     * with that text as its message. Then every selected task gets pendingopinion set to the text
     * and approveop "3" in one save. The list is refreshed before the success notice.
     */
    private void pauseAction(Map<String, Object> dataMap) {
        List<Long> selectedRowIds = getSelectedRowIds();
        List<Long> pendingids = (List<Long>)dataMap.get("pendingids");
        PendingSelectorUtil rescanSelectorUtil = new PendingSelectorUtil();
        String pending = rescanSelectorUtil.transformPending(pendingids);
        TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("message", pending);
        taskPauseOrCancel.changeTaskState(selectedRowIds, paraMap, true);
        if (selectedRowIds.size() >= 1) {
            QFilter toDisfilter = new QFilter("id", "in", selectedRowIds);
            DynamicObject[] taskArray = BusinessDataServiceHelper.load("task_task",
                "id,pendingopinion,approveop", new QFilter[] {toDisfilter});
            Arrays.stream(taskArray).forEach(s -> {
                s.set("pendingopinion", pending);
                s.set("approveop", "3");
            });
            SaveServiceHelper.save(taskArray);
        }
        refreshBillListAp(true);
        this.getView().showSuccessNotification(ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49", "ssc-task-formplugin"));
    }

    /**
     * Mirrors pauseOp for resuming. Audit tasks must all be in the pause state; quality tasks are
     * refused only when none can be resumed. Quality tasks go through
     * QualityApprovalPendingHelper. Audit tasks have their state changed and approveop reset to
     * "1", followed by a success notice. No refresh happens here, because afterDoOperation
     * refreshes after this call.
     */
    private void cancelPauseOp() {
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        boolean hasQualityTask = false;
        int abnormalQualityTask = 0;
        boolean hasAuditTask = false;
        int abnormalAuditTask = 0;
        Set<Long> taskIdSet = new HashSet<>(8);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = (Long)listSelectedRow.getPrimaryKeyValue();
            taskIdSet.add(selectedRowId);
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
            DynamicObject taskDo = (DynamicObject)selectedRowData.get(0);
            boolean isQualityTask = taskDo.getLong("qualitysamplelibrary") > 0;
            String state = taskDo.getString("state");
            if (isQualityTask) {
                hasQualityTask = true;
                if (!QualityApprovalPendingHelper.isCancelPause(state)) {
                    abnormalQualityTask++;
                }
            } else {
                hasAuditTask = true;
                if (!state.equals(TaskStateEnum.PAUSE.getValue())) {
                    abnormalAuditTask++;
                }
            }
        }
        List<Long> taskIds = new ArrayList<>(taskIdSet);
        if (hasQualityTask && hasAuditTask) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请勿同时选择审核任务及质检任务。", "MytaskListPlugin_67", "ssc-task-formplugin"));
        } else if (hasQualityTask) {
            if (taskIds.size() == abnormalQualityTask) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择质检暂挂、整改暂挂、复核暂挂的质检任务。", "MytaskListPlugin_68", "ssc-task-formplugin"));
                return;
            }
            Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);
            QualityApprovalPendingHelper.qualityCancelPauseAction(this.getView(), returnData);
        } else if (hasAuditTask) {
            if (abnormalAuditTask > 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("只有暂挂状态的任务才可以取消暂挂", "MytaskListPlugin_27", "ssc-task-formplugin"));
                return;
            }
            TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
            taskPauseOrCancel.changeTaskState(taskIds, null, false);
            saveApproveop(taskIds);
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("取消暂挂成功。", "MytaskListPlugin_48", "ssc-task-formplugin"));
        }
    }

    /**
     * Sets approveop to "1" on the given tasks in a single save. It is called after a cancelled
     * pause and after a cancelled rescan.
     */
    private void saveApproveop(List<Long> selectedRowIds) {
        QFilter toDisfilter = new QFilter("id", "in", selectedRowIds);
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load("task_task", "approveop", new QFilter[] {toDisfilter});
        for (DynamicObject taskObj : taskObjs) {
            taskObj.set("approveop", "1");
        }
        SaveServiceHelper.save(taskObjs);
    }

    /**
     * Opens a task-level picker for changing priority. Nothing happens when the custom parameter
     * formId is task_administrate. Every selected task must be non-quality and in the to-be-audit
     * or reupload-image state; the first one that isn't stops with a tip.
     */
    private void modifyTaskPriorityOp() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String form = (String)parameter.getCustomParam("formId");
        if ("task_administrate".equals(form)) {
            return;
        }
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        String entityName = this.getTaskEntityFromCache();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("选择的任务中包含质检任务，请选择非质检任务进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin"));
            return;
        }

        Set<Long> selectedRowIds =
            selectedRows.stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue() + ""))
                .collect(Collectors.toSet());
        // One info map per task; qualitySampleLibrary, state and priority are read from it.
        List<Map<String, Object>> myTaskListInfo = TaskQueryServiceHelper.getMyTaskListInfoByPkIds(selectedRowIds);
        Set<Long> priorityIdSet = new HashSet<>(myTaskListInfo.size());
        for (Map<String, Object> map : myTaskListInfo) {
            Long qualitySampleLibrary = (Long)map.get("qualitySampleLibrary");
            if (qualitySampleLibrary != 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("选择的任务中包含质检任务，请选择非质检任务进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin"));
                return;
            }
            String state = (String)map.get("state");
            if (!state.equals(TaskStateEnum.TO_BE_AUDIT.getValue())
                && !state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("只有待审核或者影像重传状态的任务才可以修改优先级", "MytaskListPlugin_28", "ssc-task-formplugin"));
                return;
            }
            Long priority = (Long)map.get("priority");
            // Priority ids are collected, so the picker below lists only levels already set on the
            // selected tasks, and only enabled ones.
            priorityIdSet.add(priority);
        }
        // The info is cached as JSON so that modifyPriorityAction can read it after the picker
        // closes.
        this.getPageCache().put("selectedTaskInfo", SerializationUtils.toJsonString(myTaskListInfo));
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("task_tasklevel");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(false);
        para.setHasRight(true);
        para.setShowTitle(false);
        para.setCloseCallBack(new CloseCallBack(this, "action_modifypriority"));
        para.setIsolationOrg(false);
        ListFilterParameter filter = new ListFilterParameter();
        QFilter idFilter = new QFilter("id", "in", priorityIdSet);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        filter.setFilter(idFilter.and(enableFilter));
        para.setListFilterParameter(filter);
        this.getView().showForm(para);
    }

    /**
     * The first selected picker row gives the new level id. The cached task info and the "1"
     * argument go to TaskModifyPriority, and then the list is refreshed.
     */
    private void modifyPriorityAction(ListSelectedRowCollection selRowCollection) {
        ListSelectedRow returnData = selRowCollection.get(0);
        Long taskLevelId = (Long)returnData.getPrimaryKeyValue();
        TaskModifyPriority taskModifyPriority = new TaskModifyPriority();
        List<Map<String, Object>> taskListInfo = SerializationUtils
            .fromJsonStringToList(this.getPageCache().get("selectedTaskInfo"), Map.class);
        taskModifyPriority.modifyPriorityNew(taskListInfo, taskLevelId, this.getView(),"1");
        refreshBillListAp(true);
    }

    /**
     * super runs first, so skipped forms keep its behaviour. On other forms the double-click is
     * cancelled and the approval page opens instead.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            return;
        }

        evt.setCancel(true);
        this.showFormApprovalTask();
    }

    /**
     * Narrows F7 lookups in the filter container on every form, since there is no skip check. With
     * an sscid cached, bill types are limited to that centre via ssccenter and task types via
     * orgfield. User groups are limited to those created by organizations whose names are current
     * sscid.name filter values; with no names the id list is empty.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        List<QFilter> qfilters = args.getQfilters();
        String sscIDStr = getPageCache().get("sscid.id");
        if (StringUtils.isNotEmpty(sscIDStr)) {
            if ("billtype.id".equals(name)) {
                args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
                qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscIDStr)));
            } else if ("tasktypeid.id".equals(name)) {
                qfilters.add(new QFilter("orgfield", "=", Long.valueOf(sscIDStr)));
            }
        }
        if ("usergroup.name".equals(name)) {
            List<Long> gids = new ArrayList<>(16);
            List<Object> sscNames = getControlFilters().getFilter("sscid.name");
            QFilter nameFilter = new QFilter("name", "in", sscNames);
            DynamicObjectCollection ids = QueryServiceHelper.query("bos_org", "id", new QFilter[] {nameFilter});
            if (ids != null && !ids.isEmpty()) {
                for (DynamicObject obj : ids) {
                    gids.add(obj.getLong("id"));
                }
            }
            qfilters.add(new QFilter("createorg", "in", gids));
        }
    }

    /**
     * Runs on each filter search, and the order matters. setPooltypeFilterByState fixes the pool
     * type before cacheClickFilter caches it, and extracted checks the scheme compare operators.
     * Then the common filter entries, or the scheme pool type, decide the grid entity. Last, the
     * filters, buttons and columns are rebuilt according to the quality flag, the order is set and
     * the selection cleared.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            return;
        }
        setPooltypeFilterByState(args);
        Map<String, List<Map<String, List<Object>>>> map = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        extracted(schemelist);

        cacheClickFilter(args);
        if (customlist != null) {

            Map<String, List<Object>> curFilterField = args.getCurrentCommonFilter();
            List<Object> curFieldNames = curFilterField == null ? null : curFilterField.get("FieldName");
            boolean isRequiredClear = false;
            boolean isRequiredClearState = false;
            // A change to the sscid field hides or shows the voucher button and marks the
            // dependent task type and bill type values for clearing. It also sets the switch flag,
            // so the stale state entry is dropped.
            if (curFieldNames != null && "sscid.id".equals(curFieldNames.get(0))) {
                hideVoucherBtn();
                isRequiredClear = true;
                this.getPageCache().put("IS_TASKTYPE_SWITCH", "true");
            }
            else if (curFieldNames != null && "pooltype".equals(curFieldNames.get(0))) {
                isRequiredClearState = true;
            }
            // Walked from the end so that removing an entry doesn't shift entries still to be
            // visited.
            for (int i = customlist.size() - 1; i > -1; i--) {
                Map<String, List<Object>> map1 = customlist.get(i);
                List<Object> listValue = map1.get("Value");
                List<Object> listFieldName = map1.get("FieldName");
                // disposeForState runs before the checks below, so the grid entity and the cached
                // sscid and quality flag already reflect this entry.
                disposeForState(listFieldName, listValue, isRequiredClear);

                if (listFieldName instanceof ArrayList) {
                    String isSwitch = getPageCache().get("IS_TASKTYPE_SWITCH");
                    Object fieldName = listFieldName.get(0);
                    if ("state".equals(fieldName)) {
                        // a pool type or task type switch drops the stale state filter
                        boolean expression =
                            "true".equals(this.getPageCache().get("is_pootype_changed"))
                                || StringUtils.isNotEmpty(isSwitch) && Boolean.parseBoolean(isSwitch);
                        // The pool-type-changed flag or the switch flag removes the state entry
                        // entirely and consumes the switch flag. Failing both, a pool type change
                        // only empties the entry's values.
                        if (Boolean.TRUE.equals(expression)) {
                            customlist.remove(i);
                            this.getPageCache().remove("IS_TASKTYPE_SWITCH");
                        } else if (isRequiredClearState) {
                            listValue.clear();
                            getPageCache().remove("state");
                        }
                    } else if (isRequiredClear && ("tasktypeid.id".equals(fieldName) || ("billtype.id".equals(fieldName)))) {
                        listValue.clear();
                    }
                }
            }
        } else if (schemelist != null) {
            // An empty scheme list returns here, so none of the rebuilding, ordering or selection
            // clearing below happens.
            if (schemelist.size() == 0) {
                return;
            }
            getPageCache().put("isSchemeFilter", "true");
            // The cached pool type is the default. A pooltype entry in the scheme overrides it,
            // with the last such entry winning.
            String poolType = getPageCache().get("pooltype");
            for (Map<String, List<Object>> map2 : schemelist) {
                List<Object> listFieldName = map2.get("FieldName");
                String fieldName = (String)listFieldName.get(0);
                if ("pooltype".equals(fieldName)) {
                    List<Object> listValue = map2.get("Value");
                    poolType = (String)listValue.get(0);
                }
            }
            String entityName = this.getTaskEntityFromCache(poolType);
            swichGridBillFormID(entityName, poolType);
        }
        // An empty or "0" flag selects the audit layout; anything else selects the quality-check
        // layout. Each layout hides a different set of fast filters.
        String isQualityCheck = getPageCache().get("IS_TASKTYPE_QUALITYCHECK");
        if (StringUtils.isEmpty(isQualityCheck)
            || "0".equals(isQualityCheck)) {
            this.rebuildCommonFilter();
            List<String> needRemoveColumnNameList = Arrays.asList("personid.name",
                "orignalperson.name", "reformperson.name");
            this.hideButtonPoolTypeSwich();
            this.hideColumnFilter(fastFilter, needRemoveColumnNameList);
        } else {
            this.rebuildCommonFilterForCheck();
            this.hideButtonPoolTypeSwitchForCheck();
            List<String> needRemoveColumnNameList = Arrays.asList("creator.name",
                "personid.name", "expenseitem", "supplier");
            this.hideColumnFilter(fastFilter, needRemoveColumnNameList);
        }

        setListOrder();
        BillList list = (BillList)this.getControl("billlistap");
        list.clearSelection();
    }

    /**
     * Only the first state condition is examined, and only the first pooltype condition is
     * changed.
     */
    private void setPooltypeFilterByState(FilterContainerSearchClickArgs args) {
        List<QFilter> paramList = args.getSearchClickEvent().getFilterParameter().getQFilters();
        Optional<QFilter> optional = paramList.stream().filter(p -> p.getProperty().equals("state")).findFirst();
        if (!optional.isPresent()) {
            return;
        }
        QFilter stateQFil = optional.get();
        // tasks to be tracked only exist in the processing pool
        if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(stateQFil.getValue())) {
            for (QFilter qfil : paramList) {
                if (qfil.getProperty().equals("pooltype")) {
                    qfil.__setValue(TaskPoolTypeEnum.PROCESSING.getValue());
                    break;
                }
            }
        }
    }

    /**
     * The completed pool sorts by completetime descending; other pools leave the current order
     * alone.
     */
    private void setListOrder() {
        BillList list = (BillList)this.getControl("billlistap");
        String poolType = getPageCache().get("pooltype");
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            list.setOrderBy("completetime desc");
        }
    }

    /**
     * Applies one common filter entry, reading field names and values at the same index j. A pool
     * type switches the grid to the live or history entity, except while the cached state is
     * to-be-tracked. A to-be-tracked state forces the live entity in the processing pool. An sscid
     * is cached, and a task type updates the quality flag.
     */
    private void disposeForState(List<Object> listFieldName, List<Object> listValue, boolean isRequiredClear) {
        int size = listFieldName.size();
        for (int j = 0; j < size; j++) {
            Object fieldName = listFieldName.get(j);
            if ("pooltype".equals(fieldName)) {
                String state = getPageCache().get("state");
                if (!TaskStateEnum.TO_BE_TRACKED.getValue().equals(state) && listValue.size() > 0) {
                    String key = (String)listValue.get(j);
                    if (TaskPoolTypeEnum.PROCESSING.getValue().equals(key)) {
                        swichGridBillFormID("task_task", key);
                    } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(key)) {
                        swichGridBillFormID("task_taskhistory", key);
                    }
                }
            }
            else if ("state".equals(fieldName)) {
                if (listValue.size() > 0) {
                    String val = (String)listValue.get(j);
                    if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(val)) {
                        swichGridBillFormID("task_task", TaskPoolTypeEnum.PROCESSING.getValue());
                    }
                }
            } else if ("sscid.id".equals(fieldName)) {
                String key = (String)listValue.get(j);
                this.getPageCache().put("sscid.id", key);
            }
            else if ("tasktypeid.id".equals(fieldName)) {
                String key = (String)listValue.get(j);
                String oldVal = getPageCache().get("IS_TASKTYPE_QUALITYCHECK");
                // The switch flag becomes "true" only when a previous flag existed and differs.
                // Example: an old value of "0" and a quality-check type give "1" and a recorded
                // switch. With no old value the flag is set but no switch is recorded.
                String newVal = "1";
                if (TaskTypeUtil.isQualityCheckTaskType(key)) {
                    getPageCache().put("IS_TASKTYPE_QUALITYCHECK", newVal);
                } else {
                    newVal = "0";
                    getPageCache().put("IS_TASKTYPE_QUALITYCHECK", newVal);
                }
                if (StringUtils.isNotEmpty(oldVal) && !newVal.equals(oldVal)) {
                    this.getPageCache().put("IS_TASKTYPE_SWITCH", "true");
                } else {
                    this.getPageCache().put("IS_TASKTYPE_SWITCH", "false");
                }
            }
        }
    }

	/**
	 * Caches the searched sscid, pool type and state for later handlers. Nested conditions are
	 * flattened first, and any condition whose value reads "EMPTY" is skipped. A list-valued state
	 * caches its first element. When no state condition exists at all, the cached state is
	 * removed; an "EMPTY" state still counts as present.
	 */
	private void cacheClickFilter(FilterContainerSearchClickArgs args) {
		List<QFilter> paramList = args.getSearchClickEvent().getFilterParameter().getQFilters();
		paramList = splitQFilters(paramList);
		for (QFilter qfilter : paramList) {
			if (qfilter.getValue() != null) {
				String bovalue = qfilter.getValue().toString();
				if (kd.bos.dataentity.utils.StringUtils.equals(bovalue, "EMPTY")) {
					continue;
				}
			}
			if (qfilter.getProperty().equals("sscid.id")) {
				cacheFilterWhenClick("sscid.id", qfilter.getValue() == null ? "" : qfilter.getValue().toString());
			}
			if (qfilter.getProperty().equals("pooltype")) {
				String newPoolType = qfilter.getValue() == null ? "" : (String) qfilter.getValue();
				// The change flag must be computed before cacheFilterWhenClick overwrites the
				// cached pool type it compares against.
				cacheIsPoolTypeChanged(newPoolType);
				cacheFilterWhenClick("pooltype", newPoolType);
			}
			if (qfilter.getProperty().equals("state")) {
				String state = "";
				Object qfilterVal = qfilter.getValue();
				if (qfilterVal != null) {
					if (qfilterVal instanceof String) {
						state = (String) qfilterVal;
					} else if (qfilterVal instanceof List) {
						state = (String) ((List) qfilterVal).get(0);
					}
				}
				cacheFilterWhenClick("state", state);
			}
		}
		boolean flag = false;
		for (QFilter qfilter : paramList) {
			if (qfilter.getProperty().equals("state")) {
				flag = true;
			}
		}
		if (!flag) {
			this.getPageCache().remove("state");
		}
	}

	/**
	 * Compares the new pool type with the cached one and stores "true" or "false" under
	 * is_pootype_changed.
	 */
	private void cacheIsPoolTypeChanged(String newPoolType) {
		String oldPoolType = this.getPageCache().get("pooltype");
		if (oldPoolType.equals(newPoolType)) {
			this.getPageCache().put("is_pootype_changed", "false");
		} else {
			this.getPageCache().put("is_pootype_changed", "true");
		}
	}

	private void cacheFilterWhenClick(String itemName, String param) {
		this.getPageCache().put(itemName, param);
		// Caching any value also sets is_after_filterclick, the text held by ISAFTERFIlTERCLICK.
		this.getPageCache().put("is_after_filterclick", Boolean.TRUE.toString());
	}

	/**
	 * The first call only marks setListUserConfig. Later calls store the grid's page size under
	 * the "my-task" user config and clear the page row cache, so setMetaData can restore the size.
	 * Then the grid is switched to the cached pool's entity, and the rebuilt columns are handed to
	 * the framework.
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		String formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}
		super.beforeCreateListColumns(args);
		if (this.getPageCache().get("setListUserConfig") != null) {
			BillList billList = this.getControl("billlistap");
			ListUserConfig instance = new ListUserConfig();
			instance.setPageRows(billList.getPageRow());
			instance.store("my-task");
			PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
		} else {
			this.getPageCache().put("setListUserConfig", "1");
		}
		String poolType = this.getPageCache().get("pooltype");
		String entityName = getTaskEntityFromCache(poolType);
		swichGridBillFormID(entityName, poolType);
		formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}
		args.setListColumns(this.listColumns);
	}

	/**
	 * Removes six states from the state field's choices, so the filter can't offer them.
	 */
	@Override
	public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
		super.listColumnCompareTypesSet(args);
		String formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}
		String fieldKey = args.getListFieldKey();
		if ("state".equals(fieldKey)) {
			List<ValueMapItem> comboItems = args.getComboItems();
			List<String> notNeedShowStates = Arrays.asList(TaskStateEnum.TO_UPLOAD_IMAGE.getValue(),
					TaskStateEnum.TO_BE_DIS.getValue(), TaskStateEnum.TO_BE_MANUAL_DIS.getValue(),
					TaskStateEnum.DIS_EXCEPTION.getValue(), TaskStateEnum.RECYCLE.getValue(),
					TaskStateEnum.FLOWBACK.getValue());
			comboItems.removeIf(p -> notNeedShowStates.contains(p.getValue()));
		}
	}

	/**
	 * Sets column visibility after each grid switch, on the fresh listColumns from setMetaData. A
	 * first pass hides the schemename text column, links subject, and shows or hides the voucher
	 * columns according to the sscid's business type. Then the audit layout hides chosen fields
	 * and merged person columns, varying by pool, while the quality layout shows only its listed
	 * fields.
	 */
	private void rebuildColumn(String pooltype) {

		hideVoucherBtn();
		String isQualityCheck = this.getPageCache().get("IS_TASKTYPE_QUALITYCHECK");

		for (int i = 0; i < this.listColumns.size(); i++) {
			IListColumn iListColumn = this.listColumns.get(i);
			if (iListColumn instanceof MergeListColumn) {
				continue;
			}
			if (iListColumn instanceof DynamicTextListColumn) {
				DynamicTextListColumn textListColumn = (DynamicTextListColumn) iListColumn;
				if (textListColumn.getKey().equals("schemename")) {
					textListColumn.setVisible(ListColumnDisplay.hide.getValue());
				}
				continue;
			}
			IListColumn listcolumn = iListColumn;
			String key = listcolumn.getListFieldKey();
			if ("subject".equals(key)) {
				listcolumn.setHyperlink(true);
			}
			List<String> voucherFields = Arrays.asList("voucherno", "voucherstat", "isgenvoucher");
			if (voucherFields.contains(key)) {
				String sscid = this.getPageCache().get("sscid.id");
				if (StringUtils.isNotEmpty(sscid) && VoucherUtil.businessType(Long.parseLong(sscid))) {
					listcolumn.setVisible(ListColumnDisplay.hide.getValue());
				} else {
					listcolumn.setVisible(ListColumnDisplay.show.getValue());
				}
			}
		}

		List<String> needShowFields = Arrays.asList("fseq", "qualitysamplelibrary.checkscheme.name",
				"qualitysamplelibrary.number", "subject", "billtype.name",
				"taskcreatetime", "receivetime", "state",
				"qualitychecktime", "expirestate", "completetime", "qualityresult",
				"autoprocessforcheck");

		List<String> needHideFields = Arrays.asList("qualitysamplelibrary.checkscheme.name",
				"qualitysamplelibrary.number", "billtype.name",
				"taskcreatetime", "predictdistime", "pooltype",
				"qualitychecktime", "qualityresult", "autoprocessforcheck",
				"tasklevelid.priority");

		if (StringUtils.isEmpty(isQualityCheck) || "0".equals(isQualityCheck)) {
			for (int i = 0; i < this.listColumns.size(); i++) {

				IListColumn listcolumn = this.listColumns.get(i);
				if (listcolumn instanceof MergeListColumn) {
					List<Control> listColumnsMerges = ((MergeListColumn) listcolumn).getItems();
					for (Control listMergeColumn : listColumnsMerges) {
						IListColumn listColumnMerge = (IListColumn) listMergeColumn;
						String key = listColumnMerge.getListFieldKey();
						// A merged column containing any of these person fields is hidden as a
						// whole.
						if ("personid.name".equals(key) || "orignalperson.name".equalsIgnoreCase(key)) {
							listcolumn.setVisible(ListColumnDisplay.hide.getValue());
						} else if ("reformperson.name".equalsIgnoreCase(key)) {
							listcolumn.setVisible(ListColumnDisplay.hide.getValue());
						}
					}
				} else {
					String key = listcolumn.getListFieldKey();
					if (needHideFields.contains(key)) {
						listcolumn.setVisible(ListColumnDisplay.hide.getValue());
					}
					// 根据不同池子展示不同的列
					if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
						if ("unpassreasondesc".equals(key) || "resttime".equals(key)
								|| "taskcreatetime".equals(key)) {
							if ("unpassreasondesc".equals(key)
									&& TaskStateEnum.AUDIT_NOTPASSED.getValue()
											.equals(this.getPageCache().get("state"))) {
								listcolumn.setVisible(ListColumnDisplay.show.getValue());
							} else {
								listcolumn.setVisible(ListColumnDisplay.hide.getValue());
							}
						}
					} else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)) {
						if ("completetime".equals(key) || "taskcreatetime".equals(key)) {
							listcolumn.setVisible(ListColumnDisplay.hide.getValue());
						}
					}
				}
			}
			this.getView().setVisible(true, new String[] { "firstreceivetime" });
		} else {
			// In the quality layout every plain column not in needShowFields is hidden, and merged
			// columns are hidden when they hold personid.name.
			for (IListColumn listColumn : this.listColumns) {
				if (listColumn instanceof MergeListColumn) {
					List<Control> listColumnsMerges = ((MergeListColumn) listColumn).getItems();
					for (Control listMergeColumn : listColumnsMerges) {
						IListColumn listColumnMerge = (IListColumn) listMergeColumn;
						String key = listColumnMerge.getListFieldKey();
						if ("personid.name".equals(key)) {
							listColumn.setVisible(ListColumnDisplay.hide.getValue());
						}
					}
					continue;
				}
				String key = listColumn.getListFieldKey();
				if (needShowFields.contains(key)) {
					listColumn.setVisible(ListColumnDisplay.show.getValue());
					continue;
				}
				listColumn.setVisible(ListColumnDisplay.hide.getValue());
			}
			this.getView().setVisible(false, new String[] { "firstreceivetime", "firstcostwaittime" });
		}
	}

	/**
	 * Routes dialog results by action id. action_billhandling1 refreshes even without returned
	 * data, while every other action needs non-null data. Each result is cast to the type its
	 * dialog returns, and action ids not listed are ignored.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}
		String actionId = e.getActionId();
		if ("action_billhandling1".equalsIgnoreCase(actionId)) {
			this.refreshBillListAp(true);
			return;
		}
		Object returnData = e.getReturnData();
		if (returnData == null) {
			return;
		}
		if ("action_doquatask_msg".equalsIgnoreCase(actionId)) {
			this.doQuaTaskMsgAction((String) returnData);
		} else if ("action_asktask".equalsIgnoreCase(actionId)) {
			this.askTaskAction((Map<String, StringBuffer>) returnData);
		} else if ("action_modifypriority".equalsIgnoreCase(actionId)) {
			this.modifyPriorityAction((ListSelectedRowCollection) returnData);
		} else if ("action_rescanreason".equals(actionId)) { // 打回重扫
			this.reScanAction((Map<String, Object>) returnData);
		} else if ("action_repending".equals(actionId)) {
			this.pauseAction((Map<String, Object>) returnData);
		} else if ("action_pass".equals(actionId)) {
			this.passAction((Map<String, Object>) returnData);
		} else if ("bd_nopass".equals(actionId)) {
			this.noPassAction((Map<String, Object>) returnData);
		} else if ("action_reWithdrawal".equalsIgnoreCase(actionId)) {
			this.withDrawalDialogAction((Map<String, Object>) returnData);
		} else if ("action_decisionitemdialog".equalsIgnoreCase(actionId)) {
			this.decisionItemDialogAction((Map<String, Object>) returnData);
		} else if ("action_batchAudit".equalsIgnoreCase(actionId)) {
			// 批量处理
			this.batchProcessedAction((Map<String, Object>) returnData);
		} else if ("action_qc_repending".equals(actionId)) {
			// 业务单质检挂起
			QualityApprovalPendingHelper.qualityPauseAction(this.getView(), (Map<String, Object>) returnData);
			this.refreshBillListAp(true);
		} else if ("showCirculationPage".equalsIgnoreCase(e.getActionId())) {
			this.getView().showSuccessNotification(String.format(
					ResManager.loadKDString("已成功传阅至%s名联系人。", "TaskCirculationPlugin_6", "ssc-task-formplugin",
							new Object[0]),
					e.getReturnData()));
		}
	}

	/**
	 * Requests an image rescan for the first selected task during a repulse_both rejection. With
	 * no image record or image number it only logs and returns, and image states other than "2"
	 * and "4" are only logged. Otherwise it requests the rescan with the reason text, writes a
	 * state-change row, sets the image account to "3", and moves the task to rescan with opinion
	 * and inner message. Exceptions reach noPassAction, which reports and stops.
	 */
	private void checkRescan(String opinion, String innermsg, String rejectReason) throws Exception {
		ListSelectedRowCollection selectedRows = this.<BillList>getControl("billlistap").getSelectedRows();
		long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
		DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
		String billid = (String) col.get(0).get("billid");
		String imageEntityName = "billimagemaintain";
		String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
		QFilter qFilter = new QFilter("billid", "=", billid);
		DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields,
				new QFilter[] { qFilter });
		String imageNumber = "";
		if (image != null)
			imageNumber = image.get("imagenumber").toString();
		if (StringUtils.isEmpty(imageNumber)) {
			log.info("单据无影像，请先上传影像" + billid);
			return;
		}

		DynamicObject imageInfo = SscImageServiceUtil.getImageMapByImageNumber(imageNumber);
		if (imageInfo != null
				&& (imageInfo.getString("imagestate").equals("2") || imageInfo.getString("imagestate").equals("4"))) {
			try {
				// 先去影像系统申请重扫
				SscImageServiceHelper.rescan(imageNumber, billid, rejectReason);
				// insertStateChange and updateTaskMsg read the taskid cached by
				// checkTaskState("5"), which noPassAction calls before this method.
				this.insertStateChange(opinion, innermsg, "5");
				SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");
				this.updateTaskMsg(innermsg, opinion, "5");
			} catch (Exception e) {
				throw e;
			}
		} else {
			log.info("影像映射表的影像状态为退扫或重传，无法退回重扫" + billid);
		}
	}

	/**
	 * 隐藏列过滤字段
	 */
	private void hideColumnFilter(List<FilterColumn> listFilter, List<String> needRemoveColumnNameList) {

		// Edits the given list in place. A null or empty name list leaves it untouched.
		if (needRemoveColumnNameList == null || needRemoveColumnNameList.size() == 0) {
			return;
		}

		listFilter.removeIf(f -> needRemoveColumnNameList.contains(f.getFieldName()));
	}

	/**
	 * On every init, captures the container's three filter lists, hides genvoucher and makes
	 * common filters non-removable. Filters are rebuilt only on the first init after data
	 * creation. There, taskproperty "1" selects the quality layout, sets the flag to "1", switches
	 * the grid and returns early, so billno stays among the fast filters in that case. Otherwise
	 * billno is always hidden.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		String formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}
		this.listFilter = args.getFilterContainerInitEvent().getCommonFilterColumns();
		this.fastFilter = args.getFilterContainerInitEvent().getFastFilterColumns();
		this.schemeFilter = args.getFilterContainerInitEvent().getSchemeFilterColumns();
		String isQualityCheck = this.getPageCache().get("IS_TASKTYPE_QUALITYCHECK");
		this.getView().setVisible(Boolean.FALSE, new String[] { "genvoucher" });
		CommonFilterUtil.setCanRemove(this.listFilter, false);
		if (this.isFirstInitialForCommonFilter) {
			this.isFirstInitialForCommonFilter = false;
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Object taskproperty = formShowParameter.getCustomParam("taskproperty");
			if ("1".equals(taskproperty)) {
				this.rebuildCommonFilterForCheck();
				this.hideButtonPoolTypeSwitchForCheck();
				List<String> needRemoveColumnNameList = Arrays.asList("creator.name", "personid.name");
				this.hideColumnFilter(fastFilter, needRemoveColumnNameList);
				String poolType = this.getPageCache().get("pooltype");
				String entityName = getTaskEntityFromCache(poolType);
				this.getPageCache().put("IS_TASKTYPE_QUALITYCHECK", "1");
				swichGridBillFormID(entityName, poolType);
				return;
			}
			this.rebuildCommonFilter();
			if (StringUtils.isEmpty(isQualityCheck) || "0".equals(isQualityCheck)) {
				List<String> needRemoveColumnNameList = Arrays.asList("personid.name", "orignalperson.name",
						"reformperson.name");
				this.hideColumnFilter(fastFilter, needRemoveColumnNameList);
			} else {
				List<String> needRemoveColumnNameList = Arrays.asList("creator.name", "personid.name");
				this.hideColumnFilter(fastFilter, needRemoveColumnNameList);
			}
		}
		this.hideColumnFilter(this.fastFilter, Collections.singletonList("billno"));
	}

	/**
	 * Removes unneeded common filter columns, then lets the quality-check service of each column
	 * in the check field set fill it through invokeQuality. A column whose DTO reports not right
	 * shows a no-permission message and closes the view, but the loop still goes on through the
	 * rest.
	 */
	private void rebuildCommonFilterForCheck() {
		List<String> needRemoveColumnNameList = Arrays.asList("taskcreatetime", "receivetime",
				"completetime", "expirestate", "qualitysamplelibrary.checkscheme.name",
				"qualitysamplelibrary.number", "qualitystate", "usergroup.name");
		this.hideColumnFilter(this.listFilter, needRemoveColumnNameList); // 过滤不需要的字段
		for (FilterColumn filterColumn : this.listFilter) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			if (!TaskCommonFilterFactory.getCheckFieldSet().contains(commonFilterColumn.getFieldName())) {
				continue;
			}
			TaskCommonFilterService commonFilterService = TaskCommonFilterFactory
					.getFilterService(commonFilterColumn.getFieldName());
			CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, this.getPageCache(), this.getView());
			commonFilterService.invokeQuality(commonFilterDTO);
			if (!commonFilterDTO.isRight()) {
				this.getView().showMessage(ResManager.loadKDString("无当前菜单权限。", "MytaskListPlugin_61",
						"ssc-task-formplugin", new Object[0]));
				this.getView().close();
			}
		}
	}

	/**
	 * Audit counterpart of rebuildCommonFilterForCheck. The same columns are removed, but the
	 * common field set and invokeAudit are used, and the filter container is also passed to the
	 * DTO.
	 */
	private void rebuildCommonFilter() {
		List<String> needRemoveColumnNameList = Arrays.asList("taskcreatetime", "receivetime",
				"completetime", "expirestate", "qualitysamplelibrary.checkscheme.name",
				"qualitysamplelibrary.number", "qualitystate", "usergroup.name");
		this.hideColumnFilter(this.listFilter, needRemoveColumnNameList); // 过滤不需要的字段
		for (FilterColumn filterColumn : this.listFilter) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			if (!TaskCommonFilterFactory.getCommonFieldSet().contains(commonFilterColumn.getFieldName())) {
				continue;
			}
			TaskCommonFilterService service = TaskCommonFilterFactory
					.getFilterService(commonFilterColumn.getFieldName());
			CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, this.getPageCache(),
					this.getView(), this.<FilterContainer>getControl("filtercontainerap"));
			service.invokeAudit(commonFilterDTO);
			if (!commonFilterDTO.isRight()) {
				this.getView().showMessage(ResManager.loadKDString("无当前菜单权限。", "MytaskListPlugin_61",
						"ssc-task-formplugin", new Object[0]));
				this.getView().close();
			}
		}
	}

    /**
     * The hide list is applied before the show list, so mytask_viewflowchart, which is in both,
     * ends up visible. In the completed pool, light analysis and pause are hidden again; in the
     * to-be-tracked state, pause is hidden.
     */
    private void hideButtonPoolTypeSwitchForCheck() {
        List<String> btns = Arrays.asList("mytask_viewphotocheck", "mytask_viewflowchart",
                "mytask_qingviewlist", "refresh", "close", "mytask_pause");
        List<String> hideBtns = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_viewphoto",
                "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart", "mytask_more");

        getView().setVisible(Boolean.FALSE, hideBtns.toArray(new String[8]));
        getView().setVisible(Boolean.TRUE, btns.toArray(new String[5]));

        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(getPageCache().get("pooltype"))) {
            getView().setVisible(Boolean.FALSE, "mytask_qingviewlist", "mytask_pause");
        }
        if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(getPageCache().get("state"))) {
            getView().setVisible(Boolean.FALSE, "mytask_pause");
        }
        // 隐藏凭证按钮
        hideVoucherBtn();
    }

    /**
     * Chooses toolbar items by pool type, and refresh and close are always shown. In the completed
     * pool the processing items are hidden first, then viewphotocheck, viewflowchart and more are
     * shown, so the two items in both lists end up visible. Other pools show the processing items
     * and hide viewphotocheck.
     */
    private void hideButtonPoolTypeSwich() {
        List<String> btnsComplete = Arrays.asList("mytask_viewphotocheck", "mytask_viewflowchart", "mytask_more");
        List<String> btns = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_viewphoto",
                "mytask_pause", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart",
                "mytask_qingviewlist", "mytask_more");

        getView().setVisible(Boolean.TRUE, new String[]{"refresh", "close"});
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(getPageCache().get("pooltype"))) {
            getView().setVisible(Boolean.FALSE, btns.toArray(new String[8]));
            getView().setVisible(Boolean.TRUE, btnsComplete.toArray(new String[3]));
        } else {
            getView().setVisible(Boolean.FALSE, "mytask_viewphotocheck");
            getView().setVisible(Boolean.TRUE, btns.toArray(new String[8]));
        }
    }

    /**
     * 切换billlistap的数据展现样式
     */
    private void swichGridBillFormID(String localBillFormId, String pooltype) {
        // 单据页面FormId切换

        BillList billList = this.getControl("billlistap");

        // Order matters here. The form id is set and the entity id cleared, then setMetaData
        // reloads the items and replaces listColumns. Only then does SwitchBillListEntryEntity
        // receive the new columns and filter lists. rebuildColumn comes last so it works on the
        // final columns.
        billList.setBillFormId(localBillFormId);
        // 清空视图对应的EntityId
        billList.setEntityId("");
        // 加载该单据的列表元数据

        setMetaData(localBillFormId);

        //指定显示的分录字段

        Map<String, List<String>> entryFields = new HashMap<>(1);
        // Only these four fields of billinfoentry are shown as entry columns.
        entryFields.put("billinfoentry", Arrays.asList("costdept", "expenseitem", "expenseamount", "supplier"));
        //对listfilter进行补充
        SwitchBillListEntryEntity switchEntryEntity = new SwitchBillListEntryEntity();
        //将单据id，分录字段，过滤字段信息封装到实体
        switchEntryEntity.setEntityName(localBillFormId);
        switchEntryEntity.setEntryFileds(entryFields);
        switchEntryEntity.setFilterColumns(fastFilter, listFilter, schemeFilter);
        switchEntryEntity.setListColumns(listColumns);
        //对单据列表视图进行扩展
        switchEntryEntity.switchAction(billList);

        rebuildColumn(pooltype);
    }

    /**
     * Copies the page size, entity id and items from the list metadata of billFormId, then prefers
     * the page size stored in the "my-task" user config. With no metadata the items stay as they
     * are. listColumns is always replaced by the columns from fresh BeforeCreateListColumnsArgs of
     * the grid.
     */
    private void setMetaData(String billFormId) {
        BillList billList = this.getControl("billlistap");

        //获取要显示的视图对应的list列表信息
        Map<String, Object> meta = FormMetadataCache.getListMeta(billFormId);
        if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
            //通过反序列化得到该列表的视图描述信息
            String strBillList = (String) meta.get(BillList.class.getSimpleName());
            BillList list = (BillList) ControlTypes.fromJsonString(strBillList);
            // 设置分页格式
            billList.setPageRow(list.getPageRow());
            billList.setEntityId(list.getEntityId());
            billList.getItems().clear();
            billList.getItems().addAll(list.getItems());
            ListUserConfig userConfig = ListUserConfig.retrieve("my-task");
            if (userConfig != null) {
                billList.setPageRow(userConfig.getPageRows());
            }
        }
        BeforeCreateListColumnsArgs beforeCreateListColumnsArgs =
                ViewCommonUtil.createBeforeCreateListColumnArgs(billList);
        billList.setBeforeCreateListColumnsArgs(beforeCreateListColumnsArgs);
        //处理列表字段并加入到列集合
        listColumns = beforeCreateListColumnsArgs.getListColumns();
    }

    /**
     * 构建单据类型id与绑定单据编码的映射
     */
    private Map<Long, String> buildTypeMap() {
        // Loads every task_taskbill row on each call, with no filter, and maps each id to the
        // bound bill's number. Rows without a number are left out of the map.
        DynamicObject[] billTypeDyObjs =
                BusinessDataServiceHelper.load("task_taskbill", "bindbill.number", null);
        Map<Long, String> billTypeMap = new HashMap<>(16);
        for (DynamicObject billType : billTypeDyObjs) {
            long billTypeID = billType.getLong("id");
            String billTypeNum = billType.getString("bindbill.number");
            if (StringUtils.isEmpty(billTypeNum))
                continue;
            billTypeMap.put(billTypeID, billTypeNum);
        }
        return billTypeMap;
    }


    /**
     * 审批实现方法
     *
     * @param key   审批操作标识
     * @param pkIds 任务id集合
     */
    public void getTaskAndAppreval(String key, List<Long> pkIds, String opinion, String innermsg,
                                   List<Object> withdrawalids, IFormView formView, boolean isBatchProcessing) {
        // For each task, reads its rows from the task list and gets the business bill:
        // deserialized from bizdata_tag when that holds text, else loaded by numeric billid. It
        // then calls doApproveOperation once per operation row configured for the bill type. The
        // list refreshes after each task unless batch processing, and dealSuccess is cleared at
        // the end. An empty id list only shows a tip.
        if (pkIds == null || pkIds.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
        } else {

            // 多个任务批量进行处理
            for (int m = 0; m < pkIds.size(); m++) {
                Long id = pkIds.get(m);
                DynamicObjectCollection col = TaskQueryServiceHelper.getDataTasklist(id, false);
                String billid;
                // 记录任务类型
                String tasktypeid;
                // 任务的调配人Id
                String personid;
                // 任务状态
                String state;
                String bizdataString;
                Object bizdata_tag;
                for (int i = 0; i < col.size(); i++) {
                    billid = ((DynamicObject) col.get(i)).get("billid").toString();
                    long billtypeid = (long) ((DynamicObject) col.get(i)).get("billtype");
                    tasktypeid = ((DynamicObject) col.get(i)).getString("tasktypeid");
                    personid = ((DynamicObject) col.get(i)).getString("personid");
                    state = ((DynamicObject) col.get(i)).getString("state");

                    bizdata_tag = ((DynamicObject) col.get(i)).get("bizdata_tag");
                    String bizdata = null;
                    if (bizdata_tag != null) {
                        bizdataString = bizdata_tag.toString();
                        if (!StringUtils.isEmpty(bizdataString)) {
                            bizdata = bizdataString;
                        }
                    }
                    Map<String, String> map = new HashMap<>();
                    //获取业务模型Key和审批操作动作编码
                    DynamicObjectCollection collection = TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
                    String isEmed = ((DynamicObject) col.get(i)).getString("billtype.isembed");

                    // A bill type with no configured operation rows gets a tip, and that task row
                    // gets no approval.
                    if (collection.size() > 0) {
                        DynamicObject dataEntity;
                        for (int j = 0; j < collection.size(); j++) {
                            //业务模型编码
                            String billType = (String) ((DynamicObject) collection.get(j)).get("bindbill.number");
                            //关联ERP
                            String erpNumber = ((DynamicObject) collection.get(j)).getString("externalerp.number");
                            dataEntity = null;
                            // When serialized text is present, the bill is rebuilt from it using
                            // the bound entity's type instead of being read by id.
                            if (bizdata != null) {
                                // 反序列化
                                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                                        (DynamicObjectType) ORM.create().getDataEntityType(billType));
                                DcJsonSerializer jser = new DcJsonSerializer(binder);
                                dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
                            } else {
                                ORM orm = ORM.create();

                                dataEntity = orm.getById(billType, Long.parseLong(billid));
                            }
                            map.put("billtypeid", billtypeid + "");
                            map.put("billTypeKey", billType);
                            map.put("billid", billid + "");
                            map.put("taskID", id + "");
                            map.put("innermsg", innermsg);
                            map.put("opinion", opinion);
                            map.put("isEmbed", isEmed);
                            // 业务模型的外部单据编码
                            map.put("erpNumber", erpNumber);
                            map.put("tasktypeid", tasktypeid);
                            map.put("personid", personid);
                            map.put("state", state);

                            // 添加来源界面标识
                            map.put("origin", "tasklist");
                            if (!CollectionUtils.isEmpty(withdrawalids)) {
                                map.put("withdrawalids", SerializationUtils.toJsonString(withdrawalids));

                            }
                            // 根据操作动作传递决策项
                            String action = formView.getPageCache().get("action");
                            if ("bd_nopass".equals(action)) {
                                map.put("decisionitem", "1");
                            } else if ("repulse".equals(action)) {
                                map.put("decisionitem", "2");
                            } else if ("repulse_both".equals(action)) {
                                map.put("decisionitem", "4");
                            }
                            TaskApprevalUtil.doApproveOperation(key, dataEntity, map, formView, null, null, false);
                        }
                    } else {
                        formView.showTipNotification(
                                ResManager.loadKDString("业务单据不存在或配置的操作不存在。", "MytaskListPlugin_29", "ssc-task-formplugin"));
                    }
                }
                // 批量处理时不刷新列表
                if (!isBatchProcessing) {
                    refreshBillListAp(true);
                }
            }
            // 审批完毕后清除缓存的处理结果
            formView.getPageCache().remove("dealSuccess");
        }
    }

    /**
     * 按决策项审批的实现方法
     *
     * @param key     审批操作标识
     * @param taskIds 任务id集合
     */
    public void getTaskAndApprevalExt(String key, String opinion, String innermsg, List<Long> taskIds, List<Object> decisionItemIds,
                                      List<Object> withdrawalids, IFormView formView, boolean isBatchProcessing) {
        // Same flow as getTaskAndAppreval, with these differences. It needs decision items, reads
        // rows from the my-task list, and adds the first decision item id plus the cached
        // nodeItemId as itemId. It also leaves dealSuccess in the cache.
        if (taskIds == null || taskIds.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));

        } else if (decisionItemIds == null || decisionItemIds.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("决策项不允许为空，请配置决策项。", "MytaskListPlugin_40", "ssc-task-formplugin"));
        } else {
            // 多个任务批量进行处理
            for (int m = 0; m < taskIds.size(); m++) {
                Long id = taskIds.get(m);
                DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
                String billid;
                // 记录任务类型
                String tasktypeid;
                // 任务的调配人Id
                String personid;
                // 任务状态
                String state;
                String bizdataString;
                Object bizdata_tag;

                for (int i = 0; i < col.size(); i++) {
                    billid = ((DynamicObject) col.get(i)).get("billid").toString();
                    long billtypeid = (long) ((DynamicObject) col.get(i)).get("billtype");
                    tasktypeid = ((DynamicObject) col.get(i)).getString("tasktypeid");
                    personid = ((DynamicObject) col.get(i)).getString("personid");
                    state = ((DynamicObject) col.get(i)).getString("state");

                    bizdata_tag = ((DynamicObject) col.get(i)).get("bizdata_tag");
                    String bizdata = null;
                    if (bizdata_tag != null) {
                        bizdataString = bizdata_tag.toString();
                        if (!StringUtils.isEmpty(bizdataString)) {
                            bizdata = bizdataString;
                        }
                    }
                    Map<String, String> map = new HashMap<>(16);
                    //获取业务模型Key和审批操作动作编码
                    DynamicObjectCollection collection = TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
                    String isEmed = ((DynamicObject) col.get(i)).getString("billtype.isembed");

                    if (collection.size() > 0) {
                        DynamicObject dataEntity;
                        for (int j = 0; j < collection.size(); j++) {
                            //业务模型编码
                            String billType = (String) ((DynamicObject) collection.get(j)).get("bindbill.number");
                            //关联ERP
                            String erpNumber = ((DynamicObject) collection.get(j)).getString("externalerp.number");
                            dataEntity = null;
                            if (bizdata != null) {
                                // 反序列化
                                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                                        (DynamicObjectType) ORM.create().getDataEntityType(billType));
                                DcJsonSerializer jser = new DcJsonSerializer(binder);
                                dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
                            } else {
                                ORM orm = ORM.create();
                                dataEntity = orm.getById(billType, Long.parseLong(billid));
                            }
                            map.put("billtypeid", billtypeid + "");
                            map.put("billTypeKey", billType);
                            map.put("billid", billid + "");
                            map.put("taskID", id + "");
                            map.put("innermsg", innermsg);
                            map.put("opinion", opinion);
                            map.put("isEmbed", isEmed);
                            // Only the first decision item id is sent, even when several came
                            // back.
                            map.put("decisionitemid", String.valueOf(decisionItemIds.get(0)));
                            map.put("itemId", (String) formView.getPageCache().get("nodeItemId"));
                            // 业务模型的外部单据编码
                            map.put("erpNumber", erpNumber);
                            map.put("tasktypeid", tasktypeid);
                            map.put("personid", personid);
                            map.put("state", state);

                            // 添加来源界面标识
                            map.put("origin", "tasklist");
                            if (!CollectionUtils.isEmpty(withdrawalids)) {
                                map.put("withdrawalids", SerializationUtils.toJsonString(withdrawalids));
                            }
                            // 根据操作动作传递决策项
                            String action = formView.getPageCache().get("action");
                            if ("bd_nopass".equals(action)) {
                                map.put("decisionitem", "1");
                            } else if ("repulse".equals(action)) {
                                map.put("decisionitem", "2");
                            } else if ("repulse_both".equals(action)) {
                                map.put("decisionitem", "4");
                            }
                            TaskApprevalUtil.doApproveOperation(key, dataEntity, map, formView, null, null, false);
                        }
                    } else {
                        formView.showTipNotification(
                                ResManager.loadKDString("业务单据不存在或配置的操作不存在。", "MytaskListPlugin_29", "ssc-task-formplugin"));
                    }
                }
                // 批量处理时不刷新列表
                if (!isBatchProcessing) {
                    refreshBillListAp(true);
                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // super runs first. On forms outside needSkipPages every hyperlink is then cancelled, and
        // only subject opens the approval page.
        super.billListHyperLinkClick(args);

        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            // 跳过的页面保持默认的超链接处理
        } else {
            // 取消超链接事件
            args.setCancel(true);
            String fielldName = args.getHyperLinkClickEvent().getFieldName();
            if ("subject".equals(fielldName)) {
                showFormApprovalTask();
            }
        }
    }

    /**
     * 打开任务审批页面
     */
    private void showFormApprovalTask() {
        // Opens the approval or quality-check page for the current row. The pool picks the live or
        // history entity, and only live tasks get the action_billhandling1 callback, which
        // refreshes the list on close. A task that's gone gives a tip. A live task held by another
        // user gives a reassignment tip, except in the to-be-tracked view.
        BillList billListAp = this.getControl("billlistap");
        ListSelectedRow selectedRowInfo = billListAp.getCurrentSelectedRowInfo();
        String poolType = getPageCache().get("pooltype");
        if (null == selectedRowInfo) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));

        } else {
            long taskId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));

            boolean isHisTask = true;
            String entityName = "task_taskhistory";
            CloseCallBack closeCallBack = null;
            if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                isHisTask = false;
                entityName = "task_task";
                closeCallBack = new CloseCallBack(this, "action_billhandling1");
            }
            QFilter idFilter = new QFilter("id", "=", taskId);
            DynamicObject simpleTaskObj = QueryServiceHelper.queryOne(entityName,
                    "id, personid.id, qualitysamplelibrary.id", new QFilter[]{idFilter});
            if (null == simpleTaskObj) {
                getView().showTipNotification(
                        ResManager.loadKDString("该任务已被删除，请刷新任务列表", "MytaskListPlugin_52", "ssc-task-formplugin"));
                return;
            }

            if (!isHisTask && !TaskStateEnum.TO_BE_TRACKED.getValue().equals(getPageCache().get("state"))
                    && RequestContext.get().getCurrUserId() != simpleTaskObj.getLong("personid.id")) {
                getView().showTipNotification(
                        ResManager.loadKDString("此任务已经重分配，请刷新页面", "MytaskListPlugin_0", "ssc-task-formplugin"));
                return;
            }
            // Quality-check tasks always get the action_doquatask_msg callback, history ones
            // included, and the to-be-tracked flag is passed along.
            if (simpleTaskObj.getLong("qualitysamplelibrary.id") > 0) {
                closeCallBack = new CloseCallBack(this, "action_doquatask_msg");
                final boolean isTracked = TaskStateEnum.TO_BE_TRACKED.getValue().equals(getPageCache().get("state"));
                TaskApprevalHelper.showFormToQualityCheck(getView(),
                        taskId, isHisTask, closeCallBack, TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue(), isTracked);
            } else {
                TaskApprevalHelper.showFormToApprove(getView(), taskId, isHisTask,
                        closeCallBack, TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue());
            }
        }
    }

    /**
     * @param msg 内部消息
     * @description 作用：根据操作更新任务的状态、审批意见和内部消息
     */
    private void updateTaskMsg(String msg, String opinion, String operation) {
        // Updates the task cached by checkTaskState. Operation "5" sets the rescan state and the
        // opinion, "20" sets the opinion and returns to to-be-audit, and any other value only
        // returns to to-be-audit. Opinions over 2000 characters are cut, so 2500 characters keep
        // the first 2000. innerMsg is written only when non-empty.
        Long taskid = Long.valueOf(getPageCache().get("taskid"));
        QFilter filter = new QFilter("id", "=", taskid);
        QFilter[] filters = {filter};
        // The id is queried first, and the full object is then loaded by it with the task_task
        // metadata.
        DynamicObjectCollection collection = QueryServiceHelper.query("task_task", "id", filters);
        MainEntityType e = EntityMetadataCache.getDataEntityType("task_task");
        // 按任务id重新加载任务对象
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(((DynamicObject) collection.get(0)).getLong("id"), e);
        if (operation.equals("5")) {
            obj.set("state", TaskStateEnum.RESCAN.getValue());
            obj.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
        } else if (operation.equals("20")) {
            obj.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
            obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        } else {
            obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        if (!StringUtils.isEmpty(msg)) {
            obj.set("innerMsg", msg);
        }
        BusinessDataWriter.save(e, new Object[]{obj});
    }

    /**
     * 记录任务退扫/取消退扫的状态变更
     *
     * @param message
     * @param innerMessage
     * @param operation
     */
    private void insertStateChange(String message, String innerMessage, String operation) {
        // Writes one task_statechange row. jobid comes from the cached taskid, while bill type and
        // task type come from the first selected row; checkTaskState caches that same row's id, so
        // both describe one task. Operation "5" records to-be-audit to rescan, and "20" records
        // rescan to to-be-audit; other values leave the states unset.
        Long taskId = Long.valueOf(this.getPageCache().get("taskid"));
        ListSelectedRowCollection rows = ((BillList) getControl("billlistap")).getSelectedRows();
        Long taskIdSec = Long.valueOf(rows.get(0).getPrimaryKeyValue() + "");
        DynamicObjectCollection taskColl = TaskQueryServiceHelper.getDataMyTasklist(taskIdSec, false);

        long billType = (Long) ((DynamicObject) taskColl.get(0)).get("billtype");
        long taskType = (Long) ((DynamicObject) taskColl.get(0)).get("tasktypeid");
        Timestamp changetime = new Timestamp(System.currentTimeMillis());
        long operatorid = Long.parseLong(RequestContext.get().getUserId());

        ORM orm = ORM.create();
        DynamicObject dobj = orm.newDynamicObject("task_statechange");
        dobj.set("message", message);
        dobj.set("innermsg", innerMessage);
        dobj.set("operatorid", Long.valueOf(operatorid));
        dobj.set("operation", operation);
        dobj.set("changetime", changetime);
        dobj.set("jobid", taskId);
        dobj.set("tasktype", Long.valueOf(taskType));
        dobj.set("billtype", Long.valueOf(billType));

        if ("5".equals(operation)) {
            dobj.set("oldjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
            dobj.set("newjobstate", TaskStateEnum.RESCAN.getValue());
        } else if ("20".equals(operation)) {
            dobj.set("oldjobstate", TaskStateEnum.RESCAN.getValue());
            dobj.set("newjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        orm.insert(dobj);
    }

    /**
     * 校验选中任务的状态是否允许执行退扫/取消退扫
     *
     * @param operation
     * @return true / false
     */
    private boolean checkTaskState(String operation) {
        // Besides checking, this caches the first selected row's id as taskid, which
        // openRescanDialog, insertStateChange and updateTaskMsg read. Only that first row is
        // checked, against the live task entity. "5" needs to-be-audit or reupload-image; any
        // other operation needs the rescan state.
        ListSelectedRowCollection rowscol = ((BillList) getControl("billlistap")).getSelectedRows();
        if (rowscol.size() == 0) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin",
                        new Object[0]));
            return false;
        }
        Long taskid = (Long) rowscol.get(0).getPrimaryKeyValue();
        this.getPageCache().put("taskid", taskid.toString());

        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", "=", taskid);

        QFilter[] filters = new QFilter[] {filter};
        DynamicObjectCollection collection = orm.query("task_task", "id, state", filters);
        if (collection == null || collection.size() == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("该任务不存在。", "MytaskListPlugin_43", "ssc-task-formplugin",
                    new Object[0]));
            return false;
        }
        DynamicObject obj = (DynamicObject) collection.get(0);
        String taskState = obj.getString("state");
        if (operation.equals("5")) {
            if (TaskStateEnum.TO_BE_AUDIT.getValue().equals(taskState)
                || TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(taskState)) {
                return true;
            } else {
                this.getView().showTipNotification(ResManager
                    .loadKDString("只有待审核或影像重传状态的任务才可以退扫。", "MytaskListPlugin_44", "ssc-task-formplugin",
                        new Object[0]));
                return false;
            }
        } else {
            if (TaskStateEnum.RESCAN.getValue().equals(taskState)) {
                return true;
            } else {
                this.getView().showTipNotification(ResManager
                    .loadKDString("只有退扫状态的任务才可以取消退扫。", "MytaskListPlugin_45", "ssc-task-formplugin",
                        new Object[0]));
                return false;
            }
        }

    }

    /**
     * Goes through the text form of each key, so any numeric key type ends up as Long.
     */
    private List<Long> getSelectedRowIds() {
        ListSelectedRowCollection rowCollection = ((IListView)this.getView()).getSelectedRows();
        List<Long> selectedRowIds = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : rowCollection) {
            Long selectedRowId = Long.valueOf(listSelectedRow.getPrimaryKeyValue() + "");
            selectedRowIds.add(selectedRowId);
        }
        return selectedRowIds;
    }

    /**
     * 打开审批结果码填写对话框
     *
     * @param view
     * @param operationKey
     */
    private void openDecisionItemDialog(IFormView view, String operationKey, List<Long> taskIds,
        List<Object> selectRows, List<Object> selectWithDrawals, String opinion, String innermsg) {
        // Opens the single-select decision item list. Only ids related to the operation and task
        // are shown, narrowed by the base-data filter of the first sscid. The first related id is
        // preselected on the first open, or the first passed row when coming back. Reasons,
        // opinion and inner message pass through so they survive the round trip.
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_approvaldecisionitem");
        para.setMultiSelect(false);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        // 不需要任务管理权限
        para.setHasRight(true);
        // 获取审批结果码维护的id
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(operationKey, taskIds);
        //获取对应的共享中心id
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        // 当前业务单据下所有的结果码id
        if (!CollectionUtils.isEmpty(relationIds)) {
            ListFilterParameter filter = new ListFilterParameter();
            filter.setFilter(new QFilter("id", "in", relationIds));
            // 增加共享中心基础资料控制过滤，按照业务所属共享中心过滤
            QFilter baseDataFilter = BaseDataServiceHelper
                    .getBaseDataFilter("task_decisionitem", billInfo.get("sscid").get(0));
            filter.setFilter(filter.getFilter().and(baseDataFilter));
            para.setListFilterParameter(filter);
            if (CollectionUtils.isEmpty(selectRows)) {
                //如果是第一次打开该页，默认选中第一项结果作为选中项
                para.setSelectedRow(relationIds.get(0));
            } else {
                //如果是弹出层继续弹出层框，目前仅发生在打开批量拒绝原因列表时，此时赋已有值
                para.setSelectedRow(selectRows.get(0));
            }
        }

        // For bd_nopass with earlier selections, all of them are preselected, replacing the single
        // preselection above.
        if ("bd_nopass".equalsIgnoreCase(operationKey)
                && !CollectionUtils.isEmpty(selectRows)) {
            //第二次打开拒绝原因列表时，赋已有值
            para.setSelectedRows(selectRows.toArray());
        }

        para.setCustomParam("taskids", taskIds);
        para.setCustomParam("operationkey", operationKey);
        para.setCustomParam("withdrawalids", selectWithDrawals);
        para.setCustomParam("opinion", opinion);
        para.setCustomParam("innermsg", innermsg);

        CloseCallBack closeCallBack = new CloseCallBack(this, "action_decisionitemdialog");
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    /**
     * 提供审批结果码选择对话框的回调事件
     *
     * @param dataMap
     */
    private void decisionItemDialogAction(Map<String, Object> dataMap) {
        // Only bd_nopass goes on to the reason list, carrying everything chosen so far; other
        // operation keys end here.
        List<Object> decisionItemIds = (List<Object>)dataMap.get("decisionitemids");
        List<Object> withdrawalids = (List<Object>)dataMap.get("withdrawalids");
        List<Long> taskids = (List<Long>)dataMap.get("taskids");
        String operationkey = (String)dataMap.get("operationkey");
        String opinion = null == dataMap.get("opinion") ? null : dataMap.get("opinion").toString();
        String innermsg = null == dataMap.get("innermsg") ? null : dataMap.get("innermsg").toString();
        String nodeItemId = null == dataMap.get("nodeItemId") ? null : dataMap.get("nodeItemId").toString();
        //选择了审批结果码后，打开选择拒绝原因对话框。
        if ("bd_nopass".equalsIgnoreCase(operationkey)) {
            openWithDrawalDialog(this.getView(), operationkey, taskids, decisionItemIds, withdrawalids, opinion,
                innermsg, nodeItemId);
        }
    }

    /**
     * 打开拒绝原因列表
     *
     * @param view
     */
    public void openWithDrawalDialog(IFormView view, String operationKey, List<Long> taskIds,
        List<Object> decisionItemIds, List<Object> withdrawalids, String opinion, String innermsg, String nodeItemId) {
        // Opens the reason list for the first bill type and task type of the tasks, narrowed by
        // the base-data filter of the first sscid. A missing bill type or task type stops with an
        // error. Earlier reasons are preselected, the other values pass through, and the cached bf
        // value is sent too. The result returns as action_reWithdrawal.
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_approvalwithdrawal");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // 控制弹出对话框的位置
        para.getOpenStyle().setTargetKey("tabap");
        // 不需要任务管理权限
        para.setHasRight(true);
        // 获取任务对应的业务单据与任务类型。
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        if (billTypeList == null || billTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString(
                "打开批退原因列表失败，未查询单此任务的业务单据。", "MytaskListPlugin_46",
                "ssc-task-formplugin", new Object[0]));
            return;
        }
        if (taskTypeList == null || taskTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString(
                "打开批退原因列表失败，未查询单此任务的任务类型。", "MytaskListPlugin_47",
                "ssc-task-formplugin", new Object[0]));
            return;
        }

        if (withdrawalids != null && withdrawalids.size() > 0) {
            para.setSelectedRows(withdrawalids.toArray());
        }

        WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
        Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0),
            taskTypeList.get(0));
        ListFilterParameter filter = new ListFilterParameter();
        QFilter qFilter = new QFilter("id", "in", idSet);

        filter.setFilter(qFilter);
        // 增加共享中心基础资料控制过滤，按照业务所属共享中心过滤
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", billInfo.get("sscid").get(0));
        filter.setFilter(qFilter.and(baseDataFilter));
        para.setListFilterParameter(filter);
        para.setCustomParam("opinion", opinion);
        para.setCustomParam("innermsg", innermsg);
        para.setCustomParam("operationkey", operationKey);
        para.setCustomParam("taskids", taskIds);
        para.setCustomParam("decisionitemids", decisionItemIds);
        para.setCustomParam("nodeItemId", nodeItemId);

        String bf = this.getPageCache().get("bf");
        // 批遍分录标记
        para.setCustomParam("bf", bf);

        para.setCloseCallBack(new CloseCallBack(this, "action_reWithdrawal"));
        view.showForm(para);
    }

    /**
     * 提供拒绝对话框的回调事件,包含分别对拒绝原因的增删改操作
     *
     * @param dataMap
     */
    private void withDrawalDialogAction(Map<String, Object> dataMap) {
        // 拒绝原因的增删改按钮标识号。
        String btnKey = null == dataMap.get("btnkey") ? null : dataMap.get("btnkey").toString();
        // btnup goes back to the decision item list and btndown goes on to the opinion dialog. Any
        // other result just saves the reasons for the first task. Together with
        // decisionItemDialogAction this forms the chain decision items, reasons, opinion,
        // noPassAction.
        List<Long> taskids = (List<Long>)dataMap.get("taskids");
        List<Object> decisionItemIds = (List<Object>)dataMap.get("decisionitemids");
        List<Object> withdrawalids = (List<Object>)dataMap.get("withdrawalids");
        String opinion = null == dataMap.get("opinion") ? null : dataMap.get("opinion").toString();
        String innermsg = null == dataMap.get("innermsg") ? null : dataMap.get("innermsg").toString();
        String nodeItemId = null == dataMap.get("nodeItemId") ? null : dataMap.get("nodeItemId").toString();
        //选择拒绝原因的增、删、改操作后，重新打开审批结果码页面。
        if ("btnup".equalsIgnoreCase(btnKey)) {
            openDecisionItemDialog(this.getView(), "bd_nopass", taskids, decisionItemIds,
                withdrawalids, opinion, innermsg);
        } else if ("btndown".equalsIgnoreCase(btnKey)) {
            openOpinionsAndInnerMsg4Repulse("bd_nopass", decisionItemIds, taskids,
                withdrawalids, opinion, innermsg, nodeItemId);
        } else {
            //该 else 针对选择了拒绝原因后，点击确认事件。保存拒绝原因（只保存单条）
            //拒绝原因支持多选
            saveUnPassResion(withdrawalids, taskids.get(0));
        }
    }

    /**
     * 保存拒绝原因到任务拒绝与任务拒绝记录
     *
     * @param withdrawalids
     * @param taskId
     */
    private void saveUnPassResion(List<Object> withdrawalids, Long taskId) {
        // With an empty reason list nothing is written, so reasons saved earlier stay.
        if (withdrawalids.size() > 0) {
            WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
            List<Long> pkList = new ArrayList<Long>(10);
            for (Object item : withdrawalids) {
                pkList.add((Long)item);
            }
            // All three writes share one new transaction, separate from any caller's. The delete
            // runs first, so saving replaces the task's earlier reasons instead of adding to them.
            // After an exception the transaction is marked for rollback, so none of the three
            // writes persist, and the exception goes on to the caller.
            try (TXHandle th = TX.requiresNew()) {
                try {
                    utils.deleteTaskWithdrawalUnpassById(taskId);
                    utils.saveTaskWithdrawalUnpass(pkList, taskId);
                    // 保存到任务拒绝表
                    utils.saveTaskUnpass(pkList, taskId);
                } catch (Exception excption) {
                    th.markRollback();
                    throw excption;
                }
            }
        }
    }

    /**
     * Opens the progress form that approves in batches; batchProcessedAction handles its close.
     */
    private void batchProcessing(String opKey, String opinion, String innerMsg, List<Long> pkIds, List<Long> taskIds,
                                 List<Object> decisionItemIds, List<Object> withdrawalIds) {
        // 开始任务分发，进度条
        FormShowParameter showParameter = getBatchForm(opKey, opinion, innerMsg, pkIds, taskIds,
            decisionItemIds, withdrawalIds);
        this.getView().showForm(showParameter);
    }

    /**
     * 批量操作完成后触发操作
     *
     * @param params
     */
    private void batchProcessedAction(Map<String, Object> params) {
        // The notice appears for any returned data, as long as it was non-null, which
        // closedCallBack requires.
        this.getView()
            .showSuccessNotification(ResManager.loadKDString("批量审批完成", "MytaskListPlugin_50",
                "ssc-task-formplugin", new Object[0]));

        // 刷新列表
        refreshBillListAp(true);
    }

    /**
     * The id lists go as JSON text and BATCHCOUNT as the batch size; the callback is
     * action_batchAudit.
     */
    private FormShowParameter getBatchForm(String opKey, String opinion, String innerMsg, List<Long> pkIds,
        List<Long> taskIds, List<Object> decisionItemIds, List<Object> withdrawalIds) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_approval_progress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("opkey", opKey);
        showParameter.getCustomParams().put("opinion", opinion);
        showParameter.getCustomParams().put("innerMsg", innerMsg);
        showParameter.getCustomParams().put("pkIds", SerializationUtils.toJsonString(pkIds));
        showParameter.getCustomParams().put("taskIds", SerializationUtils.toJsonString(taskIds));
        showParameter.getCustomParams().put("decisionitemids",
            SerializationUtils.toJsonString(decisionItemIds));
        showParameter.getCustomParams().put("withdrawalids",
            SerializationUtils.toJsonString(withdrawalIds));
        showParameter.getCustomParams().put("batchcount", BATCHCOUNT);
        CloseCallBack closeCallBack = new CloseCallBack(this, "action_batchAudit");
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

    /**
     * BATCHCOUNT is the cut-off, and the same number is passed as batchcount to the progress form.
     * Either list reaching it is enough: 19 ids give false, 20 give true.
     */
    private boolean isBatchProcessing(List<Long> pkIds, List<Long> taskIds) {
        return (pkIds != null && pkIds.size() >= BATCHCOUNT)
            || (taskIds != null && taskIds.size() >= BATCHCOUNT);
    }

    /**
     * 判断该单据是否有权限执行某操作
     *
     * @param operationKey The operation key.
     * @param sscId The ssc id.
     * @return true / false
     */
    private boolean permission(String operationKey, Long sscId) {
        // Asks the permission service about this user, the given centre, the fixed app id,
        // task_task and the permission item mapped from operationKey. Only a result of 1 counts as
        // granted.
        String appId = "83bfebc8000020ac";
        String entityName = "task_task";
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String permissionId = permissionMap.get(operationKey);
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        if (result == 1) {
            return true;
        }
        return false;
    }

    /**
     * 根据任务池获取相应的实体
     *
     * @return
     */
    private String getTaskEntityFromCache() {
        // Any pool other than the completed one, including a missing value, maps to the live
        // task_task entity.
        String poolType = this.getPageCache().get("pooltype");
        return getTaskEntityFromCache(poolType);
    }

    private String getTaskEntityFromCache(String poolType) {
        return TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) ? "task_taskhistory" : "task_task";
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Runs for every form, with no skip check. The bill form id defaults to task_tasklist
        // unless a list parameter names one. If the user has no permitted shared-service centre,
        // the opening is cancelled with a no-permission message.
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        String billFormId = "task_tasklist";
        if (fsp instanceof ListShowParameter)
            billFormId = ((ListShowParameter) fsp).getBillFormId();
        // 根据当前用户和当前打开该页面的单据id，获取该单据下的所有共享中心
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), billFormId, "ssc");
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(
                ResManager.loadKDString("无当前菜单权限。", "MytaskListPlugin_61", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 业务类型收款、付款，收付款，联查凭证按钮设置为不可见
     */
    private void hideVoucherBtn() {
        // The button is hidden only when an sscid is cached and VoucherUtil.businessType returns
        // true for it; otherwise it is shown.
        String sscid = this.getPageCache().get("sscid.id");
        if (StringUtils.isNotEmpty(sscid) && VoucherUtil.businessType(Long.parseLong(sscid))) {
            this.getView().setVisible(Boolean.FALSE, "checkvoucherbtn");
        } else {
            this.getView().setVisible(Boolean.TRUE, "checkvoucherbtn");
        }
    }

    /**
     * 提供刷新列表界面的方法，传递boolean type 决定选中项是否选中
     *
     * @param isClearSelRows
     */
    private void refreshBillListAp(boolean isClearSelRows) {
        ((IListView) this.getView()).refresh();
        // With true the selection is also cleared after the refresh.
        if (isClearSelRows) {
            BillList list = (BillList) getControl("billlistap");
            list.clearSelection();
        }
    }

    /**
     * Returns each top-level filter followed by the filters of its nests from getNests(true). An
     * empty or null list gives a new empty list.
     */
    private List<QFilter> splitQFilters(List<QFilter> filters) {
        if (CollectionUtils.isEmpty(filters)) {
            return new ArrayList<QFilter>(0);
        }
        List<QFilter> filters_ = new ArrayList<QFilter>(8);
        Iterator<QFilter> it = filters.iterator();
        while (it.hasNext()) {
            QFilter qFilter = it.next();
            filters_.add(qFilter);
            qFilter.getNests(true).forEach(p -> filters_.add(p.getFilter()));
        }
        return filters_;
    }

    /**
     * Scheme entries on sscid.name are checked before anything is cached. Any such entry whose
     * Compare list lacks "110" aborts the search with a business exception carrying the
     * equals-only message.
     */
    private void extracted(List<Map<String, List<Object>>> schemelist) {
        if (schemelist != null) {
            List<Map<String, List<Object>>> collect = schemelist.stream()
                .filter(p -> p.get("FieldName") != null && p.get("FieldName").contains("sscid.name"))
                .collect(Collectors.toList());
            if (!collect.isEmpty()) {
                if (collect.stream().anyMatch(p -> !p.get("Compare").contains("110"))) {
                    String msg =
                        ResManager.loadKDString("共享中心目前只支持“等于”比较符进行过滤。", "MytaskListPlugin_74",
                        "ssc-task-formplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
            }
        }
    }
    
}
