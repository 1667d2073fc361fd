/*
 * List plugin for the invoice variety mapping records. Before an enable status conversion, it
 * checks each selected row's trimmed source invoice variety code against records that are already
 * enabled and against the other selected rows, and cancels the operation on any clash. A toolbar
 * item reloads every enabled mapping into a distributed cache as a map from source code to target
 * code. When no enabled mapping exists, it writes a task log record instead and leaves the cache
 * untouched.
 */
package kd.ssc.task.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.dto.TaskLogRecordDTO;
import kd.ssc.task.face.TaskLogFacade;
import kd.ssc.task.ierp.TaskLogFacadeImpl;

/**
 * description: 对动态表单中的操作栏按钮进行重写
 *
 */

public class InvoiceVarietyMapListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(InvoiceVarietyMapListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //判断操作
        String operate = args.getSource().getClass().getName();
        // The match is on the exact class name, so a subclass of StatusConvert would skip this
        // check.
        if ("kd.bos.entity.operate.StatusConvert".equals(operate)) {
            String type = ((StatusConvert) args.getSource()).getType();
            // Only enabling is checked; disabling and other conversion types pass through
            // unchanged.
            if ("enable".equals(type)) {
                ListSelectedRowCollection selectedRows = this.<BillList>getControl("billlistap").getSelectedRows();
                //判断是否有源发票种类相同且启用的数据；
                Map<String, Object> selectedCodes = new HashMap<String, Object>();
                // selectedCodes catches clashes inside the selection itself. For example, if rows
                // A and B both have code "01", putting A returns null and putting B returns A's
                // key, which differs from B's, so B is flagged.
                for (ListSelectedRow selectedRow : selectedRows) {
                    Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                    // True only when the store holds no enabled record with the same trimmed
                    // source code.
                    boolean uniqueSourceInvoiceCode = isUniqueSourceInvoiceCode(primaryKeyValue);
                    String sourceCode = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "task_invoicevarietymap", "sourceinvoicevarietycode")
                            .getString("sourceinvoicevarietycode").trim();
                    Object previousKey = selectedCodes.put(sourceCode, primaryKeyValue);
                    if (previousKey != null && !previousKey.equals(primaryKeyValue)) {
                        uniqueSourceInvoiceCode = false;
                    }
                    // The loop keeps running after cancelling, so every clashing row shows its own
                    // tip.
                    if (!uniqueSourceInvoiceCode) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "启用失败，存在已启用且源发票种类编号相同的数据！", "InvoiceVarietyMapListPlugin_0", "ssc-task-formplugin"));
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * 绑定点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Other toolbar items are ignored here.
        if ("freshcache".equals(key)) {
            freshCache();
        }
    }

    /**
     * 刷新缓存
     */
    private void freshCache() {
        Map<String, String> map = new HashMap<String, String>();
        // Only enabled mappings go into the cache, and the enable flag is matched as the string
        // "1".
        QFilter filter = new QFilter("enable", "=", "1");
        QFilter[] filters = {filter};
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("task_invoicevarietymap", "id,sourceinvoicevarietycode,targetinvoicevarietycode", filters);
        // A null or empty result logs an error, saves an "invoice" task log record for freshCache
        // and warns the user; the cached map keeps its previous contents.
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            logger.error("发票种类映射表为空！");
            TaskLogRecordDTO taskLogRecordDTO = new TaskLogRecordDTO();
            TaskLogFacade taskLogFacade = new TaskLogFacadeImpl();
            taskLogRecordDTO.setErrorMsg(ResManager.loadKDString("发票种类映射表为空或没有启用的数据！", "InvoiceVarietyMapListPlugin_1", "ssc-task-formplugin"));
            taskLogRecordDTO.setErrorStack("kd/ssc/task/formplugin/InvoiceVarietyMapListPlugin.java:75");
            taskLogRecordDTO.setType("invoice");
            taskLogRecordDTO.setMethod("freshCache");
            taskLogRecordDTO.setAppId("ssc-task");
            taskLogFacade.saveTaskLogRecord(taskLogRecordDTO);
            this.getView().showTipNotification(ResManager.loadKDString("发票种类映射表为空或没有启用的数据！", "InvoiceVarietyMapListPlugin_1", "ssc-task-formplugin"));
        } else {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // Both codes are trimmed. If two enabled rows share a source code, the later one
                // in the query result overwrites the earlier one.
                map.put(dynamicObject.getString("sourceinvoicevarietycode").trim(), dynamicObject.getString("targetinvoicevarietycode").trim());
            }
            // The whole map is stored under the key "invoicevarietymap", replacing what was cached
            // before.
            SscDistributeCache.put("invoicevarietymap", map);
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新缓存成功！", "InvoiceVarietyMapListPlugin_2", "ssc-task-formplugin"));
        }
    }

    /**
     * Loads the record's source code, then queries enabled records with that trimmed code. It
     * returns true only when the query finds none; any match, of any id, gives false.
     */
    private boolean isUniqueSourceInvoiceCode(Object primaryKeyValue) {
        //源发票种类编号
        DynamicObject sourceinvoicevarietycode = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "task_invoicevarietymap", "sourceinvoicevarietycode");

        QFilter filter1 = new QFilter("sourceinvoicevarietycode", "=", sourceinvoicevarietycode.getString("sourceinvoicevarietycode").trim());
        QFilter filter2 = new QFilter("enable", "=", "1");
        QFilter[] filters = {filter1, filter2};
        DynamicObjectCollection result = QueryServiceHelper.query("task_invoicevarietymap", "id", filters);

        if (result == null || result.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

}
