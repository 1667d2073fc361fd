/*
 * Lets the user pick one value for a bill field from a list in entryentity. afterCreateNewData
 * fills the rows in one of two ways: from combo items passed as JSON for ComboProp and
 * BillStatusProp fields, or from the id and name of records of the base data entity baseName for
 * BasedataProp fields. The ok button or toolbar item, or a double-click on a row, returns the
 * focused row's itemvalue and itemname to the parent and closes the dialog; cancel only closes it.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;

/**
 * @Description 单据属性值选择列表
 */
public class BillTypeComparingValueListPlugin
        extends AbstractFormPlugin
        implements ClickListener, RowClickEventListener {
    public BillTypeComparingValueListPlugin() {
    }

    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Button btn = (Button) this.getView().getControl("btncancel");
        btn.addClickListener(this);
        btn = (Button) this.getView().getControl("btnok");
        btn.addClickListener(this);
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
    }

    /**
     * Handles the same btnok and btncancel keys as click, for when they arrive as item clicks; key
     * matching ignores case.
     */
    public void itemClick(ItemClickEvent evt) {
        if ("btnok".equalsIgnoreCase(evt.getItemKey())) {
            getView().returnDataToParent(getCurrentSelector());
            getView().close();
        } else if ("btncancel".equalsIgnoreCase(evt.getItemKey())) {
            getView().close();
        }
    }

    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            getView().returnDataToParent(getCurrentSelector());
            getView().close();
        } else if ("btncancel".equalsIgnoreCase(c.getKey())) {
            getView().close();
        }
    }

    public void afterCreateNewData(EventObject evt) {
        IDataModel model = this.getModel();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String combovalue = (String) customParams.get("combovalue");
        String fieldselectkey = (String) customParams.get("fieldselectkey");
        String baseName = (String) customParams.get("baseName");
        String fieldtype = (String) customParams.get("fieldtype");
        // combovalue maps each field key to its list of items. After JSON parsing each item is a
        // plain map, which is why the loop reads value and name by key.
        Map<String, List<ValueMapItem>> comboMap = (Map) SerializationUtils.fromJsonString(combovalue, Map.class);
        if ("ComboProp".equals(fieldtype) || "BillStatusProp".equals(fieldtype)) {
            List<ValueMapItem> valueMap = (List) comboMap.get(fieldselectkey);
            if (valueMap != null) {
                // One fewer row than items is created while the loop writes indexes 0 to size-1,
                // so this relies on the entry already holding one row. For example, three items
                // create two new rows plus the existing one.
                model.batchCreateNewEntryRow("entryentity", valueMap.size() - 1);
                for (int i = 0; i < valueMap.size(); i++) {
                    Map valueMapItem = (Map) valueMap.get(i);
                    String itemValue = (String) valueMapItem.get("value");
                    // Only the zh_CN text of the item name is shown, whatever the user's language.
                    String itemName = (String) ((Map) valueMapItem.get("name")).get("zh_CN");
                    model.setValue("itemvalue", itemValue, i);
                    model.setValue("itemname", itemName, i);
                }
            }
        } else if (baseName != null && StringUtils.equals("BasedataProp", fieldtype)) {
            ORM orm = ORM.create();
            // No filter is given, so every record of baseName is listed with its id and name.
            DataSet dataset = orm.queryDataSet("tk.BillTypeComparingValueListPlugin.afterCreateNewData", baseName,"id,name", null);
            DynamicObjectCollection cc = orm.toPlainDynamicObjectCollection(dataset);
            model.batchCreateNewEntryRow("entryentity", (cc.size()-1));
            for (int i = 0; i < cc.size(); i++) {

                model.setValue("itemvalue", cc.get(i).getString("id"), i);
                model.setValue("itemname", cc.get(i).getString("name"), i);
            }
        }

    }

    public void entryRowDoubleClick(RowClickEvent evt) {
        getView().returnDataToParent(getCurrentSelector());
        getView().close();
    }

    /**
     * Reads the grid's focused row rather than checked rows. With no focus the row index is
     * negative and null is sent to the parent.
     */
    private Map<String, Object> getCurrentSelector() {
        HashMap ret = new HashMap();
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
        int row = grid.getEntryState().getFocusRow();
        if (row < 0) {
            return null;
        } else {
            ret.put("itemvalue", (String) this.getModel().getValue("itemvalue", row));
            ret.put("itemname", (String) this.getModel().getValue("itemname", row));
            return ret;
        }
    }
}
