/*
 * Abstract bill plug-in that builds its form data from a JSON "bizdata" custom parameter, shows
 * attachments stored under the "billID" parameter, and mirrors attachment changes to an external
 * system through the "eas" task facade from ErpFactory. initialize registers the plug-in as upload
 * listener on the attachment panel, which is what lets remove and afterUpload run. loadData and
 * createNewData deserialize the same JSON and force the entity id to billID, and afterLoadData
 * triggers createNewData so both paths run. After an upload, the temporary attachments are saved
 * and each one named in the event is sent as "add". A removed one is looked up by name and sent as
 * "delete".
 */
package kd.ssc.task.extendplugin.base;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.util.ObjectCloneUtil;

/**
 * Concrete subclasses supply the form; getAttachmentPanelKey must name a control that is an
 * AttachmentPanel, or the cast in initialize fails.
 */
public abstract class TaskExtendBill extends AbstractBillPlugIn implements UploadListener {

    private static final Log log = LogFactory.getLog(TaskExtendBill.class);

    @Override
    public void initialize() {
        super.initialize();
        AttachmentPanel atth = (AttachmentPanel) this.getControl(getAttachmentPanelKey());
        atth.addUploadListener(this);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String bizdata = (String) formShowParameter.getCustomParams().get("bizdata");
        if (bizdata != null) {
            // The binder is built from the model's entity type, so the JSON maps onto this form's
            // fields; case-insensitive matching lets property names differ from field names in
            // letter case.
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                    getModel().getDataEntityType());
            binder.setIgnoreCase(true);
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            DynamicObject dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
            // The id is overwritten with the billID parameter, so the bill keeps the external
            // bill's id whatever the JSON held; billID is assumed to be a String elsewhere.
            dataEntity.set("id", formShowParameter.getCustomParams().get("billID"));
            // When bizdata is absent the event is left untouched and normal loading proceeds.
            e.setDataEntity(dataEntity);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String bizdata = (String) formShowParameter.getCustomParams().get("bizdata");
        if (bizdata != null) {
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                    getModel().getDataEntityType());
            binder.setIgnoreCase(true);
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            DynamicObject dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
            dataEntity.set("id", formShowParameter.getCustomParams().get("billID"));
            e.setDataEntity(dataEntity);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Calling createNewData here runs the createNewData handler again, rebuilding the entity
        // from bizdata after the load.
        getModel().createNewData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billid = (String) formShowParameter.getCustomParams().get("billID");
        MainEntityType dataEntityType = getModel().getDataEntityType();
        // Attachments are looked up by entity name and the external billID, not by the model's
        // primary key.
        List<Map<String, Object>> data = AttachmentServiceHelper.getAttachments(dataEntityType.getName(), billid,
                "attachmentpanel");

        // Only a non-null result is pushed into the panel's "data" property and makes the panel
        // visible.
        if (data != null) {
            IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            clientViewProxy.setEntryProperty(getAttachmentPanelKey(), "data", data);
            this.getView().setVisible(Boolean.TRUE, new String[] {getAttachmentPanelKey()});
        }
    }

    protected void setFieldEditEnable(boolean enable, int rowindex, String... keys) {
        // Keys are cloned before use; the loop bound comes from the original array, which has the
        // same length as the copy.
        String[] copiedKeys = (String[]) ObjectCloneUtil.cloneObject(keys);
        int keyCount = keys.length;
        for (int i = 0; i < keyCount; i++) {
            String key = copiedKeys[i];
            FieldEdit field = (FieldEdit) this.getControl(key);
            // Each key must name a FieldEdit control; rowindex selects the entry row whose field
            // is enabled or disabled.
            field.setEnable(key, enable, rowindex);
        }
    }

    /**
     * Default panel key; subclasses override it to point at another attachment panel.
     */
    protected String getAttachmentPanelKey() {
        return "attachmentpanel";
    }

    /**
     * Nothing is done at upload time; syncing waits for afterUpload, once the temporary
     * attachments have been saved.
     */
    @Override
    public void upload(UploadEvent event) {
    }

