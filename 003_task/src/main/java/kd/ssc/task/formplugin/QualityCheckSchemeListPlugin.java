/*
 * Backs the quality-check scheme list page. It checks a license and shared-service-center
 * permission before opening, and narrows the filter panel's task-type and business-bill choices to
 * the chosen center. It also adds a joined bill-name value to each list page. Two list operations
 * become confirm-then-act flows: execute is cancelled in beforeDoOperation and run after
 * confirmation in confirmCallBack, while a successful delete operation only raises a confirm,
 * after which confirmCallBack checks states and deletes schemes, sample libraries and tasks in one
 * transaction. The page cache carries the current center id between the filter-panel events, and
 * getCheckScheme moves old single-bill schemes into entry rows before execution.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * 质检方案列表插件
 */

public class QualityCheckSchemeListPlugin extends AbstractListPlugin implements ItemClickListener {
    private static final Log log = LogFactory.getLog(QualityCheckSchemeListPlugin.class);
    private int sum = 0;

    /**
     * Page-cache marker, scoped through CacheKey.getSSCKey, that is set only once a default center
     * value has been read, so filterContainerInit keeps rebuilding the panel on later calls until
     * that happens.
     */
    private static final String KEY_QUALITYCHECKSCHEME_FIRSTROAD = "qualityCheckSchemeFirstRoad";

    /**
     * 自定义过滤菜单
     */
    private List<FilterColumn> commonFilters;   // 统一操作面板筛选条件

