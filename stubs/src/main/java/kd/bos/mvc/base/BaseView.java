/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import stubhost.Effects;
import stubhost.views.ClientViewProxy;
import stubhost.views.PageCache;
import stubhost.views.Views;

/**
 * A map-backed view: model, page cache, controls made on first use, the plugins, and the record of
 * what the view was asked to show, open, run and close (stubhost.Effects).
 */
public class BaseView implements IFormView {
    protected final String formId;
    protected final String pageId;
    protected AbstractFormDataModel model;
    protected final PageCache pageCache = new PageCache();
    protected FormShowParameter formShowParameter;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    protected final Map<String, String> confirmValues = new LinkedHashMap<>();
    protected final List<FormShowParameter> shownForms = new ArrayList<>();
    protected final ClientViewProxy clientProxy = new ClientViewProxy(this);
    protected Object returnData;
    protected OperationStatus status = OperationStatus.ADDNEW;
    protected boolean closed;

    public BaseView(String formId, FormShowParameter parameter, AbstractFormDataModel model) {
        this.formId = formId;
        this.formShowParameter = parameter == null ? new FormShowParameter() : parameter;
        if (this.formShowParameter.getFormId() == null) {
            this.formShowParameter.setFormId(formId);
        }
        this.pageId = this.formShowParameter.getPageId();
        this.model = model;
        if (model != null) {
            model.setPlugins(plugins);
        }
        if (this.formShowParameter.getStatus() != null) {
            this.status = this.formShowParameter.getStatus();
        }
    }

    // ---- plugins and events the runner fires ----

