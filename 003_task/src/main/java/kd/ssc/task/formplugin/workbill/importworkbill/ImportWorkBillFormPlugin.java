/*
 * Runs the work bill import dialog. The OK button stays disabled until an attachment upload caches
 * its URL in the page cache, and removing the attachment clears the URL and disables the button
 * again. Clicking OK asks for a Yes/No confirmation. On Yes, the cached URL and the opener's
 * numeric "userOrgId" custom parameter go to WorkBillImportHelper.importZipFile. The resulting
 * error list is returned to the parent form and the dialog closes.
 */
package kd.ssc.task.formplugin.workbill.importworkbill;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.ssc.task.business.workbill.file.WorkBillImportHelper;

public class ImportWorkBillFormPlugin extends AbstractFormPlugin implements UploadListener, ClickListener {

    private static final String BTN_OK = "btnok";

    private static final String KEY_ATTACHMENTPANEL = "attachmentpanelap";

    private static final String KEY_URL = "url";

    private static final String CALLBACKID_CONFIRM_IMPORT = "confirmImport";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
        AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl(KEY_ATTACHMENTPANEL);
        // Registering this plugin as the upload listener is what makes afterUpload and afterRemove
        // fire for the attachment panel.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new dialog has no attachment yet, so OK starts disabled and only afterUpload enables
        // it.
        getView().setEnable(Boolean.FALSE, BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        if(BTN_OK.equalsIgnoreCase(ctrl.getKey())){
            String confirmMsg = ResManager.loadKDString("本次操作会覆盖已有的工单结构，当引入工单的创建组织编码不存在时，将引入到当前业务组织，请确认是否引入？", "ImportWorkBillFormPlugin_0", "ssc-task-formplugin", new Object[0]);
            // The callback id lets confirmCallBack tell this answer apart from other message
            // boxes.
            getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_CONFIRM_IMPORT, this));
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        // Only the first uploaded entry is read, as a map of attachment properties.
        Map<String, Object> attachmentInfoMap = (Map<String, Object>)evt.getUrls()[0];
        // A null map or a missing "url" key both give an empty string instead of failing here.
        String attachmentUrl = Optional.ofNullable(attachmentInfoMap).map(map -> map.get(KEY_URL)).map(url -> url.toString()).orElse("");
        // The page cache keeps the URL across requests so confirmCallBack can read it after the
        // user answers.
        getPageCache().put(KEY_URL, attachmentUrl);
        getView().setEnable(Boolean.TRUE, BTN_OK);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        getPageCache().put(KEY_URL, "");
        getView().setEnable(Boolean.FALSE, BTN_OK);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Any answer other than Yes leaves the dialog open with nothing imported.
        if(CALLBACKID_CONFIRM_IMPORT.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes){
            FormShowParameter parameter = getView().getFormShowParameter();
            // The opener must pass "userOrgId" as a value whose text parses as a long, otherwise
            // parsing throws.
            Long userOrgId = Long.parseLong(parameter.getCustomParam("userOrgId").toString());
            String attachmentUrl = getPageCache().get(KEY_URL);
            List<String> errorMsgList = WorkBillImportHelper.importZipFile(attachmentUrl, userOrgId);
            // The helper's error list is handed to the parent, which receives it through its close
            // callback.
            getView().returnDataToParent(errorMsgList);
            getView().close();
        }
    }
}