    @Override
    public void remove(UploadEvent event) {
        Object[] urls = event.getUrls();
        ORM orm = ORM.create();

        for (Object obj : urls) {
            Map map = (Map) obj;

            String formID = this.getView().getEntityId();

            Object pkObj = this.getModel().getDataEntity().getPkValue();

            String attachmentName = (String) map.get("name");
            // The attachment record must match the removed file's name, this bill's primary key
            // and the form's entity id as bill type, all combined with AND.
            DynamicObject atth = orm.queryOne("bos_attachment",
                    new QFilter[] {new QFilter("fattachmentname", "=", attachmentName).and(
                            new QFilter("FInterID", "=", pkObj)), new QFilter("FBillType", "=", formID)});

            // Unmatched names are skipped; a failing sync is caught for each item, so later items
            // are still processed and the user sees the error text.
            if (atth != null) {
                try {
                    // The sync call is given an empty parameter map.
                    Map<String, Object> syncParam = new HashMap<>();
                    log.info(
                        "kd.ssc.task.extendplugin.base.TaskExtendBill.remove attachmentID:" + (Long) atth.getPkValue()
                            + ";externalBillID:"
                            + (String) this.getView().getFormShowParameter().getCustomParams().get("billID")
                            + ";syncParam" + syncParam);
                    ErpFactory.getTaskFacade("eas").synAttachmentToExternal("delete",
                        (Long) atth.getPkValue(),
                        (String) this.getView().getFormShowParameter().getCustomParams().get("billID"), syncParam);
                    log.info("kd.ssc.task.extendplugin.base.TaskExtendBill.remove end");
                } catch (Exception e) {
                    log.error("同步删除附件出错", e);
                    this.getView()
                            .showMessage(String.format(ResManager
                                    .loadKDString("同步删除附件出错：%s", "TaskExtendBill_0", "ssc-task-ext",
                                            new Object[0]), e.getMessage()));
                }
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent event) {
        // Order matters: names come from the event first, then the cached temporary attachments
        // are saved, then only saved records whose names appear in the event are synced.
        Set<String> set = buildUploadingFilte(event);

        DynamicObjectCollection attchColl = uploadAttchment();

        synchronizdToEAS(set, attchColl);
    }

    private void synchronizdToEAS(Set<String> set, DynamicObjectCollection attchColl) {
        // Example: event names {a.pdf} and a saved collection holding a.pdf and b.doc send only
        // a.pdf with "add".
        for (DynamicObject obj : attchColl) {
            String attachmentName = (String) obj.get("fattachmentname");
            if (set.contains(attachmentName)) {
                Map<String, Object> syncParam = new HashMap<>();
                try {
                    log.info(
                        "kd.ssc.task.extendplugin.base.TaskExtendBill.synchronizdToEAS attachmentID :"
                            + (Long) obj.getPkValue() + ";externalBillID:"
                            + (String) this.getView().getFormShowParameter().getCustomParams().get("billID")
                            + ";syncParam" + syncParam);
                    ErpFactory.getTaskFacade("eas").synAttachmentToExternal("add", (Long) obj.getPkValue(),
                        (String) this.getView().getFormShowParameter().getCustomParams().get("billID"), syncParam);

                    log.info("kd.ssc.task.extendplugin.base.TaskExtendBill.synchronizdToEAS end");
                } catch (Exception e) {
                    log.error("同步附件出错", e);
                    this.getView()
                            .showMessage(String.format(ResManager.loadKDString("同步附件出错：%s", "TaskExtendBill_1", "ssc-task-ext",
                                    new Object[0]), e.getMessage()));
                }
            }
        }
    }

    private Set<String> buildUploadingFilte(UploadEvent event) {
        Object[] urls = event.getUrls();
        // A null URL array yields an empty set, so no saved attachment is synced.
        if (urls == null) return new HashSet<>();
        Set<String> set = new HashSet<>(urls.length);
        for (Object obj : urls) {
            Map map = (Map) obj;
            // Each entry must carry a non-null "name", since toString is called on it.
            set.add(map.get("name").toString());
        }
        return set;
    }

    private DynamicObjectCollection uploadAttchment() {
        IFormView iView = this.getView();
        IPageCache cache = (IPageCache) this.getView().getService(IPageCache.class);
        // The page cache key "TampAttCache" plus the page id holds the temporary attachment info
        // as JSON, read back into a Map.
        String attInfoString = cache.get("TampAttCache" + iView.getPageId());
        Map<String, Object> attInfo = (Map<String, Object>) SerializationUtils
                .fromJsonString(attInfoString, Map.class);
        String formId = iView.getFormShowParameter().getFormId();
        Object pkValue = iView.getModel().getDataEntity().getPkValue();
        String appId = iView.getFormShowParameter().getFormConfig().getAppId();
        // The temporary attachments are saved against the form id, the current primary key and the
        // form's app id; the returned collection feeds the sync step.
        DynamicObjectCollection attchColl = AttachmentServiceHelper.saveTempAttachments(formId, pkValue, appId,
                attInfo);
        // The cache entry is cleared after saving, so a later upload does not save the same
        // temporary attachments again.
        cache.remove("TampAttCache" + iView.getPageId());
        return attchColl;
    }

    @Override
    public void afterRemove(UploadEvent event) {
    }

    /**
     * Each key must name a FieldEdit control; visibility is set on the field as a whole, with no
     * row index.
     */
    protected void setFieldEditVisible(boolean visible, String... keys) {
        for (String key : keys) {
            FieldEdit field = (FieldEdit) this.getControl(key);
            field.setVisible(key, visible);
        }
    }

    protected void setFieldEditEnable(boolean enable, String... keys) {
        for (String key : keys) {
            FieldEdit field = (FieldEdit) this.getControl(key);
            // Unlike the row-based overload, this passes -1 as the row index instead of a specific
            // entry row.
            field.setEnable(key, enable, -1);
        }
    }
}
