/*
 * Drives a list of report schemes: it seeds the organization when a new scheme is opened, opens
 * the reports of a selected scheme, and generates a report from one enabled scheme. Generation
 * loads the scheme, copies its organization, period and monitor settings onto a new som_report,
 * and fills indicatortext_tag from calIndicators. calIndicators turns the scheme's monitor objects
 * into ids and lists one column per indicator entry after a fixed monitor column. It passes the
 * indicator and monitor ids to CalFormulaUtil and rekeys the results by monitor name. The column
 * list and row map are serialized separately, then wrapped together in one JSON object.
 */
package kd.ssc.task.formplugin.indicators;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.task.business.indicators.CalFormulaUtil;

/**
 * @desc 方案维护 list 插件
 */
public class ReportSchemeListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Registers item-click events from the toolbar control so the toolbar buttons reach this
        // plugin.
        addItemClickListeners("_toolbar_");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        //新增的时候，需要设置参数
        BillShowParameter showParameter = e.getParameter();

        // Only a new bill gets the organization parameter; opening an existing scheme leaves the
        // show parameter untouched.
        if (BillOperationStatus.ADDNEW == showParameter.getBillStatus()) {
            IListView listView = (IListView) this.getView();

            ControlFilters filters = listView.getControlFilters();
            // Without list control filters there is no organization to pass, so the form opens
            // without any createorg parameter.
            if (filters == null) {
                return;
            }
            List<Object> orgFilters = filters.getFilter("useorg.id");
            Object org = null;
            // Only the first value of the useorg.id filter becomes createorg; when that filter is
            // empty, org stays null and createorg is set to null even though the useorg.name
            // filter is read.
            if (CollectionUtils.isEmpty(orgFilters)) {
                orgFilters = filters.getFilter("useorg.name");
            } else {
                org = orgFilters.get(0);
            }
            showParameter.setCustomParam("createorg", org);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Opens the som_report list in a new main tab, filtered to reports whose reportscheme
        // equals the primary key of the focused row.
        if(operateKey.equals("showreport")) {
            BillList billList = (BillList) getControl("billlistap");
            // 主键
            Long id = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("som_report");
            listShowParameter.setFormId("bos_list");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            QFilter filter = new QFilter("reportscheme", "=", id);
            listShowParameter.getListFilterParameter().setFilter(filter);
            // The report list receives whatever the page cache holds under createOrg as its sscId
            // parameter.
            listShowParameter.setCustomParam("sscId",this.getPageCache().get("createOrg"));
            this.getView().showForm(listShowParameter);
        }else if ("generatereport".equals(operateKey)) {
            ListSelectedRowCollection rows = this.getSelectedRows();
            // Exactly one selected row is required; with none or several rows a tip is shown and
            // nothing is saved.
            if (rows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReportSchemeListPlugin_0", "ssc-task-formplugin"));
                return;
            }
            if (rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持单方案生成报告。", "ReportSchemeListPlugin_1", "ssc-task-formplugin"));
                return;
            }
            Object id = rows.get(0).getPrimaryKeyValue();
            DynamicObject reportScheme = BusinessDataServiceHelper.loadSingle(id, "som_reportscheme");
            // A scheme whose enable value is "0" is rejected before any report is built.
            if (reportScheme.getString("enable").equals("0")) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择启用的数据。", "ReportSchemeListPlugin_3", "ssc-task-formplugin"));
                return;
            }
            // The new report copies creator, org, period and monitor settings from the scheme and
            // links back to it through reportscheme. It always starts with billstatus "A".
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject("som_report");
            report.set("creator", reportScheme.get("creator"));
            report.set("org", reportScheme.get("org"));
            report.set("billstatus", "A");
            report.set("reportscheme", id);
            report.set("reportperiod", reportScheme.get("reportperiod"));
            report.set("monitortypeselect", reportScheme.get("monitortypeselect"));
            report.set("monitortext", reportScheme.get("monitortext"));
            // 计算指标结果
            report.set("indicatortext_tag", calIndicators((Long) id));
            // indicatortext_tag holds either the JSON from calIndicators or an empty string when
            // nothing was computed. The report is saved with default operate options, and the
            // success tip follows without inspecting the returned operation result.
            SaveServiceHelper.saveOperate("som_report", new DynamicObject[]{report}, OperateOption.create());
            this.getView().showSuccessNotification(ResManager.loadKDString("生成报告成功。", "ReportSchemeListPlugin_2", "ssc-task-formplugin"));
        }
    }

    /**
    * @desc  计算方案相关的指标
    * @param reportSchemeId 方案 id
    * @return 指标列信息与行数据的 JSON 串，无计算结果时返回空串
    */
    private String calIndicators(Long reportSchemeId) {
        // The scheme is reloaded by id. monitortypeselect doubles as the name of the multi-select
        // collection that holds the monitors, except for taskusermonitor, whose monitors are kept
        // as JSON text in taskusermonitor_tag.
        DynamicObject reportScheme = BusinessDataServiceHelper.loadSingle(reportSchemeId, "som_reportscheme");
        String monitorType = reportScheme.getString("monitortypeselect");
        List<Long> monitors  =null;
        if (!"taskusermonitor".equals(monitorType)) {
            DynamicObjectCollection dys = reportScheme.getDynamicObjectCollection(monitorType);
            monitors = dys.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
        } else {
            // Each item's value string is parsed with Long.valueOf, so "101" becomes 101, and a
            // non-numeric value throws NumberFormatException.
            List<ValueTextItem> taskUserMonitors = JSONArray.parseArray(reportScheme.getString("taskusermonitor_tag")).toJavaList(ValueTextItem.class);
             monitors = taskUserMonitors.stream().map(valueTextItem -> Long.valueOf(valueTextItem.getValue())).collect(Collectors.toList());
             // 执行人监控：监控对象存的是 task_user 主键，需转换为对应的用户主键
            QFilter idFilter = new QFilter("id", "in", monitors);
            DynamicObject[] taskUsers = BusinessDataServiceHelper.load("task_user", "entryid,userfield.id,userfield.name", new QFilter[]{idFilter});
            // The ids sent for calculation are user ids in the order the task_user rows load. Two
            // task_user rows for the same user give that user id twice.
            monitors = Arrays.stream(taskUsers).map(dynamicObject -> dynamicObject.getLong("userfield.id")).collect(Collectors.toList());
        }
        DynamicObjectCollection entry = reportScheme.getDynamicObjectCollection("entryentity");
        List<Long> indicatorIds = new ArrayList<>(entry.size());
        List<Map<String, Object>> columnInfo = new ArrayList<>(entry.size());
        // The fixed monitor column comes first, so with two indicator entries columnInfo holds
        // three maps: the monitor column, then each indicator in entry order.
        columnInfo.add(getPublicColumnInfo());
        for (DynamicObject dy : entry) {
            Map<String, Object> map = new HashMap<>();
            long id = dy.getLong("indicator_id");
            String name = dy.getString("indicator.name");
            String number = dy.getString("indicator.number");
            String type = dy.getString("indicatortype");
            indicatorIds.add(id);
            map.put("columnId", id);
            map.put("columnName",name);
            map.put("columnNumber", number);
            map.put("columnType", type);
            columnInfo.add(map);
        }
        // 计算指标
        Map<Long, String> calculated = CalFormulaUtil.calculateIndicators(indicatorIds, monitors);
        // Each key of the returned map is later looked up in a monitor id-to-name map, so it is
        // used as a monitor id. A null or empty result ends the method with an empty string.
        if (calculated == null || calculated.isEmpty()) {
            return "";
        }

        Map<String, String> result = null;

        Map<Object, String> monitor = null;
        if (!"taskusermonitor".equals(monitorType)) {
            DynamicObjectCollection dys = reportScheme.getDynamicObjectCollection(monitorType);
            // This toMap has no merge function, so a primary key appearing twice in the collection
            // makes it throw IllegalStateException.
            Map<Object, String> monitorMap = dys.stream().collect(Collectors.toMap(dy -> ((DynamicObject) dy.get("fbasedataid")).getPkValue(), dy -> ((DynamicObject) dy.get("fbasedataid")).getLocaleString("name").getLocaleValue()));
            // Result keys are monitor names, so for two monitors with the same name the first value
            // is kept, and a key missing from monitorMap becomes a null key.
            result = calculated.entrySet().stream().collect(Collectors.toMap(e -> monitorMap.get(e.getKey()), Map.Entry::getValue, (a, b) -> a));

            monitor = monitorMap;
        } else {
            // The task_user rows are loaded again from the same tag, this time to map each user id
            // to the user's name.
            List<ValueTextItem> taskUserMonitors = JSONArray.parseArray(reportScheme.getString("taskusermonitor_tag")).toJavaList(ValueTextItem.class);
            List<Long> taskUserIds = taskUserMonitors.stream().map(taskUser -> Long.valueOf(taskUser.getValue())).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "in", taskUserIds);
            DynamicObject[] taskUsers = BusinessDataServiceHelper.load("task_user", "entryid,userfield.id,userfield.name", new QFilter[]{idFilter});
            // 用户主键 -> 用户名称
            Map<Object, String> monitorMap = Arrays.stream(taskUsers).collect(Collectors.toMap(d -> d.get("userfield.id"), d -> d.getString("userfield.name"), (a, b) -> a));

            // Keys of calculated that match no user id collapse into a single null key, and for
            // users sharing a name only the first value is kept.
            result = calculated.entrySet().stream().collect(Collectors.toMap(e -> monitorMap.get(e.getKey()), Map.Entry::getValue, (a, b) -> a));
        }
        // Both parts are stored as JSON strings inside the outer object, giving {"columnInfo":
        // "<array text>", "rowData": "<object text>"}, so a reader must parse each value a second
        // time.
        String columnInfoStr = SerializationUtils.toJsonString(columnInfo);
        String rowDataStr = SerializationUtils.toJsonString(result);
        Map<String, String> indicatorInfo =  new HashMap<>();
        indicatorInfo.put("columnInfo",columnInfoStr);
        indicatorInfo.put("rowData", rowDataStr);
        return SerializationUtils.toJsonString(indicatorInfo);
    }

    /**
     * Builds the leading column that names the monitor object itself. Its columnId and columnType
     * are the string "-1", while indicator columns carry the numeric indicator id and the entry's
     * indicatortype.
     */
    private Map<String, Object> getPublicColumnInfo() {
        Map<String, Object> map = new HashMap<>(5);
        map.put("columnName", ResManager.loadKDString("监控对象", "ReportSchemeListPlugin_4", "ssc-task-formplugin"));
        map.put("columnNumber", "monitor");
        map.put("columnType", "-1");
        map.put("columnId", "-1");
        return map;
    }

}