    public List<IFormPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    @Override
    public void addPlugin(IFormPlugin plugin) {
        if (plugin != null && !plugins.contains(plugin)) {
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    public EventObject event() {
        return new EventObject(this);
    }

    /** Controls made so far, by key. */
    public Map<String, Control> getControls() {
        return Collections.unmodifiableMap(controls);
    }

    /** Forms this view opened, in order. */
    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    /** Confirm boxes shown and not answered yet, by callback id. */
    public Map<String, ConfirmCallBackListener> getPendingConfirms() {
        return Collections.unmodifiableMap(confirms);
    }

    /** Answers a confirm box: its plugin (or every plugin) gets confirmCallBack. False if no such box. */
    public boolean answerConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener l = confirms.remove(callBackId);
        if (l == null) {
            return false;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        e.setCustomVaule(confirmValues.remove(callBackId));
        if (l.getPlugin() != null) {
            l.getPlugin().confirmCallBack(e);
        } else {
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.confirmCallBack(e);
            }
        }
        return true;
    }

    /**
     * A form this view opened closes with this return data: the plugin of its close callback gets
     * closedCallBack. False if no opened form has a callback with this action id.
     */
    public boolean closeChild(String actionId, Object data) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            CloseCallBack cb = shownForms.get(i).getCloseCallBack();
            if (cb != null && actionId != null && actionId.equals(cb.getActionId())) {
                fireClosedCallBack(cb, data);
                return true;
            }
        }
        return false;
    }

    public void fireClosedCallBack(CloseCallBack cb, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
        if (cb.getPlugin() != null) {
            cb.getPlugin().closedCallBack(e);
            return;
        }
        boolean any = false;
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (cb.getClassName() == null || p.getClass().getName().equals(cb.getClassName())) {
                p.closedCallBack(e);
                any = true;
            }
        }
        if (!any) {
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.closedCallBack(e);
            }
        }
    }

    // ---- identity ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public String getFormId() {
        return formId;
    }

    /** The service app of the view with this page id (its show parameter's, else its app id). */
    @Override
    public String getServiceAppId(String pageId) {
        IFormView v = pageId == null ? this : Views.find(pageId);
        if (v == null) {
            return null;
        }
        FormShowParameter p = v.getFormShowParameter();
        return p.getServiceAppId() != null ? p.getServiceAppId() : p.getAppId();
    }

    /** Makes the controls known to the view under their keys. */
    @Override
    public void createControlIndex(List<Control> list) {
        if (list != null) {
            for (Control c : list) {
                if (c != null && c.getKey() != null) {
                    putControl(c.getKey(), c);
                }
            }
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter p) {
        this.formShowParameter = p;
    }

    @Override
    public IFormView getParentView() {
        return Views.find(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return Views.find(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Views.find(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            c = Views.newControl(this, key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
            noteCombo(key, c);
        } else {
            // made by an earlier call that did not say its kind (or named a base kind); this caller
            // expects a more specific one
            Control typed = c.getClass() == Control.class ? Views.newControl(this, key) : Views.narrower(c);
            if (typed != null && typed.getClass() != Control.class && typed.getClass() != c.getClass()) {
                typed.setKey(key);
                typed.setView(this);
                typed.adopt(c);
                controls.put(key, typed);
                c = typed;
                noteCombo(key, c);
            }
        }
        return (T) c;
    }

    /** A combo box's field keeps text values in the model. */
    private void noteCombo(String key, Control c) {
        if (c instanceof kd.bos.form.field.ComboEdit && getModel() instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) getModel()).declareCombo(key);
        }
    }

    /** Puts a control of a given kind under a key (the runner or a scenario declares it). */
    public void putControl(String key, Control c) {
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
    }

    @Override
    public Control getRootControl() {
        return getControl(formId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        if (type == FormViewPluginProxy.class) {
            return (T) new FormViewPluginProxy(plugins);
        }
        return null;
    }

    public ClientViewProxy getClientProxy() {
        return clientProxy;
    }

    // ---- messages ----

    private void message(String kind, String msg, Object... more) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("form", formId);
        m.put("kind", kind);
        m.put("text", msg);
        for (int i = 0; i + 1 < more.length; i += 2) {
            if (more[i + 1] != null) {
                m.put(String.valueOf(more[i]), more[i + 1]);
            }
        }
        Effects.record("message", m);
    }

    @Override
    public void showMessage(String msg) {
        message("message", msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        // The message type is ignored and only the text and detail are recorded, whereas on the
        // platform the type picks the kind of box the client shows.
        message("message", msg, "detail", detail);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options,
            ConfirmCallBackListener listener) {
        if (listener != null) {
            confirms.put(listener.getCallBackId(), listener);
        }
        message("message", msg, "detail", detail, "callback", listener == null ? null : listener.getCallBackId());
    }

    @Override
    public void showTipNotification(String msg) {
        message("tip", msg);
    }

    @Override
    public void showTipNotification(String msg, Integer delay) {
        // The delay is ignored and the tip is only recorded, whereas the platform's delay sets how
        // long the tip stays on screen.
        message("tip", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        message("success", msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        message("success", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        message("error", msg);
    }

    @Override
    public void showErrMessage(String msg, String detail) {
        message("error", msg, "detail", detail);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, null, options, ConfirmTypes.Default, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        // The button name map is ignored, whereas the platform uses it to relabel the confirm
        // box's buttons.
        if (listener != null) {
            confirms.put(listener.getCallBackId(), listener);
        }
        message("confirm", msg, "detail", detail, "options", options == null ? null : options.name(),
            "callback", listener == null ? null : listener.getCallBackId());
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        if (listener != null) {
            confirms.put(listener.getCallBackId(), listener);
            confirmValues.put(listener.getCallBackId(), customValue);
        }
        message("confirm", msg, "detail", detail, "options", options == null ? null : options.name(),
            "callback", listener == null ? null : listener.getCallBackId(), "customValue", customValue);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        // The title is dropped and the result is recorded as the untitled call records it, whereas
        // the platform shows the title on the result box.
        showOperationResult(result);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        message("operationResult", result == null ? null : String.valueOf(result.getMessage()),
            "success", result == null ? null : result.isSuccess());
    }

    // ---- forms ----

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter == null) {
            return;
        }
        parameter.setParentPageId(pageId);
        parameter.setParentFormId(formId);
        shownForms.add(parameter);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("from", formId);
        m.putAll(parameter.describe());
        if (!m.containsKey("billFormId") && stubhost.runner.Reflect.has(parameter, "getBillFormId")) {
            Object bill = stubhost.runner.Reflect.call(parameter, "getBillFormId");
            if (bill != null) {
                m.put("billFormId", bill); // the entity an opened list shows
            }
        }
        Effects.record("form", m);
        openInside(parameter);
    }

    /**
     * A form whose metadata names its plugins (one opened inside another) gets its view as the host
     * makes it: the plugins, the open lifecycle, and the view registered under its page id.
     */
    private void openInside(FormShowParameter parameter) {
        List<String> classes = stubhost.Metadata.plugins(parameter.getFormId());
        if (classes.isEmpty()) {
            return;
        }
        // custom params reach the opened page serialized: an enum value (e.g. a status) arrives as its name
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof Enum ? ((Enum<?>) v).name() : v);
        Map<String, Object> params = new LinkedHashMap<>(parameter.getCustomParams());
        params.put("pageId", parameter.getPageId());
        Object pk = parameter instanceof kd.bos.base.BaseShowParameter
            ? ((kd.bos.base.BaseShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            params.put("pkId", pk);
        }
        BaseView child = (BaseView) Views.create(parameter.getFormId(),
            parameter instanceof kd.bos.base.BaseShowParameter ? "bill" : "form", params, null);
        child.setFormShowParameter(parameter);
        if (parameter.getStatus() != null) {
            child.setStatus(parameter.getStatus());
        }
        for (String c : classes) {
            try {
                child.addPlugin((IFormPlugin) Class.forName(c).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + c + " of " + parameter.getFormId(), e);
            }
        }
        EventObject e = child.event();
        kd.bos.form.events.PreOpenFormEventArgs pre = new kd.bos.form.events.PreOpenFormEventArgs(child, parameter);
        for (IFormPlugin p : child.getPlugins()) {
            p.initialize();
        }
        for (IFormPlugin p : child.getPlugins()) {
            p.registerListener(e);
        }
        for (IFormPlugin p : child.getPlugins()) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            Views.remove(child.getPageId());
            return;
        }
        boolean loaded = Views.openData(child);
        for (IFormPlugin p : child.getPlugins()) {
            if (loaded) {
                p.afterLoadData(e);
            } else {
                p.afterCreateNewData(e);
            }
        }
        for (IFormPlugin p : child.getPlugins()) {
            p.beforeBindData(e);
        }
        for (IFormPlugin p : child.getPlugins()) {
            p.afterBindData(e);
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent be = new BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(be);
        }
        if (be.isCancel()) {
            return;
        }
        closed = true;
        Effects.record("close", "form", formId, "returnData", returnData);
        CloseCallBack cb = formShowParameter.getCloseCallBack();
        IFormView parent = getParentView();
        if (cb != null && parent instanceof BaseView) {
            ((BaseView) parent).fireClosedCallBack(cb, returnData);
        }
        Views.remove(pageId);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        Effects.record("return", "form", formId, "data", data);
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    // ---- operations ----

    /** Rows the operation works on: the model's data entity (lists override with the selected rows). */
    protected ListSelectedRowCollection operationRows() {
        return new ListSelectedRowCollection();
    }

    private static final java.util.Set<String> VIEW_ONLY_OPS = new java.util.HashSet<>(java.util.Arrays.asList(
        "refresh", "close", "new", "copy", "view", "modify", "edit", "newentry", "deleteentry", "insertentry",
        "moveentryup", "moveentrydown", "importdata", "exportlist", "exportlistbyselectfields", "exportdetails",
        "printpreview", "print", "query", "search", "viewflowchart", "trackdown", "trackup", "donothing"));

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = newOperate(operateKey);
        op.setOperateKey(operateKey);
        op.setEntityId(formId);
        op.setView(this);
        op.setListSelectedData(operationRows());
        op.setOption(option == null ? OperateOption.create() : option);
        op.setOperateName(new LocaleString(operateKey));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, op.getListSelectedData());
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            Effects.record("operation", "form", formId, "key", operateKey, "cancelled", true);
            return null;
        }
        OperationResult result;
        if (op.getClass().getName().equals(boundClass(operateKey))) {
            // an operation class bound in the form's metadata does its own work
            result = op.invokeOperation();
            Effects.record("operation", "form", formId, "key", operateKey, "class", op.getClass().getName());
        } else {
            result = runOperation(operateKey, op, option);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The form whose metadata names the view's operations: its own (lists override). */
    protected String operationFormId() {
        return formId;
    }

    /** The operation class the form's metadata binds to the operation ("class" of its operation), or null. */
    private String boundClass(String operateKey) {
        try {
            Object c = kd.bos.entity.EntityMetadataCache.getDataEntityOperate(operationFormId(), operateKey).get("class");
            return c == null ? null : String.valueOf(c);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The source object of an operation: an instance of the class the form's metadata binds to it;
     * the form operations (new, copy, newentry, deleteentry, export) are the kd.bos.form.operate
     * classes; the others come from the entity operation of that type
     * (kd.bos.entity.operate.DefaultEntityOperate.of) when it is a form operation.
     */
    protected FormOperate newOperate(String operateKey) {
        String key = operateKey == null ? "" : operateKey.toLowerCase(java.util.Locale.ROOT);
        String type = key;
        try {
            Object t = kd.bos.entity.EntityMetadataCache.getDataEntityOperate(operationFormId(), operateKey).get("type");
            if (t != null) {
                type = String.valueOf(t).toLowerCase(java.util.Locale.ROOT);
            }
        } catch (RuntimeException e) {
            // not an operation of the entity: the key is its type
        }
        FormOperate op;
        String bound = boundClass(operateKey);
        if (bound != null) {
            try {
                op = (FormOperate) Class.forName(bound).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation class " + bound + " of " + operationFormId(), e);
            }
            op.setType(type);
            return op;
        }
        switch (type) {
            case "new":
                op = new kd.bos.form.operate.New();
                break;
            case "copy":
                op = new kd.bos.form.operate.Copy();
                break;
            case "newentry":
            case "insertentry":
                op = new kd.bos.form.operate.formop.NewEntry();
                break;
            case "deleteentry":
                op = new kd.bos.form.operate.formop.DeleteEntry();
                break;
            default:
                if (type.startsWith("export")) {
                    op = new kd.bos.form.operate.ExportExcel();
                } else {
                    Object src = kd.bos.entity.operate.DefaultEntityOperate.of(type, operateKey);
                    op = src instanceof FormOperate ? (FormOperate) src : new kd.bos.form.operate.DefaultDynamicFormOperate();
                }
        }
        op.setType(type);
        return op;
    }

    protected OperationResult runOperation(String operateKey, FormOperate op, OperateOption option) {
        String key = op.getType() == null ? "" : op.getType();
        if (model != null && (op instanceof kd.bos.form.operate.formop.NewEntry
                || op instanceof kd.bos.form.operate.formop.DeleteEntry)) {
            String entry = entryOfOperation();
            if (entry != null) {
                if (op instanceof kd.bos.form.operate.formop.NewEntry) {
                    model.createNewEntryRow(entry);
                } else {
                    Control grid = getControl(entry);
                    int[] rows = grid instanceof kd.bos.form.control.AbstractGrid
                        ? ((kd.bos.form.control.AbstractGrid) grid).getSelectRows() : new int[0];
                    model.deleteEntryRows(entry, rows);
                }
            }
        }
        if (VIEW_ONLY_OPS.contains(key) || model == null) {
            Effects.record("operation", "form", formId, "key", operateKey);
            OperationResult r = new OperationResult();
            r.setSuccess(true);
            if ("refresh".equals(key)) {
                refresh();
            }
            return r;
        }
        DynamicObject data = model.getDataEntity();
        OperationResult r = OperationServiceHelper.executeOperate(operateKey, formId, new DynamicObject[] {data},
            option == null ? OperateOption.create() : option);
        Effects.record("operation", "form", formId, "key", operateKey, "success", r == null ? null : r.isSuccess());
        if (r != null && r.isSuccess() && !"delete".equals(key)) {
            status = OperationStatus.EDIT;
        }
        return r;
    }

    /** The entry an entry operation works on: the one declared entry of the model, else none. */
    private String entryOfOperation() {
        String only = null;
        for (String k : model.getEntries()) {
            if (only != null) {
                return null;
            }
            only = k;
        }
        return only;
    }

    // ---- control state ----

    @Override
    public void setVisible(Boolean visible, String... keys) {
        if (keys != null) {
            for (String k : keys) {
                getControl(k).putState("visible", visible);
            }
        }
    }

    @Override
    public void setVisible(Boolean visible, int row, String... keys) {
        if (keys != null) {
            for (String k : keys) {
                getControl(k).putState(row < 0 ? "visible" : "visible[" + row + "]", visible);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        if (keys != null) {
            for (String k : keys) {
                getControl(k).putState("enable", enable);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        if (keys != null) {
            for (String k : keys) {
                getControl(k).putState(row < 0 ? "enable" : "enable[" + row + "]", enable);
            }
        }
    }

    /**
     * Does nothing, whereas on the platform updateView pushes the model's current values to the
     * client so the page shows them.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing, whereas the platform sends this control's current model value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Does nothing, whereas the platform sends this field's value in the given entry row to the
     * client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        getControl(key).putState("metadata", metadata);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void openUrl(String url) {
        // The URL is only recorded and nothing opens, whereas the platform has the client open it.
        Effects.record("form", "from", formId, "url", url);
    }

    @Override
    public void download(String url) {
        // The download is only recorded and no file is fetched, whereas the platform has the
        // client download from the URL.
        Effects.record("form", "from", formId, "download", url);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        getRootControl().putState("caption", title == null ? null : title.toString());
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    /**
     * Does nothing, so a "refresh" operation routed through runOperation leaves the model as it
     * was, whereas the platform reloads the form's data.
     */
    @Override
    public void refresh() {
    }
}
