/*
 * Adds a file-analysis button to a bill page and, on its first licensed click, embeds an
 * attachment-audit form in a flex panel on that page. The feature is on only when the control
 * parameter isAttachmentReview is "true" and the bill has attachments in its attachment panel.
 * initialize works this out once and keeps it in the page cache; later calls read it back. The
 * cached flag decides whether the button and panel are shown and whether a click listener is
 * added. beforeClick checks that the user holds the license before click opens the form. Opening
 * the form stores the bill id, entity number, user id and an audit flag in the page cache.
 */
package kd.ssc.task.formplugin.smartApproval.fgptas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.ssc.task.util.SSCBosUtil;

public class AttachmentReviewPlugin extends AbstractFormPlugin {


    //附件审核是否可用：参数开启且单据存在附件
    private boolean ENABLE = false;
    /**
     * Key of the button; it is also the click key checked in beforeClick and click.
     */
    private static final String BTN_FILE_ANALYSIS = "fileanalysis";
    /**
     * Flex container that shows or hides with the button and receives the embedded audit form.
     */
    private static final String FLEX_FILE_ANALYSIS = "flex_fileanalysis";
    private static final String FGPTAS_AUDIT_SHOW = "fgptas_audit_show";
    private static final String GPTFAS_PARA_ENTITY_ID = "entityid";
    private static final String GPTFAS_PARA_ENTITY_OBJECT = "entityobject";
    /**
     * Page-cache key set to "true" once the audit form has been embedded, so later clicks do not
     * open it again.
     */
    private static final String CACHE_LOAD_AUDIT = "CACHE_LOAD_AUDIT";
    /**
     * Page-cache key holding the computed flag as the text "true" or "false".
     */
    public static final String CACHE_ENABLE_REVIEW = "CACHE_ENABLE_REVIEW";


    /**
     * These keys are written to the page cache together when the audit form is shown.
     */
    private static final String CACHE_GPT_BILL_ID = "gpt.billId";
    private static final String CACHE_GPT_ENTITY_NUMBER = "gpt.entityNumber";
    private static final String CACHE_GPT_USER_ID = "gpt.userId";


    private static final String CACHE_NEED_BILL_AUDIT = "gpt.needBillAudit";


    private static final String PARA_ENTITY_ID = "entityid";
    private static final String PARA_ENTITY_OBJECT = "entityobject";
    private static final String PARA_STATUS_KEY = "statusKey";

    private static final Log log = LogFactory.getLog(AttachmentReviewPlugin.class);

    @Override
    public void initialize() {
        // ENABLE must be set here, because registerListener and afterCreateNewData only read it.
        initEnable();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Visibility and enablement follow the same flag, so a hidden button is also disabled.
        getView().setVisible(ENABLE, BTN_FILE_ANALYSIS, FLEX_FILE_ANALYSIS);
        getView().setEnable(ENABLE, BTN_FILE_ANALYSIS, FLEX_FILE_ANALYSIS);
    }

    @Override
    public void registerListener(EventObject e) {
        // With the feature off, no listener is added, so beforeClick and click never run for this
        // button.
        if (ENABLE) {
            this.addClickListeners(BTN_FILE_ANALYSIS);
        }
    }

    @Override
    public void afterBindData(EventObject e) {

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        //检测已开通授权用户
        if (BTN_FILE_ANALYSIS.equals(key)) {
            long currUserId = RequestContext.get().getCurrUserId();
            // Asks the license service whether the current user belongs to the license group with
            // this fixed id.
            LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, 618L);
            if (!licenseCheckResult.getHasLicense()) {
                // Disabling the button keeps an unlicensed user from clicking again, and
                // cancelling the event stops click from running.
                getView().setEnable(false, key);
                evt.setCancel(true);
                getView().showErrorNotification(licenseCheckResult.getMsg());
                return;
            }
            // Turns the button back on after a passed check, in case an earlier failed check
            // disabled it.
            getView().setEnable(true, key);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        //附件审核页面只加载一次
        if (BTN_FILE_ANALYSIS.equals(key)) {
            // A missing cache entry is null, which is not equal to "true", so the first click
            // loads the form.
            if (
                    !StringUtils.equalsIgnoreCase("true", this.getPageCache().get(CACHE_LOAD_AUDIT))
            ) {
                this.showAttachmentAudit();
                // The flag is written only after the form is shown.
                this.getPageCache().put(CACHE_LOAD_AUDIT, "true");
            }

        }
    }

    private void initEnable() {
        // A non-blank cached value skips the parameter and attachment lookups on later calls for
        // the same page.
        String enable = this.getPageCache().get(CACHE_ENABLE_REVIEW);
        if (StringUtils.isBlank(enable)) {
            // Any value other than "true", in any letter case, leaves the feature off.
            boolean isAttachmentReview = StringUtils.equalsIgnoreCase(
                    "true", SSCBosUtil.getCtrlParam("isAttachmentReview")
            );
            FormShowParameter fsp = this.getView().getFormShowParameter();
            // Bill type and bill id come from custom parameters that the caller put on this page's
            // show parameter.
            String formId = (String) fsp.getCustomParam("billtype");
            Object pkId = fsp.getCustomParam("billid");

            List<Map<String, Object>> attachments =
                    AttachmentServiceHelper.getAttachments(formId, pkId, "attachmentpanel");
            // For example, a parameter of "TRUE" and two attachments gives true, while a null or
            // empty attachment list gives false whatever the parameter says.
            ENABLE = isAttachmentReview && attachments != null && !attachments.isEmpty();
            // Concatenation stores the literal "true" or "false", which the else branch reads
            // back.
            this.getPageCache().put(CACHE_ENABLE_REVIEW, ENABLE + "");
        } else {
            ENABLE = StringUtils.equalsIgnoreCase("true", enable);
        }
    }

    private void showAttachmentAudit() {
            FormShowParameter fspShow = new FormShowParameter();
            fspShow.setFormId(FGPTAS_AUDIT_SHOW);
            FormShowParameter fsp = this.getView().getFormShowParameter();
            String formId = (String) fsp.getCustomParam("billtype");
            Object pkId = fsp.getCustomParam("billid");

            // The bill id goes under entityid and the bill type under entityobject.
            fspShow.setCustomParam(GPTFAS_PARA_ENTITY_ID, pkId);
            fspShow.setCustomParam(GPTFAS_PARA_ENTITY_OBJECT, formId);
            // InContainer with this target key places the audit form inside the flex panel instead
            // of a separate window.
            fspShow.getOpenStyle().setShowType(ShowType.InContainer);
            fspShow.getOpenStyle().setTargetKey(FLEX_FILE_ANALYSIS);
            this.getView().showForm(fspShow);

            Map<String, String> cache = new HashMap<>(3);
            // A missing bill id is stored as the text "null".
            cache.put(CACHE_GPT_BILL_ID, pkId + "");
            cache.put(CACHE_GPT_ENTITY_NUMBER, formId);
            cache.put(CACHE_GPT_USER_ID, RequestContext.get().getCurrUserId() + "");
            cache.put(CACHE_NEED_BILL_AUDIT, "true");
            // All four entries are added to the page cache in a single call.
            this.getPageCache().put(cache);
    }


}
