/*
 * Lets the user pick which voucher operations to run: preview, check, save and delete.
 * afterCreateNewData reads the custom params, where voucheroperation "1" hides the save and delete
 * boxes and chooseoperations pre-ticks boxes by codes 1 to 4. propertyChanged keeps preview ticked
 * whenever another box is ticked and clears the others when preview is unticked. Clicking btnok
 * returns a map with the ticked boxes' display names and VoucherBtnEnum codes to the parent, then
 * closes the form.
 */
package kd.ssc.task.formplugin.voucher;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.common.VoucherBtnEnum;

public class TaskHandleShowPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(TaskbillVoucherPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        if (customParams != null) {
            String voucheroperation = (String)customParams.get("voucheroperation");
            if ("1".equals(voucheroperation)) {
                view.setVisible(Boolean.FALSE, new String[] {"savevoucher","deletevoucher"});
            }
            String chooseoperations = (String)customParams.get("chooseoperations");
            if (chooseoperations != null) {
                // The param is a comma list, e.g. "1,3" ticks preview and save; codes outside 1 to
                // 4 match no case and are ignored.
                String[] operationArray = chooseoperations.split(",");
                List<String> chooseoperationList = Arrays.asList(operationArray);
                for (String type : chooseoperationList) {
                    switch (type) {
                        case "1":
                            model.setValue("previewvoucher", true);
                            break;
                        case "2":
                            model.setValue("checkvoucher", true);
                            break;
                        case "3":
                            model.setValue("savevoucher", true);
                            break;
                        case "4":
                            model.setValue("deletevoucher", true);
                            break;
                    }
                }
            }

        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        if ("btnok".equals(key)) {
            Boolean previewvoucher = (Boolean)model.getValue("previewvoucher");
            Boolean checkvoucher = (Boolean)model.getValue("checkvoucher");
            Boolean savevoucher = (Boolean)model.getValue("savevoucher");
            Boolean deletevoucher = (Boolean)model.getValue("deletevoucher");
            StringBuilder textvalue = new StringBuilder();
            StringBuilder code = new StringBuilder();
            // Each ticked box adds its display name and a comma; the comma left after the last
            // name is removed further down.
            textvalue.append(previewvoucher ? model.getProperty("previewvoucher").getDisplayName().getLocaleValue() + ","
                    : "");
            code.append(previewvoucher ? (VoucherBtnEnum.PREVIEW.value() + ",") : "");
            textvalue.append(checkvoucher ? model.getProperty("checkvoucher").getDisplayName().getLocaleValue() + ","
                    : "");
            code.append(checkvoucher ? (VoucherBtnEnum.CHECK.value() + ",") : "");
            textvalue.append(savevoucher ? model.getProperty("savevoucher").getDisplayName().getLocaleValue() + ","
                    : "");
            code.append(savevoucher ? (VoucherBtnEnum.SAVE.value() + ","): "");
            textvalue.append(deletevoucher ? model.getProperty("deletevoucher").getDisplayName().getLocaleValue() + ","
                    : "");
            // The delete code gets no trailing comma while the others do, e.g. preview and save
            // ticked give code PREVIEW value + "," + SAVE value + ",", and text "Preview,Save"
            // once trimmed.
            code.append(deletevoucher ? (VoucherBtnEnum.DELETE.value()) : "");
            Map<String, String> map = new HashMap<>();
            if (textvalue.length() > 0)
            {
                // Only the last comma of the text is removed; nothing is ticked when it is empty,
                // so there is none to remove.
                textvalue.deleteCharAt(textvalue.lastIndexOf(","));
            }
            map.put("textvalue", textvalue.toString());
            map.put("code",code.toString());
            log.info("TaskHandleShowPlugin 回传给业务单据map:" + map);
            this.getView().returnDataToParent(map);
            view.close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first change in the set is examined, and its new value is read as a Boolean.
        ChangeData changeData = e.getChangeSet()[0];
        Boolean newValue = (Boolean)changeData.getNewValue();
        // 校验，保存，删除 -> 预览
        if ("checkvoucher".equals(propName) || "savevoucher".equals(propName) || "deletevoucher".equals(propName)) {
            // Ticking check, save or delete forces preview on, since those operations depend on
            // it.
            if (newValue) {
                model.setValue("previewvoucher", true);
            }
        } else if ("previewvoucher".equals(propName)) {
            // 取消预览 -> 校验，保存，删除 = false
            if (!newValue) {
                Boolean checkvoucher = (Boolean)model.getValue("checkvoucher");
                Boolean savevoucher = (Boolean)model.getValue("savevoucher");
                Boolean deletevoucher = (Boolean)model.getValue("deletevoucher");
                // The three boxes are set to false only when at least one is ticked, avoiding
                // needless model updates.
                if (checkvoucher || savevoucher || deletevoucher) {
                    model.setValue("checkvoucher", false);
                    model.setValue("savevoucher", false);
                    model.setValue("deletevoucher", false);
                }
            }
        }

    }

}