    /**
     * 筛选面板布局设置
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {

        // 设置为经典模式
        args.setNewFilter(false);

    }

    /**
     * 立即执行前弹出确认框
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // 记录组件操作标识
        String operateKey = args.getVarMap().get("source.operateKey").toString();

        // 立即执行时，取消操作并弹出确认框
        if ("excutedonothing".equalsIgnoreCase(operateKey)) {
            // Cancelling stops the platform from running the operation now; the same operation key
            // is executed later by confirmCallBack under the btnimplement callback id, and only
            // after the user confirms.
            args.setCancel(true);

            BillList billlist = (BillList) this.getControl("billlistap");
            // 获取列表选中数据信息
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {// 选择要执行的数据。

                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "QualityCheckSchemeListPlugin_0", "ssc-task-formplugin"));

                return;
            }
            // Exactly one row is required because the confirm path executes only
            // selectedRows.get(0).
            if (selectedRows.size() > 1) {// 一次只能执行一个质检方案。
                this.getView().showTipNotification(ResManager.loadKDString("一次只能执行一个质检方案。", "QualityCheckSchemeListPlugin_1", "ssc-task-formplugin"));
                return;
            }

            // 确认框的callback的标识
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btnimplement", this);

            //立即执行将产生质检任务，确认要产生质检任务吗？
            String strDeleteConfirmTip = ResManager.loadKDString("立即执行将产生质检任务，确认要产生质检任务吗？", "QualityCheckSchemeListPlugin_2", "ssc-task-formplugin");

            // The chosen button comes back to confirmCallBack through this plugin as listener,
            // keyed by btnimplement.
            this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks);
        }
    }

    /**
     * 删除操作成功后弹出删除确认框
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // The delete operation key deletes nothing itself; its success only opens a confirm box,
        // and the actual deletion runs in confirmCallBack under the deletescheme id.
        if (null != e.getOperationResult() && e.getOperationResult().isSuccess()) {
            String operationKey = e.getOperateKey();
            if ("deletedonothing".equalsIgnoreCase(operationKey)) {

                BillList billlist = (BillList) this.getControl("billlistap");
                // 获取列表选中数据信息
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                // A tip replaces the confirm when nothing is selected, since the callback builds
                // its id filter from this same selection.
                if (selectedRows == null || selectedRows.size() == 0) {// 选择要执行的数据。
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "QualityCheckSchemeListPlugin_3", "ssc-task-formplugin"));
                    return;
                }

                // 确认框的callback的标识
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deletescheme", this);

                String strDeleteConfirmTip = ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "QualityCheckSchemeListPlugin_4", "ssc-task-formplugin");

                this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks);
            }
        }
    }

    /**
     * 消息框点击按钮事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent args) {
        super.confirmCallBack(args);
        // Delete path: every selected scheme and its sample libraries are validated first, and the
        // database is touched only if all checks pass; any failed check shows an error and returns
        // without refreshing the list.
        if ("deletescheme".equalsIgnoreCase(args.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(args.getResult())) {
                BillList billlist = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                Object[] ids = selectedRows.getPrimaryKeyValues();
                // The filter is built once and reused for the load below and for the scheme delete
                // inside the transaction.
                QFilter filterId = new QFilter("id", "in", ids);
                //先校验质检方案状态

                DynamicObject[] schemes = BusinessDataServiceHelper.load("task_qualitycheckscheme", "id,name,status,enable", new QFilter[]{filterId});
                // An empty load means none of the selected ids exist any more, so nothing is
                // deleted.
                if (schemes == null || schemes.length == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您选择的质检方案数据不存在，删除失败！", "QualityCheckSchemeListPlugin_5", "ssc-task-formplugin"));
                    return;
                }

                Boolean enable = false;
                String shemeName = "";
                // Stops at the first scheme whose enable flag is false and names it; one such
                // scheme blocks deleting the whole selection.
                for (DynamicObject item : schemes) {
                    enable = item.getBoolean("enable");
                    shemeName = item.getString("name");
                    if (!enable) {
                        this.getView().showErrorNotification(
                                String.format(ResManager.loadKDString("[%s]: 数据为禁用状态，不能删除。",
                                        "QualityCheckSchemeListPlugin_11", "ssc-task-formplugin"), shemeName)
                        );
                        return;
                    }
                }

                // Libraries are gathered for all selected schemes; their ids are kept for the
                // cascading deletes even when no library blocks deletion.
                DynamicObject[] libs = QualityCheckSchemeUtil.getSampleLibrarysBySchemeId(ids);
                // States 1, 5 and 4 block deletion outright; List.contains compares with equals,
                // so the state must be one of these strings to match. A library in state 0 also
                // blocks deletion when it has a quality-check task in process.
                List<String> processStateList = Arrays.asList("1", "5", "4");
                List<Long> libsId = new ArrayList<>(); //保存质检样本库id
                if (libs != null && libs.length > 0) {
                    for (DynamicObject item : libs) {
                        Long libId = item.getLong("id");
                        libsId.add(libId);
                        Object state = item.get("state");
                        String number = item.getString("number");
                        String schemeName = item.getString("checkscheme.name");
                        if (processStateList.contains(state)) {
                            this.getView()
                                    .showErrorNotification(String.format(ResManager.loadKDString(
                                            "质检方案名称（%1$s）存在非待分配状态下编码为（%2$s）的样本库,不允许删除！",
                                            "QualityCheckSchemeListPlugin_6",
                                            "ssc-task-formplugin"), schemeName, number));
                            return;
                        }
                        //判断是否存在处理中的质检任务,若存在则不允许删除
                        if ("0".equals(state) &&
                                QualityCheckSchemeUtil.isExistProcessQualityCheckTask(libId)) {
                            this.getView()
                                    .showErrorNotification(String.format(ResManager.loadKDString(
                                            "质检方案名称（%1$s）生成的编码为（%2$s）的样本库存在非待分配下的质检任务,不允许删除！",
                                            "QualityCheckSchemeListPlugin_7",
                                            "ssc-task-formplugin"), schemeName, number));
                            return;
                        }
                    }
                }
                //事务保存
                try (TXHandle h = TX.required(this.getClass().getName() + "delete")) {
                    // TX.required gives one transaction for the three deletes; any throwable marks
                    // it for rollback, so schemes, libraries and tasks are removed together or not
                    // at all.
                    try {
                        //删除质检方案
                        DeleteServiceHelper.delete("task_qualitycheckscheme", new QFilter[]{filterId});
                        //删除质检样本库
                        QFilter filterLibId = new QFilter("id", "in", libsId);
                        // Only libraries in state 0 are removed; libraries in other states that
                        // passed the checks above stay in place.
                        QFilter filterState = new QFilter("state", "=", "0");
                        DeleteServiceHelper.delete("task_qualitysamplelibrary", new QFilter[]{filterLibId, filterState});
                        //删除质检任务
                        QFilter filterTaskLibId = new QFilter("qualitysamplelibrary", "in", libsId);
                        // Tasks are removed only when they reference one of the collected
                        // libraries and their quality state is 0.
                        QFilter filterUnassignedState = new QFilter("qualitystate", "=", "0");
                        DeleteServiceHelper.delete("task_task", new QFilter[]{filterTaskLibId, filterUnassignedState});

                        this.getView().showSuccessNotification(ResManager.loadKDString("您选择的质检方案删除成功。", "QualityCheckSchemeListPlugin_8", "ssc-task-formplugin"));

                    } catch (Throwable e) {
                        // Rollback is marked before the handle closes at the end of the
                        // try-with-resources; the error is logged and shown, not rethrown.
                        h.markRollback();
                        log.error("质检方案删除失败!", e);
                        this.getView().showErrorNotification(ResManager.loadKDString("您选择的质检方案删除失败，请联系管理员！", "QualityCheckSchemeListPlugin_9", "ssc-task-formplugin"));
                    }
                }

                // The refresh runs after both success and rollback, so the list shows whatever the
                // transaction left in the database.
                this.getView().invokeOperation("refresh");
            }
        } else if ("btnimplement".equalsIgnoreCase(args.getCallBackId())) {
            // Execute path: the implement button is disabled while this runs and is re-enabled,
            // with a list refresh, on each of the three exits below.
            if (MessageBoxResult.Yes.equals(args.getResult())) {
                BillList billlist = (BillList) this.getControl("billlistap");
                // 获取列表选中数据信息
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();

                IListView view = (IListView) this.getView();
                view.setEnable(false, "implement");// 按钮不可用
                // 根据选中质检方案的id查询质检方案
                DynamicObject checkSchemeInfo = getCheckScheme((Long) selectedRows.get(0).getPrimaryKeyValue());
                if (checkSchemeInfo == null) {
                    view.showTipNotification(ResManager.loadKDString("您选择的质检方案执行失败，请联系管理员。",
                            "QualityCheckSchemeListPlugin_20", "ssc-task-formplugin"));
                    view.setEnable(true, "implement");
                    this.getView().invokeOperation("refresh");
                    return;
                }

                Boolean enable = checkSchemeInfo.getBoolean("enable");
                String schemeName = checkSchemeInfo.getString("name");
                // A disabled scheme is refused before any operation runs.
                if (!enable) {
                    view.showErrorNotification(
                            String.format(ResManager.loadKDString("[%s]: 数据为禁用状态，不能执行。",
                                    "QualityCheckSchemeListPlugin_12", "ssc-task-formplugin"), schemeName)
                    );
                    view.setEnable(true, "implement");//按钮可以点击
                    this.getView().invokeOperation("refresh");
                    return;
                }

                // The operation reports back through its message text, a JSON object parsed into a
                // map; num and, on failure, error are read from it.
                OperationResult operationResult = OperationServiceHelper.executeOperate(
                        "excutedonothing", "task_qualitycheckscheme",
                        new Object[]{checkSchemeInfo.getLong("id")}, OperateOption.create());
                Map<String, Object> result = SerializationUtils.fromJsonString(operationResult.getMessage(),
                        HashMap.class);

                String message = ResManager.loadKDString("未质检到符合要求的任务，请检查抽检参数后重新操作。",
                        "QualityCheckSchemeListPlugin_16", "ssc-task-formplugin");
                // An empty map or a num of 0 keeps the default no-task text; a num of 3 gives the
                // success text with the scheme name and count 3; a negative num gives the error
                // text with the returned error value.
                if (!result.isEmpty()) {
                    int num = Integer.parseInt(result.get("num") + "");
                    if (num > -1) {
                        if (num > 0) {
                            message = String.format(
                                    ResManager.loadKDString("质检方案（%s）已经执行结束，共生成%d条质检任务！",
                                            "QualityCheckSchemeListPlugin_13", "ssc-task-formplugin"),
                                    schemeName, num);
                        }
                    } else {
                        message = String.format(
                                ResManager
                                        .loadKDString("质检方案（%1$s）执行出错，请联系管理员。错误信息：%2$s",
                                                "QualityCheckSchemeListPlugin_22",
                                                "ssc-task-formplugin"),
                                schemeName, result.get("error"));
                    }
                }
                view.showMessage(message);

                view.setEnable(true, "implement");//按钮可以点击
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 统一操作筛选面板初始化事件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        super.filterContainerInit(args);
        // Kept in the field so filterContainerSearchClick can walk the same columns later; a panel
        // with no common columns needs no adjusting.
        commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if (null == commonFilters || 0 == commonFilters.size()) {
            return;    // 没有筛选面板信息
        }

        // 统一操作中所属中心id
        String sscid = "";
        // These starting values stay in effect when no default center is found, so task types and
        // bills are then filtered by center id 0 and an empty id string.
        Long sscidl = 0L;

        // 仅在页面首次打开时处理筛选面板
        String cacheSscKey = CacheKey.getSSCKey(KEY_QUALITYCHECKSCHEME_FIRSTROAD);
        // The center column's default sets sscid, so task-type and bill columns see the real
        // center only when they come after it in commonFilters. The marker and the
        // qualityCheckScheme_sscid entry are written only when that default exists.
        if (null == getPageCache().get(cacheSscKey)) {

            for (FilterColumn filterColumn : commonFilters) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();

                if ("ssccenter.name".equals(fieldName)) {
                    // 默认中心赋值
                    Map<String, List<Object>> sscidMap = commonFilterColumn.getDefaultFilter();

                    // 若组织筛选面板有默认值，则使用
                    if (null != sscidMap && sscidMap.size() > 0) {
                        // The default filter's Value list holds center ids as strings; only the
                        // first is used, so a default of "123" gives sscid "123" and sscidl 123L.
                        List<Object> sscValueList = sscidMap.get("Value");

                        if (null != sscValueList && sscValueList.size() > 0) {
                            // 默认切面中心id
                            sscid = (String) sscValueList.get(0);

                            sscidl = Long.valueOf(sscid);
                            // 首次打开
                            getPageCache().put(cacheSscKey, "true");
                            // 缓存中心id
                            getPageCache().put("qualityCheckScheme_sscid", sscid);
                        }
                    }
                    continue;
                } else if ("tasktype.name".equalsIgnoreCase(fieldName)) {
                    // Task types are limited to the center and to qualityjudge 0, and the combined
                    // filter is handed to CommonFilterUtil.resetComboItems under its own
                    // page-cache key.
                    QFilter judgeFilter = new QFilter("qualityjudge", "=",
                            "0");
                    // 按中心过滤任务类型
                    QFilter idFilter = new QFilter("orgfield.id", "=", sscidl);

                    CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckScheme_taskType",
                            commonFilterColumn, "task_tasktype", idFilter.and(judgeFilter),
                            sscid, false);
                    continue;
                } else if ("taskbill.name".equalsIgnoreCase(fieldName)) {
                    // 按中心过滤业务单据
                    QFilter filter = new QFilter("ssccenter.id", "=", sscidl);

                    // Business bills are limited by the same center id, under a separate
                    // page-cache key.
                    CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckScheme_billType",
                            commonFilterColumn, "task_taskbill", filter, sscid, false);
                }
            }
        }
    }

    /**
     * 统一面板-查询事件
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        super.filterContainerSearchClick(args);
        List<String> nullFieldValues = Arrays.asList("tasktype.id", "taskbill.id");
        // The helper is given the center field and the two dependent id fields and returns the
        // selected center id or null. A non-null id replaces the cached center, so later F7
        // lookups in filterContainerBeforeF7Select use it.
        Object sscId = CommonFilterUtil.handleCommonFilterNullWhenClickSwitchSSC(args, "ssccenter.id",
                nullFieldValues);
        // 存缓存
        if (null != sscId) {
            getPageCache().put("qualityCheckScheme_sscid", sscId.toString());
        }

        // commonFilters comes from filterContainerInit; without it the combo items are left as
        // they are.
        if (null != commonFilters && commonFilters.size() > 0) {

            for (FilterColumn filterColumn : commonFilters) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();

                if ("tasktype.name".equalsIgnoreCase(fieldName)) {
                    // 任务类型自定义处理

                    // 按中心过滤任务类型
                    if (null != sscId) {

                        // The id may arrive as any object type, so it goes through its string form
                        // before becoming a Long.
                        Long sscidl = Long.valueOf(sscId + "");

                        QFilter judgeFilter = new QFilter("qualityjudge", "=",
                                "0");

                        QFilter idFilter = new QFilter("orgfield.id", "=", sscidl);

                        CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckScheme_taskType",
                                commonFilterColumn, "task_tasktype", idFilter.and(judgeFilter),
                                sscId, false);
                    }
                    continue;
                } else if ("taskbill.name".equalsIgnoreCase(fieldName)) {
                    // 业务单据自定义处理

                    if (null != sscId) {

                        Long sscidl = Long.valueOf(sscId + "");

                        // 按中心过滤业务单据
                        QFilter filter = new QFilter("ssccenter.id", "=", sscidl);

                        CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckScheme_billType",
                                commonFilterColumn, "task_taskbill", filter, sscId, false);
                    }
                }
            }
        }
    }

    /**
     * 列表过滤
     *
     * @param event
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

        List<QFilter> filters = event.getQFilters();

        //表体业务单据字段过滤
        for (QFilter filter : filters) {
            // Each filter on the header bill id is given an OR on the entry bill field with the
            // same value. For example, taskbill.id = 7 also matches schemes that list bill 7 in
            // any taskbillentry row.
            if (filter.getProperty().equals("taskbill.id")) {
                filter.or(new QFilter("taskbillentry.multaskbill.id", "=", filter.getValue()));
            }
        }

        //按照创建时间降序
        event.setOrderBy("createtime desc");
    }

    /**
     * 列表数据增加业务单据名称显示
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Wraps the default provider: the page is fetched as usual, then a non-persisted
                // taskbillname property is added to its row type and filled row by row.
                DynamicObjectCollection dynObjs = super.getData(start, limit);
                dynObjs.getDynamicObjectType()
                        .addProperty(new DynamicSimpleProperty("taskbillname", String.class, null));
                // Full schemes are loaded only for this page's ids so each row can reach its bill
                // entry collection; the map lets every row find its scheme by primary key.
                List<Object> ids = dynObjs.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                DynamicObject[] schemes = BusinessDataServiceHelper.load(ids.toArray(),
                        EntityMetadataCache.getDataEntityType("task_qualitycheckscheme"));
                Map<Object, DynamicObject> schemeMap = new HashMap<>(16);
                Arrays.stream(schemes).forEach(scheme -> schemeMap.put(scheme.getPkValue(), scheme));
                dynObjs.forEach(dyn -> {
                    DynamicObject scheme = schemeMap.get(dyn.getPkValue());
                    DynamicObjectCollection mulTaskBill = scheme.getDynamicObjectCollection("taskbillentry");
                    // A scheme with no entry rows is old data and shows its header bill name, if
                    // any. Otherwise all entry bill names are joined, so entries A and B give A;B.
                    if (CollectionUtils.isEmpty(mulTaskBill)) {
                        // 旧数据取表头业务单据
                        Object taskBill = scheme.get("taskbill");
                        if (taskBill != null) {
                            dyn.set("taskbillname", ((DynamicObject) taskBill).get("name"));
                        }
                    } else {
                        // 多个业务单据名称以分号拼接
                        dyn.set("taskbillname",
                                mulTaskBill.stream().map(entry -> entry.getString("multaskbill.name"))
                                        .collect(Collectors.joining(";")));
                    }
                });
                return dynObjs;
            }
        });
    }

    /**
     * 根据质检方案ID获取质检方案
     *
     * @param checkSchemeID 质检方案ID
     * @return 质检方案，引用的业务单据已被删除时返回null
     */
    private DynamicObject getCheckScheme(long checkSchemeID) {

        // Loads the full scheme; a scheme that already has entry rows is returned unchanged and is
        // not saved.
        DynamicObject checkScheme = BusinessDataServiceHelper.loadSingle(checkSchemeID, "task_qualitycheckscheme");
        // 多选业务单据后，执行质检方案时，先保存，兼容旧数据。
        DynamicObjectCollection taskBillEntry = checkScheme.getDynamicObjectCollection("taskbillentry");
        // Old single-bill scheme: its header bill, percentage, sample size and bill condition move
        // into a new entry row, and the scheme is saved before being returned.
        if (taskBillEntry.size() < 1) {
            log.info("多选业务单据，执行该质检方案时先保存，兼容旧数据" + checkScheme.getPkValue());
            // 没有表体数据

            // 获取旧的业务单据信息
            DynamicObject taskBill = checkScheme.getDynamicObject("taskbill");
            if (taskBill == null) {
                log.info("该质检方案引用的业务单据已经被删除，" + checkScheme.getPkValue());
                // Returning here, before addNew, means such a scheme is neither changed nor saved.
                return null;
            }
            // 保存数据
            // 获取新行
            DynamicObject mulTaskBill = taskBillEntry.addNew();
            // 获取业务单据条件。
            String condition = checkScheme.getString("taskbillcondiontion");
            String conditionJson = checkScheme.getString("taskbillcondiontionjson");
            // 赋值
            mulTaskBill.set("multaskbill", taskBill.getPkValue());
            mulTaskBill.set("scale", checkScheme.getString("percentage"));
            mulTaskBill.set("samplenum", checkScheme.getString("samplesize"));

            // Conditions are moved only when both the text and its JSON are present; otherwise the
            // entry row gets no condition and the header condition stays as it is.
            if (StringUtils.isNotEmpty(condition) && StringUtils.isNotEmpty(conditionJson)) {

                // The JSON holds separate business-bill and task filters; the four checks below
                // send bill parts to the entry row and keep task parts on the header.
                Map<String, String> filterConditionMap = SerializationUtils.fromJsonString(conditionJson, Map.class);
                String taskFilterJson = filterConditionMap.get("taskparamfiler");
                String billFilterJson = filterConditionMap.get("billparamfiler");
                //json业务、任务条件都为空
                if (StringUtils.isEmpty(billFilterJson) && StringUtils.isEmpty(taskFilterJson)) {
                    mulTaskBill.set("conditionjson", billFilterJson);
                    mulTaskBill.set("condition", condition);
                    checkScheme.set("taskbillcondiontion", null);
                    checkScheme.set("taskbillcondiontionjson", null);
                }
                //json、业务条件不为空，任务条件为空
                if (StringUtils.isNotEmpty(billFilterJson) && StringUtils.isBlank(taskFilterJson)) {
                    mulTaskBill.set("conditionjson", billFilterJson);
                    mulTaskBill.set("condition", condition.replaceAll("\\(", "").replaceAll("\\)", ""));
                    checkScheme.set("taskbillcondiontionjson", null);
                    checkScheme.set("taskbillcondiontion", null);
                }
                //json、业务条件为空，任务条件不为空
                if (StringUtils.isEmpty(billFilterJson) && StringUtils.isNotEmpty(taskFilterJson)) {
                    mulTaskBill.set("conditionjson", null);
                    mulTaskBill.set("condition", null);
                    checkScheme.set("taskbillcondiontionjson", taskFilterJson);
                    checkScheme.set("taskbillcondiontion", condition.replaceAll("\\(", "").replaceAll("\\)", ""));
                }

                // Both filters: the text is treated as a bracketed bill part joined to a bracketed
                // task part by the localized and/or word, and is split at that join.
                if (StringUtils.isNotEmpty(billFilterJson) && StringUtils.isNotEmpty(taskFilterJson)) {
                    //json业务、任务条件都不为空
                    mulTaskBill.set("conditionjson", billFilterJson);
                    checkScheme.set("taskbillcondiontionjson", taskFilterJson);

                    //split拆分业务、任务条件
                    String and = ResManager.loadKDString("并且", "QualityCheckSchemePlugin_9", "ssc-task-formplugin");
                    String or = ResManager.loadKDString("或者", "QualityCheckSchemePlugin_10", "ssc-task-formplugin");
                    String splitTextAnd = ")" + and + "(";//条件中的带括号的并且
                    String splitTextOr = ")" + or + "(";//条件中的带括号的或者
                    // contains checks the plain join text, while String.split takes a regex, so
                    // this form escapes the parentheses.
                    String splitTextAnd2 = "\\)" + and + "\\(";//条件中的带括号的并且
                    String splitTextOr2 = "\\)" + or + "\\(";//条件中的带括号的或者
                    // With the and-word written as AND, (x=1)AND(y=2) splits into (x=1 and y=2);
                    // removing the stray parentheses gives x=1 for the entry row and y=2 for the
                    // header. If neither join is found, the entry row gets no condition text and
                    // the header keeps the original text.
                    if (condition.contains(splitTextAnd)) {
                        String billCondition = condition.split(splitTextAnd2)[0];//业务单据
                        String taskCondition = condition.split(splitTextAnd2)[1];//任务
                        mulTaskBill.set("condition", billCondition.replaceAll("\\(", ""));
                        checkScheme.set("taskbillcondiontion", taskCondition.replaceAll("\\)", ""));
                    } else if (condition.contains(splitTextOr)) {
                        String billCondition = condition.split(splitTextOr2)[0];
                        String taskCondition = condition.split(splitTextOr2)[1];
                        mulTaskBill.set("condition", billCondition.replaceAll("\\(", ""));
                        checkScheme.set("taskbillcondiontion", taskCondition.replaceAll("\\)", ""));
                    }

                }
            }
            // 保存
            SaveServiceHelper.save(new DynamicObject[]{checkScheme});
        }
        return checkScheme;
    }

