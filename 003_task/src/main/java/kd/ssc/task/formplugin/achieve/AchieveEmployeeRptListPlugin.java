/*
 * Backs the employee performance report list: it recalculates extra points for selected reports,
 * limits which reports are listed, and keeps the assessment plan filter in step with the chosen
 * shared service centre. After a successful "recount" operation, the selected reports are reloaded
 * and their extra points re-summed from ssc_extrapoints for each report's period, then saved in
 * one batch. The filter container's default shared service centre is stored in the page cache
 * under "SSC". The common filter columns are kept in a field so that a later search click can
 * refill the plan combo. Once a search has run, the "overclick" page-cache flag stops init from
 * reapplying defaults.
 */
package kd.ssc.task.formplugin.achieve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.formplugin.util.AchieveUtil;

/**
 * @Description 员工绩效报告-折叠，员工重算
 */
public class AchieveEmployeeRptListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(AchieveEmployeeRptListPlugin.class);
    private static final String OVERCLICK = "overclick";
    /**
     * Common filter columns captured in filterContainerInit and reused by
     * filterContainerSearchClick to refill the plan column; empty until init has run.
     */
    private List<FilterColumn> comFilters = new ArrayList<>();

    /**
     * 隐藏折叠按钮
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        OperationResult operationResult = evt.getOperationResult();
        String operateKey = evt.getOperateKey();
        IFormView view = getView();
        // Work is done only when the recount operation itself succeeded; any other operation or a
        // failed recount leaves the data untouched.
        if ("recount".equals(operateKey) && operationResult.isSuccess()) {
            // 选中行主键ids
            List<Long> selectIds = AchieveUtil.getSelectedRowIds((IListView) view);

            // With no rows selected there is no load, no save and no notification.
            if (!selectIds.isEmpty()) {
                // 员工报告中数据
                QFilter filter = new QFilter("id", "in", selectIds);
                String selectFileds = "id," +
                        "sscid," +
                        "assessplanid," +
                        "examineeid," +
                        "score," +
                        "extrapoint," +
                        "periodstart," +
                        "periodend";
                String pointSelectFields = "id," +
                        "score";
                // Only the listed fields are loaded; score and extrapoint are the ones changed and
                // written back by the save below.
                DynamicObject[] load = BusinessDataServiceHelper.load("ssc_employeeachieverpt", selectFileds,
                        new QFilter[]{filter});
                if (load != null && load.length > 0) {
                    for (DynamicObject obj : load) {
                        // 总积分／重算总积分
                        BigDecimal score = obj.getBigDecimal("score");
                        // 员工id
                        long empId = Long.parseLong(obj.getDynamicObject("examineeid").getPkValue().toString());
                        // sscid
                        long sscid = Long.parseLong(obj.getDynamicObject("sscid").getPkValue().toString());
                        // 周期
                        Date periodstart = obj.getDate("periodstart");
                        Date periodend = obj.getDate("periodend");
                        // 附加积分
                        QFilter qFilter = new QFilter("sscid", "=", sscid);
                        qFilter.and("userid", "=", empId);
                        qFilter.and("date", ">=", periodstart);
                        // Both period bounds are inclusive, so points dated on periodstart or
                        // periodend are counted.
                        qFilter.and("date", "<=", periodend);
                        // 查询附加积分
                        DynamicObjectCollection query = QueryServiceHelper.query("ssc_extrapoints", pointSelectFields,
                                new QFilter[]{qFilter});
                        // Starting at zero means a report with no matching extra-points rows ends
                        // up with extrapoint 0.
                        BigDecimal extraTotal = BigDecimal.valueOf(0);
                        if (query != null && !query.isEmpty()) {
                            for (DynamicObject dyn : query) {
                                // 附加积分合计
                                extraTotal = extraTotal.add(dyn.getBigDecimal("score"));
                            }
                        }
                        // Replaces the previously added extra points with the fresh sum, so score
                        // always equals the base score plus the current extras. Example: base 85
                        // plus old extrapoint 5 gives a stored score of 90. If new extras sum to
                        // 8, then 90 + 8 - 5 = 93 and extrapoint becomes 8. Running recount again
                        // with the same extras gives 93 - 8 + 8 = 93, so repeating it does not
                        // inflate the score.
                        score = score.add(extraTotal).subtract(obj.getBigDecimal("extrapoint"));
                        obj.set("score", score);
                        obj.set("extrapoint", extraTotal);
                    }
                    // All modified reports are saved in one call after the loop, and the list is
                    // refreshed only afterwards so the grid shows the saved values.
                    SaveServiceHelper.save(load);
                    getView().invokeOperation("refresh");
                    view.showSuccessNotification(ResManager.loadKDString("成功重算数据。",
                            "AchieveEmployeeRptListPlugin_0", "ssc-task-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 我的报告根据当前用户过滤报告
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = new ArrayList<>();
        // Checks that a coding rule is configured and enabled for the employee report entity.
        boolean rule = AchieveUtil.codeRule("ssc_employeeachieverpt");
        if (!rule) {
            // 验证是否配置编码规则
            getView().showErrorNotification(ResManager.loadKDString("未配置或已禁用绩效报告编码规则，请启用编码规则后重试。",
                    "AchieveEmployeeRptListPlugin_1", "ssc-task-formplugin", new Object[0]));
            // When the rule check fails, this constant comparison becomes the only list filter and
            // the method returns, so the "my reports" filter below is never applied.
            qFilters.add(new QFilter("1", "=", 0));
            e.setQFilters(qFilters);
            return;
        }
        // isMyRpt must be the exact string "true"; any other value, or no value, leaves the list
        // unfiltered by user.
        Map customParams = getView().getFormShowParameter().getCustomParams();

        if (customParams != null) {
            String isMyRpt = (String) customParams.get("isMyRpt");
            if (isMyRpt != null && "true".equals(isMyRpt)) {
                // Restricts rows to reports whose examinee is the logged-in user, using the
                // request user id parsed as a long.
                QFilter filter = new QFilter("examineeid", "=", Long.parseLong(RequestContext.get().getUserId()));
                qFilters.add(filter);
                e.setQFilters(qFilters);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs event) {
        super.filterContainerInit(event);
        // The local list shadows the field and is copied into it so that search clicks can reach
        // the same column objects.
        List<FilterColumn> comFilters = event.getCommonFilterColumns();
        this.comFilters = comFilters;
        // After the first search click the page cache holds overclick=true, and init returns here
        // so user choices are not replaced by defaults.
        if (isOverClick()) {
            return;
        }
        String sscId = "";
        // The plan column reads sscId, which is set only when the sscid.name column is handled
        // first. If the plan column comes earlier in the list, it gets an empty combo.
        for (FilterColumn column : comFilters) {
            CommonFilterColumn comFilter = (CommonFilterColumn) column;
            if (comFilter.getFieldName().equals("sscid.name")) {
                List<Object> defaultValues = comFilter.getDefaultValues();
                String userId = RequestContext.get().getUserId();
                List<ComboItem> allPermSSC = AchieveUtil.getAllPermSSC(Long.parseLong(userId), "ssc_employeeachieverpt");
                // With no permitted centre, "0" becomes the default only when none is set; sscId
                // stays empty, so an empty string is cached.
                if (allPermSSC == null || allPermSSC.isEmpty()) {
                    if (defaultValues == null || defaultValues.isEmpty()) {
                        // 无有权限的共享中心时默认值置为0
                        comFilter.setDefaultValue("0");
                    }
                } else {
                    if (defaultValues == null || defaultValues.isEmpty()) {
                        // The first permitted centre becomes both the filter default and the id
                        // used to load plans.
                        comFilter.setDefaultValue(allPermSSC.get(0).getValue());
                        sscId = allPermSSC.get(0).getValue();
                    } else {
                        // An existing default takes precedence, and only its first value is used.
                        sscId = String.valueOf(defaultValues.get(0));
                    }
                }
                // The cached centre is read by filterContainerSearchClick when a field other than
                // the centre is searched.
                getPageCache().put("SSC", sscId);
            }

            if (comFilter.getFieldName().equals("assessplanid.name")) {
                // 绩效方案过滤
                List<ComboItem> SchemeBySscId = new ArrayList<>(16);
                // An empty sscId leaves the plan combo with no items.
                if (!sscId.isEmpty()) {
                    SchemeBySscId = getSchemeBySscId(Long.parseLong(sscId));
                }
                comFilter.setComboItems(SchemeBySscId);
            }
        }
    }

    /**
     * 绩效方案组、考核方案过滤
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            // Expects the current filter map to contain FieldName and Value lists, each with at
            // least one String entry.
            String curFieldName = (String) currentCommonFilter.get("FieldName").get(0);
            String curValue = (String) currentCommonFilter.get("Value").get(0);
            getPageCache().put("overclick", "true");
            // When the centre itself was searched, its value is cached, and the plan combo is
            // rebuilt only if the custom filters include an assessplanid.id entry.
            if ("sscid.id".equals(curFieldName)) {
                getPageCache().put("SSC", curValue);
                Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
                // 过滤考核方案
                List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
                customfilter.forEach(filter -> {
                    String fieldName = (String) filter.get("FieldName").get(0);
                    if ("assessplanid.id".equals(fieldName)) {
                        rebuildCommonFilter(Long.parseLong(curValue), comFilters);

                    }
                });
            } else {
                // For any other searched field, the plan combo is rebuilt from the last cached
                // centre; an empty or absent cache leaves it unchanged.
                String cachedSsc = getPageCache().get("SSC");
                if (cachedSsc != null && !cachedSsc.isEmpty()) {
                    rebuildCommonFilter(Long.parseLong(cachedSsc), comFilters);
                }
            }
        }
    }

    /**
     * Replaces the plan column's combo items with the enabled plans of the given centre; it does
     * nothing when no plan column exists.
     */
    private void rebuildCommonFilter(Long sscId, List<FilterColumn> filterColumnList) {
        CommonFilterColumn groupColumn = getL5CommonFilterColumn(filterColumnList);
        if (groupColumn != null && sscId != null) {
            List<ComboItem> comboItems = getSchemeBySscId(sscId);
            groupColumn.setComboItems(comboItems);
        }
    }

    /**
     * Casts every column to CommonFilterColumn and returns the last one whose field is
     * assessplanid.name, or null if there is none.
     */
    private CommonFilterColumn getL5CommonFilterColumn(List<FilterColumn> filterColumnList) {
        CommonFilterColumn groupColumn = null;
        for (FilterColumn column : filterColumnList) {
            CommonFilterColumn commonColumn = (CommonFilterColumn) column;
            if (StringUtils.equals(commonColumn.getFieldName(), "assessplanid.name")) {
                groupColumn = commonColumn;
            }
        }
        return groupColumn;
    }

    private boolean isOverClick() {
        return StringUtils.equals(getPageCache().get("overclick"), "true");
    }

    /**
     * 根据共享中心id查询绩效方案
     *
     * @param sscId 共享中心id
     * @return 绩效方案下拉项
     */
    private static List<ComboItem> getSchemeBySscId(Long sscId) {
        // Each enabled scheme of the centre becomes one combo item, with its id as a string value
        // and its name as the caption; no matching rows yields an empty list.
        List<ComboItem> groupList = new ArrayList<>(16);
        QFilter gfilter = new QFilter("sscid", "=", sscId);
        // enable is compared with the character '1'.
        gfilter.and("enable", "=", '1');
        String selectFields = "id,name";
        DynamicObjectCollection schemes = QueryServiceHelper.query("ssc_achievescheme",
                selectFields, new QFilter[]{gfilter});
        if (schemes != null && !schemes.isEmpty()) {
            for (DynamicObject obj : schemes) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(String.valueOf(obj.getLong("id")));
                comboItem.setCaption(new LocaleString(obj.getString("name")));
                groupList.add(comboItem);
            }
        }
        return groupList;
    }
}
