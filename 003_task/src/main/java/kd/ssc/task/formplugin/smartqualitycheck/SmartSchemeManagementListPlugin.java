/*
 * Lists smart quality-check sample library rows for one shared service center and shows that
 * center's enabled smart check scheme in labels above the list, with actions to edit or run the
 * scheme. The page cache key "ssc" holds the chosen center id as text. filterContainerInit seeds
 * it from the center filter's default, search clicks replace it and cache the createtime and state
 * filters, setFilter rebuilds the list filter from these values on every load, and initScheme uses
 * it to reload the scheme labels. A custom data provider adds computed completion and
 * rectification rates to each page of rows. Running a scheme goes from afterDoOperation through a
 * confirm box to confirmCallBack and executeCheck, and preOpenForm cancels opening when the user
 * has no permitted center.
 */
package kd.ssc.task.formplugin.smartqualitycheck;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.smartscheme.ExecuteModeEnum;
import kd.ssc.task.common.smartscheme.SamplingMethodEnum;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * @Description 抽检方案管理
 */
public class SmartSchemeManagementListPlugin extends AbstractListPlugin implements ItemClickListener,
        FilterContainerInitListener, HyperLinkClickListener, SearchClickListener, SetFilterListener, CreateListDataProviderListener
{
    /**
     * Resource project key passed to every ResManager.loadKDString call in this class.
     */
    private static final String systemType = "ssc-task-formplugin";

    @Override
    public void initialize()
    {
        super.initialize();

        // List events are routed back to this plugin: filter building to setFilter, hyperlinks to
        // hyperLinkClick, and data loading to createListDataProvider.
        BillList billList = getControl("billlistap");
        //条件过滤事件
        billList.addSetFilterListener(this);
        billList.addHyperClickListener(this);
        //自定义获取数据
        billList.addCreateListDataProviderListener(this);

        FilterContainer fc = getControl("filtercontainerap");
        // Binds the filter panel to the sample library form id, so its common filter columns use
        // that form's field paths, such as smartcheckscheme.ssccenter.name.
        fc.setBillFormId("task_smartsamplelibrary");
        fc.addFilterContainerInitListener(this);
        fc.addSearchClickListener(this);
        addItemClickListeners("toolbarap");
        this.addClickListeners("algorithmdetail");
        Button edit_btn = (Button) this.getView().getControl("edit_btn");
        edit_btn.addClickListener(this);
        Button implement_btn = (Button) this.getView().getControl("implement_btn");
        implement_btn.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
    }

    /**
     * 面板初始化
     *
     * @param filterContainerInitEvent
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent)
    {
        // Only the center column "smartcheckscheme.ssccenter.name" is handled; any other common
        // filter column keeps its default.
        List<FilterColumn> comFilters = filterContainerInitEvent.getCommonFilterColumns();
        for (FilterColumn column : comFilters)
        {
            CommonFilterColumn comFilter = (CommonFilterColumn) column;
            //设置默认组织
            if (comFilter.getFieldName().equals("smartcheckscheme.ssccenter.name"))
            {
                List<Object> defaultValues = comFilter.getDefaultValues();
                List<ComboItem> comboItems = comFilter.getComboItems();
                // With no preset default, the first center in the combo becomes the default, so
                // the list opens on a concrete center whenever the combo offers one.
                if ((defaultValues == null || defaultValues.isEmpty()) && comboItems != null && !comboItems.isEmpty())
                {
                    comFilter.setDefaultValue(comboItems.get(0).getValue());
                }
                // Once "ssc" is cached, it overrides the filter default on later inits, so a
                // center picked by search survives a rebuild of the panel; on the first init the
                // default value is cached as text instead.
                String ssc = this.getPageCache().get("ssc");
                if (this.getPageCache().get("ssc") == null)
                {
                    this.getPageCache().put("ssc", comFilter.getDefaultValues().get(0) + "");
                }
                else
                {
                    comFilter.setDefaultValue(ssc);
                }
                // 清除列表多选行
                BillList billListAp = this.getControl("billlistap");
                if (billListAp != null)
                {
                    billListAp.clearSelection();
                }
            }
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args)
    {
        super.beforeCreateListDataProvider(args);

        // Wraps the standard provider: each requested page is loaded as usual and then enriched
        // with the computed columns before being returned.
        args.setListDataProvider(new ListDataProvider()
        {
            @Override
            public DynamicObjectCollection getData(int start, int limit)
            {
                // 动态生成质检完成率
                DynamicObjectCollection dynObjs = super.getData(start, limit);
                // The two string properties are added to the row type of each loaded page so that
                // the computed rates can be set on rows that have no such stored fields.
                dynObjs.getDynamicObjectType().addProperty(new DynamicSimpleProperty("cmplrate", String.class, null));
                dynObjs.getDynamicObjectType().addProperty(new DynamicSimpleProperty("reformrate", String.class, null));
                // The "#%" pattern multiplies by 100 and drops decimals, e.g. 0.63 is shown as
                // "63%".
                DecimalFormat format = new DecimalFormat("#%");
                for (DynamicObject library : dynObjs)
                {
                    BigDecimal cmplNum = BigDecimal.valueOf(library.getLong("completednum"));
                    BigDecimal totalNum = BigDecimal.valueOf(library.getInt("totalnum"));
                    BigDecimal reformNum = BigDecimal.valueOf(library.getInt("reformnum"));
                    // A zero total would make divide throw, so such rows show "--" for both rates
                    // and an empty description.
                    if (totalNum.compareTo(BigDecimal.ZERO) != 0)
                    {
                        // Rate in percent units for the comparison: reformnum 3 of totalnum 8
                        // gives 0.375, rounded HALF_UP to 0.38, times 100 is 38.00.
                        BigDecimal reformrate = reformNum.divide(totalNum, 2, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
                        // Completion rate as a two-decimal ratio, e.g. 5 of 8 completed gives
                        // 0.625, rounded to 0.63 and shown as "63%".
                        library.set("cmplrate", format.format(cmplNum.divide(totalNum, 2, RoundingMode.HALF_UP)));
                        library.set("reformrate", format.format(reformNum.divide(totalNum, 2, RoundingMode.HALF_UP)));
                        String schemeReformRate = library.getString("smartcheckscheme.reformrate");
                        // The scheme's reformrate string is parsed as a BigDecimal in percent
                        // units; with a threshold of 30, the 38.00 above is higher and the row
                        // gets the second-sampling advice.
                        if (reformrate.compareTo(new BigDecimal(schemeReformRate)) > 0)
                        {
                            library.set("description", ResManager.loadKDString("整改率过高，建议进行二次抽检",
                                    "SmartSchemeManagementListPlugin_9", systemType));
                        }
                        else
                        {
                            // Explicitly blanked so a row under the threshold shows no advice.
                            library.set("description", "");
                        }
                    }
                    else
                    {
                        library.set("cmplrate", "--");
                        library.set("reformrate", "--");
                        library.set("description", "");
                    }
                }
                return dynObjs;
            }
        });
    }

    /**
     * 监听筛选面板事件
     *
     * @param event
     */
    @Override
    public void click(SearchClickEvent event)
    {
        // The common filter map carries parallel "FieldName" and "Value" lists; the branches form
        // an else-if chain, so only the first matching field among center, createtime and state is
        // handled in one search.
        Map<String, List<Object>> currentCommonFilter = event.getCurrentCommonFilter();
        if (currentCommonFilter != null && currentCommonFilter.get("FieldName").contains("smartcheckscheme.ssccenter.id"))
        {
            // The first selected value becomes the cached center id, and the scheme labels are
            // reloaded for that center right away.
            this.getPageCache().put("ssc", currentCommonFilter.get("Value").get(0) + "");
            initScheme();
        }
        else if (currentCommonFilter != null && currentCommonFilter.get("FieldName").contains("createtime"))
        {
            QFilter createTimeFilter = event.getQFilter("createtime");
            if (createTimeFilter != null)
            {
                // The filter is cached in serialized form so setFilter can rebuild it on each
                // later list load; a cleared filter removes the cache entry so it is no longer
                // applied.
                this.getPageCache().put("createtimefilter", createTimeFilter.toSerializedString());
            }
            else
            {
                this.getPageCache().remove("createtimefilter");
            }
        }
        else if (currentCommonFilter != null && currentCommonFilter.get("FieldName").contains("state"))
        {
            QFilter stateFilter = event.getQFilter("state");
            if (stateFilter != null)
            {
                this.getPageCache().put("stateFilter", stateFilter.toSerializedString());
            }
            else
            {
                this.getPageCache().remove("stateFilter");
            }
        }
        // The refresh reloads the list, which calls setFilter again with the values just cached.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 列表加载，设置质检组织的过滤条件，在此之前已经设置完默认质检组织
     */
    @Override
    public void setFilter(SetFilterEvent event)
    {
        super.setFilter(event);
        List<QFilter> filters = event.getQFilters();
        String ssc = this.getPageCache().get("ssc");
        String createTimeFilter = this.getPageCache().get("createtimefilter");
        String stateFilter = this.getPageCache().get("stateFilter");
        // The center condition is always added and parses the cached "ssc" as a long, so
        // filterContainerInit or a search must have stored a numeric id before the list loads.
        QFilter qFilter = new QFilter("smartcheckscheme.ssccenter.id", "=", Long.parseLong(ssc));
        if (StringUtils.isNotBlank(createTimeFilter))
        {
            // Cached createtime and state conditions are ANDed onto the center condition, so all
            // three narrow the same query.
            qFilter.and(QFilter.fromSerializedString(createTimeFilter));
        }
        if (StringUtils.isNotBlank(stateFilter))
        {
            qFilter.and(QFilter.fromSerializedString(stateFilter));
        }
        filters.add(qFilter);
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // Reloads the scheme labels and the model's scheme id after each data bind, keeping them
        // in step with the current center.
        initScheme();
    }

    @Override
    public void click(EventObject e)
    {
        super.click(e);
        // Only "algorithmdetail" has a branch here; the edit and implement buttons registered in
        // initialize are passed to the base click only.
        String clickKey = ((Control) e.getSource()).getKey();
        if (clickKey.equals("algorithmdetail"))
        {
            // Opens the algorithm report form task_smartschemealgorithm as a modal window.
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            reportShowParameter.setFormId("task_smartschemealgorithm");
            reportShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(reportShowParameter);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event)
    {
        // Only the "number" column hyperlink does anything; it opens quality task management for
        // that row.
        String clickKey = event.getFieldName();
        if (clickKey.equals("number"))
        {
            openQualityManagement(event);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event)
    {
        super.afterDoOperation(event);
        // Follow-up actions run only when the operation returned a result and it succeeded.
        if (event.getOperationResult() == null || !event.getOperationResult().isSuccess())
        {
            return;
        }
        BillList billList = this.getControl("billlistap");
        switch (event.getOperateKey())
        {
            case "reimplement":
                //重新执行
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Re-running needs exactly one selected library row; zero or several rows stop
                // with a hint before any confirm box is shown.
                if (selectedRows == null || selectedRows.size() == 0)
                {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择您要执行的一条数据。",
                            "SmartSchemeManagementListPlugin_12", systemType));
                    return;
                }
                if (selectedRows.size() > 1)
                {
                    this.getView().showTipNotification(ResManager.loadKDString("一次只能执行一个质检方案。",
                            "SmartSchemeManagementListPlugin_13", systemType));
                    return;
                }
                // The callback id "reimplement" is what confirmCallBack matches to run the scheme
                // of the selected row.
                ConfirmCallBackListener reimplement = new ConfirmCallBackListener("reimplement", this);
                this.getView().showConfirm(ResManager.loadKDString("立即执行将产生质检任务，确认要产生质检任务吗？",
                        "SmartSchemeManagementListPlugin_1", systemType), MessageBoxOptions.OKCancel, reimplement);
                break;
            case "implement":
                //首次执行
                if (StringUtils.isBlank(this.getModel().getValue("smartcheckscheme") + ""))
                {
                    this.getView().showTipNotification(ResManager.loadKDString("请先编辑智能质检方案。",
                            "SmartSchemeManagementListPlugin_3", systemType));
                    return;
                }
                ConfirmCallBackListener implementConfirm = new ConfirmCallBackListener("implement", this);
                this.getView().showConfirm(ResManager.loadKDString("立即执行将产生质检任务，确认要产生质检任务吗？",
                        "SmartSchemeManagementListPlugin_1", systemType), MessageBoxOptions.OKCancel, implementConfirm);
                break;
            case "refresh":
                //刷新
                initScheme();
                billList.clearSelection();
                billList.refresh();
                break;
            case "edit":
                //编辑方案
                editScheme();
                break;
            case "schemedetail":
                //查看上次的质检方案
                ListSelectedRowCollection selectedRowsInfo = billList.getSelectedRows();
                if (selectedRowsInfo == null || selectedRowsInfo.size() == 0)
                {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择您要查看的一条数据。",
                            "SmartSchemeManagementListPlugin_11", systemType));
                    return;
                }
                if (selectedRowsInfo.size() > 1)
                {
                    this.getView().showTipNotification(ResManager.loadKDString("一次只能查看一个质检方案。",
                            "SmartSchemeManagementListPlugin_7", systemType));
                    return;
                }
                Object selectedLib = selectedRowsInfo.get(0).getPrimaryKeyValue();
                // The selected row's primary key is loaded as a task_qualitysamplelibrary record
                // to read the id of the scheme that produced it.
                DynamicObject lib = BusinessDataServiceHelper.loadSingle(selectedLib, "task_qualitysamplelibrary");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("task_smartscheme_setting");
                // The scheme id is passed as text under "smartcheckscheme" to the modal settings
                // form.
                showParameter.setCustomParam("smartcheckscheme", lib.get("smartcheckscheme.id") + "");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event)
    {
        super.closedCallBack(event);
        // "refreshscheme" is the action id that editScheme gives its close callback, so the labels
        // reload after the scheme form closes.
        if (event.getActionId().equals("refreshscheme"))
        {
            initScheme();
        }
    }

    /**
     * 确认执行事件
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event)
    {
        super.confirmCallBack(event);
        // Both branches act only when the user answered Yes; any other result does nothing.
        if ("reimplement".equalsIgnoreCase(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult()))
        {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The selection is read again at confirm time and its first row is used;
            // afterDoOperation required exactly one row before asking.
            Object selectedLib = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject library = BusinessDataServiceHelper.loadSingle(selectedLib, "task_qualitysamplelibrary");
            executeCheck(library.get("smartcheckscheme.id") + "");
        }
        if ("implement".equalsIgnoreCase(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult()))
        {
            // The implement button is disabled before the run so it cannot be pressed again
            // meanwhile; each return path of executeCheck enables it again.
            this.getView().setEnable(Boolean.FALSE, "implement_btn");
            String smartSchemeId = this.getModel().getValue("smartcheckscheme") + "";
            executeCheck(smartSchemeId);
        }
    }

    private void executeCheck(String smartSchemeId)
    {
        // The scheme id arrives as text and must parse as a long.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(Long.parseLong(smartSchemeId), "task_smartcheckscheme");
        Map<String, Object> result = QualityCheckSchemeUtil.qualityCheckByImplement(scheme, true);
        // An empty or null result ends the run silently apart from enabling the button again.
        if (result == null || result.isEmpty())
        {
            this.getView().setEnable(Boolean.TRUE, "implement_btn");
            return;
        }
        // "num" is read as text and parsed as an int; any value of 0 or more is a success count,
        // e.g. 0 still shows "0 tasks generated", while a negative value shows the text under
        // "error".
        int num = Integer.parseInt(result.get("num") + "");
        if (num > -1)
        {
            String message = String.format(ResManager.loadKDString("智能方案已经执行结束，共生成%d条质检任务。",
                    "SmartSchemeManagementListPlugin_5", systemType), num);
            this.getView().showMessage(message);
            // After a success, the labels and list are reloaded so the new library row and its
            // rates appear.
            initScheme();
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            this.getView().setEnable(Boolean.TRUE, "implement_btn");
        }
        else
        {
            this.getView().showErrorNotification(result.get("error") + "");
            this.getView().setEnable(Boolean.TRUE, "implement_btn");
        }
    }

    /**
     * 加载智能质检方案
     */
    private void initScheme()
    {
        String sscId = this.getPageCache().get("ssc");
        // Loads the single scheme that is enabled ("1") and belongs to the cached center; only the
        // listed fields are fetched.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("ssccenter", "=", Long.parseLong(sscId)));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("task_smartcheckscheme", "id,samplingmethod,executemode," +
                "status,taskbill", new QFilter[]{filter});
        if (scheme != null)
        {
            //抽检方式
            Label samplingMethodLabel = this.getControl("samplingmethod");
            // Sampling method and execute mode are stored as codes and shown through their enums'
            // names.
            samplingMethodLabel.setText(SamplingMethodEnum.getName(scheme.getString("samplingmethod")));
            //执行频次
            Label executeModeLabel = this.getControl("executemode");
            executeModeLabel.setText(ExecuteModeEnum.getName(scheme.getString("executemode")));
            //方案状态，默认可用
            Label statusLabel = this.getControl("status");
            // The status label is a fixed "available" text because only enabled schemes pass the
            // filter.
            statusLabel.setText(ResManager.loadKDString("可用", "SmartSchemeManagementListPlugin_14", systemType));

            // The scheme id kept in the model is what the implement, edit and confirm paths read
            // later.
            this.getModel().setValue("smartcheckscheme", scheme.get("id"));

            //任务单据
            StringBuilder taskBillsName = new StringBuilder();
            // Each taskbill entry points to a bill type through fbasedataid; their localized names
            // are joined with ';', and entries without a reference are skipped.
            scheme.getDynamicObjectCollection("taskbill").forEach(bill ->
            {
                if (bill.get("fbasedataid") != null)
                {
                    taskBillsName.append(((DynamicObject) bill.get("fbasedataid")).getLocaleString("name").getLocaleValue()).append(';');
                }
            });
            // The trailing ';' is cut off, e.g. "A;B;" becomes "A;B"; when no names were collected
            // the label is not touched and keeps its earlier text.
            if (taskBillsName.length() > 0)
            {
                Label taskBillLabel = this.getControl("taskbill");
                taskBillLabel.setText(taskBillsName.substring(0, taskBillsName.length() - 1));
            }
        }
        else
        {
            //抽检方式
            Label samplingMethodLabel = this.getControl("samplingmethod");
            samplingMethodLabel.setText("");
            //执行频次
            Label executeModeLabel = this.getControl("executemode");
            executeModeLabel.setText("");
            //方案状态
            Label statusLabel = this.getControl("status");
            statusLabel.setText("");

            this.getModel().setValue("smartcheckscheme", "");

            //任务单据
            Label taskBillLabel = this.getControl("taskbill");
            taskBillLabel.setText("");
        }
    }

    /**
     * 编辑智能方案
     */
    private void editScheme()
    {
        // The current scheme id as text decides between creating and editing the scheme form.
        String smartCheckScheme = this.getModel().getValue("smartcheckscheme") + "";
        OperationStatus status;
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // The cached center id is handed to the scheme form as custom parameter "ssc".
        baseShowParameter.setCustomParam("ssc", this.getPageCache().get("ssc"));
        if (StringUtils.isNotBlank(smartCheckScheme))
        {
            // A scheme already referenced by any sample library row is not edited in place: the
            // form opens in ADDNEW status with no pk, and only a scheme without library rows opens
            // in EDIT with its id.
            QFilter filter = new QFilter("smartcheckscheme", "=", Long.parseLong(smartCheckScheme));
            boolean exist = QueryServiceHelper.exists("task_qualitysamplelibrary", new QFilter[]{filter});
            if (exist)
            {
                //修改
                status = OperationStatus.ADDNEW;
            }
            else
            {
                //编辑
                status = OperationStatus.EDIT;
                baseShowParameter.setPkId(Long.parseLong(smartCheckScheme));
            }
        }
        else
        {
            //新增
            status = OperationStatus.ADDNEW;
        }
        baseShowParameter.setFormId("task_smartcheckscheme");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(status);
        // The close callback with id "refreshscheme" makes closedCallBack reload the labels when
        // the tab closes.
        CloseCallBack close = new CloseCallBack(this, "refreshscheme");
        baseShowParameter.setCloseCallBack(close);
        this.getView().showForm(baseShowParameter);
    }


    /**
     * 打开质检任务管理
     *
     * @param event
     */
    private void openQualityManagement(HyperLinkClickEvent event)
    {
        // The clicked row is acted on only if it is also among the selected rows; otherwise
        // nothing opens.
        ListSelectedRow row = getSelectedRow(event.getRowIndex());
        if (row == null)
        {
            return;
        }
        Object libId = row.getPrimaryKeyValue();
        DynamicObject library = BusinessDataServiceHelper.loadSingle(libId, "task_qualitysamplelibrary");
        Map<String, Object> params = new HashMap<>(16);
        String sampleLibNumber = library.getString("number");
        String sampleLibState = library.getString("state");
        // Task type, scheme name and center are read from the scheme the library row references.
        DynamicObject checkScheme = (DynamicObject) library.get("smartcheckscheme");
       String qualitychecktasktype = checkScheme.getString("qualitychecktasktype.id");
       String checkschemename = checkScheme.getString("name");
       Long sscId = checkScheme.getLong("ssccenter.id");
        List<Object> sscIds = Collections.singletonList(sscId);
        // The library state is mapped to a task pool type; the completed pool reads from the
        // history bill task_taskhistory, any other pool from task_task.
        String poolType = QualityCheckSchemeUtil.stateTransfer(sampleLibState);
        String billFormId = "task_task";
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType))
        {
            billFormId = "task_taskhistory";
        }
        // These custom parameters tell the management form which library, state, pool, center and
        // scheme to show; pool type and center id are passed as single-element lists.
        params.put("sampleLibid", libId + "");
        params.put("samplelibnumber", sampleLibNumber);
        params.put("sampleLibState", sampleLibState);
        params.put("pooltype", Collections.singletonList(poolType));
        params.put("qualitysscid", sscIds);
        params.put("checkschemeid", "0");
        params.put("checkschemename", checkschemename);
        params.put("qualitychecktasktype", qualitychecktasktype);
        params.put("sources", "qualitysamplelibrary");
        params.put("billformid", billFormId);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setCustomParams(params);
        // Marks the opened management list as coming from a smart scheme.
        listShowParameter.setCustomParam("issmart", "1");
        listShowParameter.setBillFormId(billFormId);
        listShowParameter.setFormId("task_doqualitymanagement");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCaption(ResManager.loadKDString("质检任务管理", "QualitySampleLibraryListPlugin_18", systemType));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 获取选中的列表行
     *
     * @param selectedIndex 列表选中的行号
     * @return 行号匹配的选中行，没有则返回null
     */
    private ListSelectedRow getSelectedRow(int selectedIndex)
    {
        // With nothing selected, a hint is shown and null returned, so the caller opens nothing.
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0)
        {
            this.getView().showTipNotification(ResManager.loadKDString("请选择您要打开的一条数据。",
                    "SmartSchemeManagementListPlugin_10", systemType));
            return null;
        }
        // Linear search for the selected row whose row key equals the clicked row index; null if
        // the clicked row is not selected.
        for (int i = 0; i < selectedRows.size(); i++)
        {
            ListSelectedRow listSelectedRow = selectedRows.get(i);
            int rowKey = listSelectedRow.getRowKey();
            if (selectedIndex == rowKey)
            {
                return selectedRows.get(i);
            }
        }
        return null;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e)
    {
        super.preOpenForm(e);
        // On product version "5.0", a group license check for this list form runs first.
        String version = LicenseServiceHelper.getProductVersion();
        if("5.0".equals(version)){
            SscLicenseUtil.checkGroupLicense5_0(e,"task_smartcheckschemelist");
        }
        // Collects the centers the current user may use for this list under app "som"; an empty
        // list cancels the open with a no-permission message.
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(),"task_smartcheckschemelist","som");
        if(allPermSSC.size() == 0){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。","SmartSchemeManagementListPlugin_16",
                    systemType));
        }
    }
}
