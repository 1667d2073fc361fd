/*
 * Popup that lists fields so the user can pick one. The opener passes fieldValue as a list of maps
 * holding fieldnumber, fieldname and ispreset, and each map fills one new entry row. On btnok, the
 * first selected row's name and number go back to the parent as a map and the form closes. If no
 * row is selected, an error is shown instead.
 */
package kd.ssc.task.formplugin.workbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SelectFieldFormPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";
    private static final  String KEY_ENTRY = "entryentity";

    @Override
    public void initialize() {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        Object fieldJson = param.getCustomParam("fieldValue");
        // Anything that is not a List, including a missing param, counts as empty, so no rows are
        // created.
        List<Map<String, Object>> items = fieldJson instanceof List ? (List<Map<String, Object>>)fieldJson : new ArrayList<>();
        if (items.size() > 0) {
            IDataModel model = this.getModel();
            // Rows are created in one batch and then filled through the returned indexes in list
            // order.
            int[] rowIndexs = model.batchCreateNewEntryRow(KEY_ENTRY, items.size());
            int i = 0;
            for (Map<String, Object> item: items){
                model.setValue("fieldnumber", item.get("fieldnumber"), rowIndexs[i]);
                model.setValue("fieldname", item.get("fieldname"), rowIndexs[i]);
                model.setValue("ispreset", item.get("ispreset"), rowIndexs[i]);
                i++;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // The key is lowercased before matching, so a key that differs only in case still reaches
        // BTN_OK.
        String key = ((Control)evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key){
            case (BTN_OK): {
                this.returnData();
                break;
            }
        }
    }

    private void returnData(){
        EntryGrid entryGrid = (EntryGrid)this.getControl(KEY_ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 0) {
            // When several rows are selected, only the first selected index is used.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(KEY_ENTRY, selectRows[0]);
            Map<String, String> reData = new HashMap<>();
            reData.put("name",entryRowEntity.getString("fieldname"));
            reData.put("number", entryRowEntity.getString("fieldnumber"));
            this.getView().returnDataToParent(reData);
            this.getView().close();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择数据。",
                    "SelectFieldFormPlugin_0", "ssc-task-formplugin"));
        }
    }
}
