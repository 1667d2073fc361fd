/* Stand-in for the host platform: creates views for the runner and keeps the open ones by page id. */
package stubhost.views;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Views for the runner: create(formId, kind, params, entries) makes a form/list/bill/report view with
 * its model and page cache and registers it by page id (getParentView/getView(pageId) find it).
 * Controls are made on first getControl(key); their class is the one declared for the key
 * (declareControl, or params "controls": {key: className}), else the one the calling project line
 * casts to or declares (CallerTypes), else guessed from the key, else Control.
 */
public final class Views {
    private static final Map<String, BaseView> OPEN = new ConcurrentHashMap<>();
    private static final Map<String, String> CONTROL_TYPES = new ConcurrentHashMap<>();

    private Views() {
    }

    /** kind: form, list, bill, report. params: custom parameters of the show parameter; the keys
     *  "pkId" (a bill to load), "billFormId" (the entity a list shows; default formId; kept as a custom
     *  param too), "pageId" (the page id of the view; kept as a custom param too), "tabs" ({tabKey: page shown first}), "types" ({field: decimal|integer|long|text|boolean}), "defaults" ({field: value}, or {entry: [row maps]} for an entry's default rows: the form's default
     *  values, set on new data before afterCreateNewData), "status" (ADDNEW/EDIT/VIEW), "parentPageId", "caption",
     *  "controls" ({key: className}) and "refs" ({field: entity it refers to}) are read too.
     *  entries: entryKey -> its field names. */
    @SuppressWarnings("unchecked")
    public static IFormView create(String formId, String kind, Map<String, Object> params,
            Map<String, List<String>> entries) {
        String k = kind == null ? "form" : kind.toLowerCase(java.util.Locale.ROOT);
        FormShowParameter p;
        if ("list".equals(k)) {
            p = newInstance("kd.bos.list.ListShowParameter", FormShowParameter.class);
        } else if ("bill".equals(k)) {
            p = new kd.bos.bill.BillShowParameter();
        } else if ("report".equals(k)) {
            p = newInstance("kd.bos.report.ReportShowParameter", FormShowParameter.class);
        } else {
            p = new FormShowParameter();
        }
        if (p == null) {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        Map<String, Object> rest = new LinkedHashMap<>();
        if (params != null) {
            rest.putAll(params);
        }
        // the form's metadata (stubhost.Metadata) under what the opener or step gives
        for (String key : new String[] {"refs", "controls", "types", "defaults", "tabs"}) {
            Map<String, Object> merged = stubhost.Metadata.map(formId, key);
            if ("types".equals(key)) {
                for (Object combo : stubhost.Metadata.map(formId, "combos").keySet()) {
                    merged.putIfAbsent(String.valueOf(combo), "combo");
                }
            }
            String mainOrg = stubhost.Metadata.of(formId).getString("mainOrg");
            if ("defaults".equals(key) && mainOrg != null) {
                // a bill's main business org starts as the org the user works in
                merged.putIfAbsent(mainOrg, kd.bos.context.RequestContext.get().getOrgId());
            }
            if (rest.get(key) instanceof Map) {
                merged.putAll((Map<String, Object>) rest.get(key));
            }
            if (!merged.isEmpty()) {
                rest.put(key, merged);
            }
        }
        Map<String, List<String>> allEntries = stubhost.Metadata.entries(formId);
        if (entries != null) {
            allEntries.putAll(entries);
        }
        entries = allEntries;
        Object controls = rest.remove("controls");
        Object refs = rest.remove("refs");
        Object status = rest.remove("status");
        Object parent = rest.remove("parentPageId");
        Object caption = rest.remove("caption");
        Object pkId = rest.get("pkId");
        Object billFormId = rest.get("billFormId"); // the host's openers pass it as a custom param too
        Object pageId = rest.get("pageId"); // also a custom param: some openers pass it so
        Object defaults = rest.remove("defaults");
        Object tabs = rest.remove("tabs");
        Object types = rest.remove("types");
        if (pageId != null) {
            p.setPageId(String.valueOf(pageId));
        }
        if ("list".equals(k) && p.getClass() != FormShowParameter.class) {
            // a list shows the entity named by billFormId (the form id when none is given)
            stubhost.runner.Reflect.call(p, "setBillFormId", billFormId == null ? formId : String.valueOf(billFormId));
        }
        if (status != null) {
            p.setStatus(kd.bos.bill.OperationStatus.valueOf(String.valueOf(status).toUpperCase(java.util.Locale.ROOT)));
        }
        if (parent != null) {
            p.setParentPageId(String.valueOf(parent));
        }
        if (caption != null) {
            p.setCaption(String.valueOf(caption));
        }
        if (pkId != null && p instanceof kd.bos.base.BaseShowParameter) {
            ((kd.bos.base.BaseShowParameter) p).setPkId(pkId);
            if (status == null) {
                p.setStatus(kd.bos.bill.OperationStatus.EDIT);
            }
        }
        for (Map.Entry<String, Object> e : rest.entrySet()) {
            p.setCustomParam(e.getKey(), e.getValue());
        }
        BaseView view;
        if ("list".equals(k)) {
            view = new ListView(formId, p, new AbstractFormDataModel(formId, entries));
        } else if ("bill".equals(k)) {
            BillModel m = new BillModel(formId, entries);
            view = new BillView(formId, p, m);
            if (pkId != null) {
                m.load(pkId);
                view.setStatus(p.getStatus());
            }
        } else if ("report".equals(k)) {
            view = new kd.bos.mvc.report.ReportView(formId, p, new AbstractFormDataModel(formId, entries));
        } else {
            view = new FormView(formId, p, new AbstractFormDataModel(formId, entries));
        }
        if (refs instanceof Map && view.getModel() instanceof AbstractFormDataModel) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) refs).entrySet()) {
                ((AbstractFormDataModel) view.getModel()).declareRef(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        if (types instanceof Map && view.getModel() instanceof AbstractFormDataModel) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) types).entrySet()) {
                ((AbstractFormDataModel) view.getModel()).declareType(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        if (defaults instanceof Map && view.getModel() instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) view.getModel()).setDefaults((Map<String, Object>) defaults);
        }
        if (controls instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) controls).entrySet()) {
                declareControl(e.getKey(), String.valueOf(e.getValue()));
                Class<?> cc = controlClass(String.valueOf(e.getValue()));
                if (cc != null && kd.bos.form.field.ComboEdit.class.isAssignableFrom(cc)
                        && view.getModel() instanceof AbstractFormDataModel) {
                    ((AbstractFormDataModel) view.getModel()).declareCombo(e.getKey());
                }
            }
        }
        if (tabs instanceof Map) {
            // the page each tab shows first (the host takes it from the form's metadata)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) tabs).entrySet()) {
                Control c = view.getControl(e.getKey());
                if (c instanceof kd.bos.form.container.Tab) {
                    ((kd.bos.form.container.Tab) c).activeTab(String.valueOf(e.getValue()));
                }
            }
        }
        OPEN.put(view.getPageId(), view);
        return view;
    }

    /** Hands a plugin to a view: the plugin gets the view and hears the view's events. */
    public static void attach(IFormView view, kd.bos.form.plugin.IFormPlugin plugin) {
        if (view instanceof BaseView) {
            ((BaseView) view).addPlugin(plugin);
        } else {
            plugin.setView(view);
        }
    }

    /**
     * Fires one scenario event on a view ({"on": ..., "key": ...}): itemClick (item, operation), click,
     * propertyChanged/setValue (value, row, parentRow), addRow, deleteRow (row), operation, confirm
     * (id, result), closed (id, data; or rows: the primary keys a list picker hands back), close, select (rows), rowClick/rowDoubleClick (row), cellClick,
     * hyperLinkClick (field, row), beforeF7Select (row, formId), afterF7Select (rows), beforeQuickAddNew,
     * tabSelected (tab), treeNodeClick/queryTreeNodeChildren (node, parent), upload/afterUpload/remove
     * (urls), progress, search (text, or filter: {field: values}), filterContainerSearchClick (filter),
     * customEvent (eventName, args). False when no listener was registered for it.
     */
    public static Boolean fire(IFormView view, String on, Map<String, Object> event) {
        if (!(view instanceof BaseView)) {
            return false;
        }
        return Events.fire((BaseView) view, on, event);
    }

    /** A list show parameter for an F7 selection list of this form (a plain one if lists are missing). */
    public static FormShowParameter newListShowParameter(String formId) {
        FormShowParameter p = newInstance("kd.bos.list.ListShowParameter", FormShowParameter.class);
        if (p == null) {
            p = new FormShowParameter();
        }
        p.setFormId(formId == null ? "bos_listf7" : formId);
        p.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        return p;
    }

    /**
     * The data part of opening a view, to run after preOpenForm: a bill opened with a pkId fires
     * loadData to its plugins (an entity one of them sets replaces the stored bill); any other view
     * creates new data, firing createNewData. Returns true when existing data was loaded.
     */
    public static boolean openData(IFormView view) {
        if (!(view instanceof BaseView) || !(view.getModel() instanceof AbstractFormDataModel)) {
            return false;
        }
        AbstractFormDataModel m = (AbstractFormDataModel) view.getModel();
        Object pk = view.getFormShowParameter() instanceof kd.bos.base.BaseShowParameter
            ? ((kd.bos.base.BaseShowParameter) view.getFormShowParameter()).getPkId() : null;
        if (pk != null && m instanceof BillModel) {
            m.fireLoadData();
            return true;
        }
        m.newData();
        return false;
    }

    /** Registers a view made elsewhere (a child form opened by the runner). */
    public static void register(BaseView view) {
        OPEN.put(view.getPageId(), view);
    }

    public static IFormView find(String pageId) {
        return pageId == null ? null : OPEN.get(pageId);
    }

    public static void remove(String pageId) {
        if (pageId != null) {
            OPEN.remove(pageId);
        }
    }

    public static void clear() {
        OPEN.clear();
        CONTROL_TYPES.clear();
    }

    /** Declares the control class for a key (simple names are looked up in the control packages). */
    public static void declareControl(String key, String className) {
        CONTROL_TYPES.put(key, className);
    }

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.chart.", "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.report."};

    private static Class<?> controlClass(String name) {
        if (name == null) {
            return null;
        }
        if (name.indexOf('.') > 0) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Class<?> c = Class.forName(pkg + name);
                if (Control.class.isAssignableFrom(c)) {
                    return c;
                }
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        return null;
    }

    /** Guess from the key when nothing is declared. */
    private static String guess(BaseView view, String key) {
        String k = key.toLowerCase(java.util.Locale.ROOT);
        if (view.getModel() instanceof AbstractFormDataModel && ((AbstractFormDataModel) view.getModel()).isEntry(key)) {
            return "EntryGrid";
        }
        if ("billlistap".equals(k)) {
            return "kd.bos.list.BillList";
        }
        if (k.startsWith("toolbar") || k.startsWith("tbmain") || k.endsWith("toolbarap")) {
            return "Toolbar";
        }
        if (k.startsWith("tabap") || "tab".equals(k)) {
            return "Tab";
        }
        if (k.startsWith("treeview")) {
            return "TreeView";
        }
        if (k.startsWith("filtercontainerap")) {
            return "kd.bos.filter.FilterContainer";
        }
        if (k.startsWith("labelap")) {
            return "Label";
        }
        if (k.startsWith("btn")) {
            return "Button";
        }
        if (k.startsWith("progressbar")) {
            return "ProgressBar";
        }
        if (k.startsWith("iframe")) {
            return "IFrame";
        }
        return null;
    }

    /**
     * A control of the kind the calling project line expects when that is a concrete subclass of
     * the control's present class (a grid first taken as AbstractGrid, later cast to CardEntry), else null.
     */
    public static Control narrower(Control present) {
        Class<?> expected = controlClass(CallerTypes.expected());
        if (expected == null || expected == present.getClass() || !present.getClass().isAssignableFrom(expected)
                || java.lang.reflect.Modifier.isAbstract(expected.getModifiers())) {
            return null;
        }
        try {
            return (Control) expected.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static Control newControl(BaseView view, String key) {
        Class<?> c = controlClass(CONTROL_TYPES.get(key));
        if (c == null) {
            Class<?> expected = controlClass(CallerTypes.expected());
            if (expected != null && Control.class.isAssignableFrom(expected)
                    && !java.lang.reflect.Modifier.isAbstract(expected.getModifiers())) {
                c = expected;
            }
        }
        if (c == null) {
            c = controlClass(guess(view, key));
        }
        if (c != null) {
            try {
                return (Control) c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                // falls back to a plain control
            }
        }
        return new Control();
    }

    private static <T> T newInstance(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
