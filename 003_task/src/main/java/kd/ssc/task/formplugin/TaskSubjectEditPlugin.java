/*
 * Lets a user compose a subject text for a source bill from entry rows, where each row picks one
 * field of that bill and adds optional text before and after it. After binding, the entity number
 * passed in the custom parameter "entryNumber" drives createComboItems. That method fills the
 * "billfield" dropdown with the entity's filter fields and caches a field-to-caption map as JSON
 * in the page cache. Each change to a row's field, pre-text or post-text, and each row deletion,
 * rebuilds "remark" from all rows through setNumber, which reads that cached map. The OK button
 * saves and hands the composed text and the saved id back to the parent form.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class TaskSubjectEditPlugin extends AbstractFormPlugin implements ItemClickListener {
    private static final String CACHE_COMBOITEMSMAP = "comboItemsMap";
    private static final String PROP_BILLFIELD = "billfield";
    private static final String PROP_PRETEXT = "pretext";
    private static final String PROP_POSTTEXT = "posttext";

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin as click listener on the cancel and OK buttons; without this,
        // click() would never receive their events.
        Button cancel = (Button)getControl("cancel");
        cancel.addClickListener(this);
        Button ok = (Button)getControl("ok");
        ok.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = getView();
        String entityNumber = (String)view.getFormShowParameter().getCustomParam("entryNumber");
        // An empty or missing entity number leaves the dropdown unfilled and switches the form to
        // view status, so nothing can be edited.
        if (StringUtils.isEmpty(entityNumber)) {
            view.showErrorNotification(ResManager.loadKDString("未绑定来源单据", "TaskSubjectEditPlugin_0", "ssc-task-formplugin", new Object[0]));
            view.setStatus(OperationStatus.VIEW);
        } else {
            List<ComboItem> comboItems = this.createComboItems(entityNumber);
            ComboEdit comboEdit = (ComboEdit)this.getControl("billfield");
            comboEdit.setComboItems(comboItems);
        }
    }

    /**
     * Builds one combo item per filter field of the entity's metadata, with the full field name as
     * value and the full field caption as text. The same pairs go into a map so a caption can be
     * found from a stored value later; a repeated field name keeps the last caption.
     */
    private List<ComboItem> createComboItems(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityTypeUtil typeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = typeUtil.getFilterFields(entityType, false);
        List<ComboItem> comboItems = new ArrayList(filterFields.size());
        Map<String, String> comboItemsMap = new HashMap(filterFields.size());

        for (FilterField filterField : filterFields) {
            LocaleString caption = new LocaleString();
            caption.setLocaleValue(filterField.getFullFieldCaption());
            String fullFieldName = filterField.getFullFieldName();
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(caption);
            comboItem.setValue(fullFieldName);
            comboItems.add(comboItem);
            comboItemsMap.put(fullFieldName, caption.getLocaleValue());
        }

        // The map is stored as a JSON string, and setNumber deserializes it on every rebuild, so
        // this must have run before any row edit.
        this.getPageCache().put("comboItemsMap", SerializationUtils.toJsonString(comboItemsMap));
        return comboItems;
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        // Pre-text, post-text and field changes all lead to the same rebuild of the composed text.
        if (!"pretext".equalsIgnoreCase(propName) && !"posttext".equalsIgnoreCase(propName)) {
            if ("billfield".equalsIgnoreCase(propName)) {
                this.setNumber(model, true);
            }
        } else {
            this.setNumber(model, false);
        }

    }

    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        IDataModel model = getModel();
        String key = c.getKey();
        Map<String, String> retMap = new HashMap<>();
        if ("cancel".equals(key)) {
            getView().close();
        } else if ("ok".equals(key)) {
            String remark = (String)model.getValue("remark");
            OperationStatus state = getView().getFormShowParameter().getStatus();
            OperationResult result = null;
            // Save runs only when the composed text is non-empty or the form was opened in edit
            // status; otherwise result stays null and the OK click leaves the dialog open.
            if (StringUtils.isNotEmpty(remark)) {
                result = getView().invokeOperation("save");
            } else if (OperationStatus.EDIT == state) {
                result = getView().invokeOperation("save");
            }

            // On success the parent receives "number" (the composed remark) and "id" (the first
            // saved primary key), then the dialog closes; a failed save keeps it open.
            if (result != null && result.isSuccess()) {
                String number = String.valueOf(model.getValue("remark"));
                String id = String.valueOf(result.getSuccessPkIds().get(0));
                retMap.put("number", number);
                retMap.put("id", id);
                getView().returnDataToParent(retMap);
                getView().close();
            }
        }

    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Removing a row changes the composed text, so it is rebuilt from the remaining rows.
        super.afterDeleteRow(e);
        IDataModel model = getModel();
        this.setNumber(model, true);
    }

    /**
     * Rebuilds "remark" by joining, row by row in order, pre-text + field caption + post-text,
     * with '-' between rows and empty parts skipped; with no rows the remark is cleared. Example:
     * row 0 with pre-text "No." and a field captioned "Code", row 1 with a field captioned "Date"
     * and post-text ")", give "No.Code-Date)".
     */
    private void setNumber(IDataModel model, boolean flag) {
        String newappendnumber;
        StringBuffer appendnumber = new StringBuffer();
        int size = model.getEntryRowCount("entryentity");
        if (size == 0) {
            model.setValue("remark", (Object)null);
        } else {
            String comboItemsMapStr = (String)this.getPageCache().get("comboItemsMap");
            // Captions come from the map cached by createComboItems; a field value not found in it
            // adds nothing.
            Map<String, String> comboItemsMap = (Map)SerializationUtils.fromJsonString(comboItemsMapStr, Map.class);

            for(int i = 0; i < size; ++i) {
                if (i != 0) {
                    appendnumber.append('-');
                }

                String pretext = (String)model.getValue("pretext", i);
                String posttext = (String)model.getValue("posttext", i);
                if (StringUtils.isNotEmpty(pretext)) {
                    appendnumber.append(pretext);
                }

                String fieldNumber = (String)model.getValue("billfield", i);
                String fieldName = (String)comboItemsMap.get(fieldNumber);
                if (StringUtils.isNotEmpty(fieldName)) {
                    appendnumber.append(fieldName);
                }

                if (StringUtils.isNotEmpty(posttext)) {
                    appendnumber.append(posttext);
                }
                // Only the written value loses a trailing '-', not the buffer, so rows "A", empty,
                // "B" give "A" after row 1 but "A--B" after row 2.
                String oldappendnumber = appendnumber + "";
                if ( oldappendnumber.endsWith("-") ) {
                    newappendnumber = oldappendnumber.substring(0,oldappendnumber.length()-1);
                }
                else{
                    newappendnumber = oldappendnumber;
                }
                // The remark is written after every row, so the value that stays is the one from
                // the last row.
                model.setValue("remark", newappendnumber);
            }

        }
    }
}