    /**
     * 表格点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperlinkclickargs) {
        super.billListHyperLinkClick(hyperlinkclickargs);
        HyperLinkClickEvent args = hyperlinkclickargs.getHyperLinkClickEvent();
        String fileldName = args.getFieldName();
        // Only the operate column, which packageData labels as a link to the sample libraries,
        // opens another form. Its parameters carry the scheme id, a fixed source marker and the
        // scheme's center id.
        if ("operate".equals(fileldName)) {
            ListSelectedRow selectedRow = ((BillList) this.getView().getControl("billlistap"))
                    .getCurrentSelectedRowInfo();
            if (selectedRow == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择您要打开的一条数据！",
                        "QualityCheckSchemeListPlugin_17", "ssc-task-formplugin"));
                return;
            }
            String checkschemeid = selectedRow.getPrimaryKeyValue().toString();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("checkschemeid", checkschemeid);
            params.put("source", "checkscheme");
            params.put("ssccenterid", QualityCheckSchemeUtil.getSSCIDByQualityScheme(selectedRow.getPrimaryKeyValue()));
            this.navigateOtherForm(hyperlinkclickargs, params);
        }
    }

    /**
     * 点击跳转质检样本库界面
     *
     * @param args
     * @param map
     */
    private void navigateOtherForm(HyperLinkClickArgs args, Map<String, Object> map) {
        // Cancelling stops the platform's default hyperlink handling, so only the sample library
        // list opens, in a new main tab.
        args.setCancel(true);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setCustomParams(map);
        listShowParameter.setBillFormId("task_qualitysamplelibrary");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCaption(ResManager
                .loadKDString("质检样本库", "QualityCheckSchemeListPlugin_18", "ssc-task-formplugin"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 表格自定义操作列设置
     */
    public void packageData(PackageDataEvent e) {

        // Only the display text of the operate column is replaced, with a fixed localized label;
        // other columns keep their formatted values.
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            if ("operate".equals(columnDesc.getKey())) {
                e.setFormatValue(
                        ResManager.loadKDString("查看质检样本库", "QualityCheckSchemeListPlugin_19", "ssc-task-formplugin"));
            }
        }
    }

    /**
     * 统一操作筛选面板fbase事件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        List<QFilter> qfilters = args.getQfilters();
        String name = args.getFieldName();
        // Reads the center cached by filterContainerInit or filterContainerSearchClick. With no
        // cached center, the bill lookup is not limited by center, and in both cases the lookup
        // hides its show-disabled checkbox.
        String sscId = getPageCache().get("qualityCheckScheme_sscid");
        if ("taskbill.id".equals(name)) {
            if (kd.bos.util.StringUtils.isNotEmpty(sscId)) {
                qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscId)));
            }
            args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        super.preOpenForm(e);

        // 校验集团版5.0许可
        String formId = "task_qualitycheckscheme";
        // When the license check fails the method returns before the permission check runs.
        boolean hasLicense = SscLicenseUtil.checkGroupLicense5_0(e, formId);
        if (!hasLicense) {
            return;
        }

        // 获取当前操作人有权限的共享中心列表
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), formId,
                "som");

        // 若集合为空，代表当前操作人没有权限，取消打开此页面
        if (allPermSSC.size() == 0) {
            // An empty list of centers that the current user may use for this form cancels opening
            // and shows a no-permission message.
            e.setCancel(true);
            e.setCancelMessage(
                    ResManager.loadKDString("无当前菜单权限。", "QualityCheckSchemeListPlugin_21", "ssc-task-formplugin"));
        }

    }
}
