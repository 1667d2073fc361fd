/*
 * Lists every operation defined on a business entity in the operationentity grid and hands the
 * chosen one back to the caller. The entity comes from the entityNumber custom parameter. After
 * new data is created, getAllOperation loads the operation metadata and initEntryEntity writes one
 * row per operation. Clicking btn_ok runs returnData, which returns opKey and opName of the first
 * selected row to the parent view and closes the dialog.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

public class BillOperationConfigFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_ok gets a click listener here, so click handles no other key.
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String entityNumber = (String) showParam.getCustomParam("entityNumber");

        if (StringUtils.isEmpty(entityNumber)) {
            // 没有业务单据标识，不要初始化数据。
            return;
        }

        initEntryEntity(entityNumber);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if ("btn_ok".equals(key)) {
            returnData();
        }
    }

    /**
     * 单据的操作初始化
     */
    private void initEntryEntity(String entityNumber) {
        IDataModel model = this.getModel();
        ArrayList<Map<String, Object>> allOperation = getAllOperation(entityNumber);
        // All rows are created up front in one batch so the loop below can fill them by index i,
        // in the same order as the operation list.
        model.batchCreateNewEntryRow("operationentity", allOperation.size());
        int i = 0;
        // The operation name is a map from language code to text, and the current request language
        // picks the entry. For example, lang zh_CN reads nameMap.get("zh_CN"), and a language with
        // no entry leaves opname null.
        String lang = RequestContext.get().getLang().toString();
        model.beginInit();
        for (Map<String, Object> opMap : allOperation) {
            LinkedHashMap<String, String> nameMap = (LinkedHashMap<String,String>) opMap.get("name");
            model.setValue("opname", nameMap.get(lang), i);
            model.setValue("opkey", opMap.get("key"), i);
            model.setValue("optype", opMap.get("type"), i);

            i++;
        }
        model.endInit();
    }

    /**
     * 获取业务单据下所有的操作信息
     */
    private ArrayList<Map<String, Object>> getAllOperation(String entityNumber) {
        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        String entityTypeId = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
        // Each operation arrives as a JSON string and is parsed into a map whose name, key and
        // type entries initEntryEntity reads.
        List<String> operateStrs = metadataService.loadEntityAllOperationMeta(entityTypeId);
        ArrayList<Map<String, Object>> iOperates = new ArrayList<>(operateStrs.size());
        for (String operateStr : operateStrs) {
            iOperates.add(SerializationUtils.fromJsonString(operateStr, Map.class));
        }
        return iOperates;
    }

    /**
     * 需要关闭的适合要返回被选中的行的数据
     */
    private void returnData() {
        EntryGrid entryGrid = (EntryGrid) getControl("operationentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no row selected, the dialog closes without returning anything to the parent.
        if (selectRows.length == 0) {
            this.getView().close();
            return;
        }
        Map<String, String> returnData = new HashMap<>(2);
        // Only the first selected row is used, even if several rows are selected.
        DynamicObject operationEntity = this.getModel().getEntryRowEntity("operationentity", selectRows[0]);
        String opKey = operationEntity.getString("opkey");
        String opName = operationEntity.getString("opname");
        returnData.put("opKey", opKey);
        returnData.put("opName", opName);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

}
