/*
 * Prepares and validates task rule rows during a data import. initImportData runs once per import:
 * it finds the sharing center's org id and stamps it on every row. It also loads, keyed by bound
 * bill number, the bill metadata, the effective task-bill orgs and the data-insight schemas.
 * beforeImportData then checks each row against those maps and the cached center id. For this to
 * work, initImportData must run before any row is checked.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.business.task.TaskRule4ImptEditHelper;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

/**
 * 导入数据时的操作
 */
public class TaskRule4ImptEditPlugin extends AbstractBillPlugIn {
    private static final Log log = LogFactory.getLog(TaskRule4ImptEditPlugin.class);
    /**
     * Enabled bill or base form metadata, keyed by form number. Filled in initImportData and
     * passed to checkTaskBill for each row.
     */
    Map<String, DynamicObject> number2BindBillMap;
    /**
     * For each bound bill number, the set of org ids taken from its effective task bills. Used by
     * checkOrg4Ssc.
     */
    Map<String, Set<Long>> bindBill2TaskBillOrgsMap;
    /**
     * Data-insight schemas whose source entity is one of the imported bills, keyed by schema
     * number.
     */
    Map<String, DynamicObject> number2DataInsightMap;

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // 设置中心
        String sscNumber = SscDistributeCache.get("sscNumber");
        DynamicObject ssc = QueryServiceHelper.queryOne("bos_org", "id",
                new QFilter("number", "=", sscNumber).toArray());
        // The id is stored in the page cache as a string, and beforeImportData parses it back to a
        // long for each row.
        this.getPageCache().put("sscId", ssc.getString("id"));
        // 单据标识
        HashSet<String> bindBillNumbers = new HashSet<>();
        // 设置数据处理
        for (Map<String, Object> rowMap : e.getSourceDataList()) {
            JSONObject row = (JSONObject) rowMap;
            bindBillNumbers.add(row.getJSONObject("bindbill").getString("number"));
            // Every row's sharing center is overwritten with the current center, whatever the
            // import file contained.
            row.getJSONObject("ssccenter").put("id", ssc.getString("id"));
        }

        // 单据标识
        DynamicObject[] bills = BusinessDataServiceHelper.load("bos_formmeta", "id,number,enable,name",
                new QFilter[]{new QFilter("number", "in", bindBillNumbers),
                        new QFilter("modeltype", "in", Arrays.asList("BillFormModel", "BaseFormModel")),
                        new QFilter("enabled", "=", "1")});
        // Collectors.toMap throws IllegalStateException if two loaded forms share a number.
        number2BindBillMap = Arrays.stream(bills).collect(Collectors.toMap(k -> k.getString("number"), v -> v));

        DynamicObjectCollection taskBills = QueryServiceHelper.query("task_taskbill", "bindbill.number,sscbillorgpar.FBasedataId",
                new QFilter("effective", "=", "1")
                        .and("bindbill.number", "in", bindBillNumbers)
                        .toArray());
        // groupingBy with toSet merges duplicate org ids. A bill with no effective task bill has
        // no key in the map at all.
        bindBill2TaskBillOrgsMap = taskBills.stream().collect(
                Collectors.groupingBy(b -> b.getString("bindbill.number"), Collectors.mapping(b -> b.getLong("sscbillorgpar.FBasedataId"), Collectors.toSet())));

        DynamicObject[] dataInsight = BusinessDataServiceHelper.load("idi_schema", "id,number,enable",
                new QFilter("sourceentitynumber.number", "in", bindBillNumbers).toArray());
        number2DataInsightMap = Arrays.stream(dataInsight).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        JSONObject row = (JSONObject) e.getSourceData();
        // 当前导入文件内，任务规则、任务名称的唯一性校验
        TaskImportHelper.checkUniqueForFieldInFile(this, "number", row.getString("number"), e);
        TaskImportHelper.checkUniqueForFieldInFile(this, "name", row.getJSONObject("name").getString(RequestContext.get().getLang().toString()), e);

        long sscId = Long.parseLong(getPageCache().get("sscId"));
        IFormView view = this.getView();
        // The checks run in a fixed order on the same event args, and the helper methods record
        // any failure there.
        TaskRule4ImptEditHelper.checkOrg4Ssc(sscId, e, view, bindBill2TaskBillOrgsMap);
        TaskRule4ImptEditHelper.checkTaskBill(sscId, e, view, number2BindBillMap);
        TaskRule4ImptEditHelper.checkTaskType(sscId, e, view);
        TaskRule4ImptEditHelper.checkCheckPoint(sscId, e, view);
        TaskRule4ImptEditHelper.checkDataInsight(e, number2DataInsightMap);
        TaskRule4ImptEditHelper.checkBizSystem(e, view);
        TaskRule4ImptEditHelper.checkFieldEntity(e);
    }
}
