/* Stand-in for the host platform: fires the runner's form events through the listeners plugins registered. */
package stubhost.views;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.chart.Chart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.base.BaseView;
import stubhost.Effects;

/** The form events of a scenario step, by their "on" name; see Views.fire. */
final class Events {
    private Events() {
    }

    private static String str(Map<String, Object> e, String k) {
        Object v = e.get(k);
        return v == null ? null : String.valueOf(v);
    }

    private static int num(Map<String, Object> e, String k, int dflt) {
        Object v = e.get(k);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null ? dflt : Integer.parseInt(String.valueOf(v));
    }

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /**
     * A scenario value as the host hands it on: {"date": "yyyy-MM-dd[ HH:mm[:ss]]"} is a java.util.Date;
     * maps and lists are converted inside.
     */
    @SuppressWarnings("unchecked")
    static Object value(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            if (m.size() == 1 && m.get("date") instanceof String) {
                String text = ((String) m.get("date")).trim();
                for (String p : DATE_PATTERNS) {
                    if (text.length() == p.length()) {
                        try {
                            return new java.text.SimpleDateFormat(p).parse(text);
                        } catch (java.text.ParseException ex) {
                            // next pattern
                        }
                    }
                }
                throw new IllegalArgumentException("not a date: " + text);
            }
            Map<String, Object> out = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> x : m.entrySet()) {
                out.put(x.getKey(), value(x.getValue()));
            }
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : (List<Object>) v) {
                out.add(value(x));
            }
            return out;
        }
        return v;
    }

    /** The rows a list picker hands back: a ListSelectedRowCollection of these primary keys (whole numbers as Long). */
    private static ListSelectedRowCollection selection(List<Object> pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk instanceof Integer ? Long.valueOf(((Integer) pk).longValue()) : pk));
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    static Boolean fire(BaseView view, String on, Map<String, Object> e) {
        String key = str(e, "key");
        Control c = key == null ? null : view.getControl(key);
        switch (on) {
            case "itemClick": {
                if (c == null) {
                    c = view.getControl("toolbarap");
                }
                List<Object> ls = new ArrayList<>(c.getListeners("itemClick"));
                if (ls.isEmpty() && view instanceof kd.bos.mvc.list.ListView && "toolbarap".equals(c.getKey())) {
                    // a list's own toolbar reports its items to the list's plugins
                    for (IFormPlugin p : view.getPlugins()) {
                        if (p instanceof ItemClickListener) {
                            ls.add(p);
                        }
                    }
                }
                if (ls.isEmpty()) {
                    return false;
                }
                String item = str(e, "item");
                String op = str(e, "operation");
                for (Object o : new ArrayList<>(ls)) {
                    ItemClickListener l = (ItemClickListener) o;
                    BeforeItemClickEvent be = new BeforeItemClickEvent(c, item, op);
                    l.beforeItemClick(be);
                    if (be.isCancel()) {
                        continue;
                    }
                    l.itemClick(new ItemClickEvent(c, item, op));
                }
                if (op != null) {
                    view.invokeOperation(op);
                }
                return true;
            }
            case "click": {
                if (c.getClass() == Control.class && !c.getListeners("click").isEmpty()) {
                    // a clicked control whose kind nobody declared is a button
                    kd.bos.form.control.Button b = new kd.bos.form.control.Button();
                    b.adopt(c);
                    view.putControl(key, b);
                    c = b;
                }
                List<Object> ls = c.getListeners("click");
                if (ls.isEmpty()) {
                    return false;
                }
                for (Object o : new ArrayList<>(ls)) {
                    ClickListener l = (ClickListener) o;
                    BeforeClickEvent be = new BeforeClickEvent(c);
                    l.beforeClick(be);
                    if (be.isCancel()) {
                        continue;
                    }
                    EventObject evt = c instanceof Chart
                        ? new ChartClickEvent(c, str(e, "seriesName"), str(e, "name"), e.get("value"))
                        : new EventObject(c);
                    l.click(evt);
                }
                return true;
            }
            case "propertyChanged":
            case "setValue": {
                IDataModel m = view.getModel();
                Object value = value(e.get("value"));
                if (e.containsKey("parentRow")) {
                    m.setValue(key, value, num(e, "row", 0), num(e, "parentRow", 0));
                } else if (e.containsKey("row")) {
                    m.setValue(key, value, num(e, "row", 0));
                } else {
                    m.setValue(key, value);
                }
                return true;
            }
            case "addRow":
            case "createNewEntryRow": {
                view.getModel().createNewEntryRow(key);
                return true;
            }
            case "deleteRow": {
                view.getModel().deleteEntryRow(key, num(e, "row", 0));
                return true;
            }
            case "operation":
                view.invokeOperation(key);
                return true;
            case "confirm": {
                String r = str(e, "result");
                MessageBoxResult res = r == null ? MessageBoxResult.Yes : MessageBoxResult.valueOf(r);
                return view.answerConfirm(str(e, "id"), res);
            }
            case "closed": {
                String id = str(e, "id");
                Object data = e.get("rows") instanceof List ? selection((List<Object>) e.get("rows")) : value(e.get("data"));
                if (!view.closeChild(id, data)) {
                    view.fireClosedCallBack(new kd.bos.form.CloseCallBack((String) null, id), data);
                }
                return true;
            }
            case "close":
                view.close();
                return true;
            case "select":
            case "selectRows": {
                if (!(c instanceof AbstractGrid)) {
                    return false;
                }
                List<Object> rows = e.get("rows") instanceof List ? (List<Object>) e.get("rows") : new ArrayList<>();
                int[] r = new int[rows.size()];
                for (int i = 0; i < r.length; i++) {
                    r[i] = ((Number) rows.get(i)).intValue();
                }
                ((AbstractGrid) c).selectRows(r, r.length == 0 ? -1 : r[r.length - 1]);
                return true;
            }
            case "rowClick":
            case "rowDoubleClick":
            case "entryRowClick": {
                int row = num(e, "row", 0);
                if (c instanceof AbstractGrid) {
                    ((AbstractGrid) c).selectRows(row);
                }
                List<Object> ls = c.getListeners("rowClick");
                if (ls.isEmpty()) {
                    return false;
                }
                for (Object o : new ArrayList<>(ls)) {
                    RowClickEventListener l = (RowClickEventListener) o;
                    if ("rowDoubleClick".equals(on)) {
                        l.entryRowDoubleClick(new RowClickEvent(c, row));
                    } else {
                        l.entryRowClick(new RowClickEvent(c, row));
                    }
                }
                return true;
            }
            case "cellClick":
            case "cellDoubleClick": {
                List<Object> ls = c.getListeners("cellClick");
                if (ls.isEmpty()) {
                    return false;
                }
                CellClickEvent ce = new CellClickEvent(c, str(e, "field"), num(e, "row", 0));
                for (Object o : new ArrayList<>(ls)) {
                    if ("cellDoubleClick".equals(on)) {
                        ((CellClickListener) o).cellDoubleClick(ce);
                    } else {
                        ((CellClickListener) o).cellClick(ce);
                    }
                }
                return true;
            }
            case "hyperLinkClick": {
                List<Object> ls = c.getListeners("hyperLinkClick");
                if (ls.isEmpty()) {
                    return false;
                }
                int row = num(e, "row", 0);
                IDataModel m = view.getModel();
                HyperLinkClickEvent he = new HyperLinkClickEvent(c, str(e, "field"), row,
                    m == null ? null : m.getEntryRowEntity(key, row));
                for (Object o : new ArrayList<>(ls)) {
                    ((HyperLinkClickListener) o).hyperLinkClick(he);
                }
                return true;
            }
            case "beforeF7Select": {
                List<Object> ls = c.getListeners("beforeF7Select");
                if (ls.isEmpty()) {
                    return false;
                }
                FormShowParameter lp = Views.newListShowParameter(str(e, "formId"));
                int row = num(e, "row", -1);
                BeforeF7SelectEvent be = new BeforeF7SelectEvent(c,
                    c instanceof FieldEdit ? ((FieldEdit) c).getProperty() : null, row, lp);
                if (e.get("sourceMethod") != null) {
                    be.setSourceMethod(str(e, "sourceMethod"));
                }
                for (Object o : new ArrayList<>(ls)) {
                    ((BeforeF7SelectListener) o).beforeF7Select(be);
                    if (be.isCancel()) {
                        break;
                    }
                }
                if (!be.isCancel()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("from", view.getEntityId());
                    m.put("f7", key);
                    m.putAll(lp.describe());
                    if (!be.getCustomQFilters().isEmpty()) {
                        m.put("filters", String.valueOf(be.getCustomQFilters()));
                    }
                    Effects.record("form", m);
                }
                return true;
            }
            case "afterF7Select": {
                List<Object> ls = c.getListeners("afterF7Select");
                if (ls.isEmpty()) {
                    return false;
                }
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                if (e.get("rows") instanceof List) {
                    for (Object pk : (List<Object>) e.get("rows")) {
                        rows.add(new ListSelectedRow(pk));
                    }
                }
                AfterF7SelectEvent ae = new AfterF7SelectEvent(c, rows, num(e, "row", -1));
                for (Object o : new ArrayList<>(ls)) {
                    ((AfterF7SelectListener) o).afterF7Select(ae);
                }
                return true;
            }
            case "beforeQuickAddNew": {
                List<Object> ls = c.getListeners("beforeQuickAddNew");
                if (ls.isEmpty()) {
                    return false;
                }
                FormShowParameter p = new FormShowParameter();
                p.setFormId(str(e, "formId"));
                BeforeQuickAddNewEvent be = new BeforeQuickAddNewEvent(c, p, num(e, "row", -1));
                for (Object o : new ArrayList<>(ls)) {
                    ((BeforeQuickAddNewListener) o).beforeQuickAddNew(be);
                }
                if (!be.isCancel()) {
                    view.showForm(p);
                }
                return true;
            }
            case "tabSelected":
            case "tabSelect": {
                String tabKey = str(e, "tab");
                if (c instanceof Tab) {
                    ((Tab) c).activeTab(tabKey);
                }
                List<Object> ls = c.getListeners("tabSelect");
                if (ls.isEmpty()) {
                    return false;
                }
                for (Object o : new ArrayList<>(ls)) {
                    ((TabSelectListener) o).tabSelected(new TabSelectEvent(c, tabKey));
                }
                return true;
            }
            case "treeNodeClick":
            case "queryTreeNodeChildren": {
                Object node = e.get("node");
                Object parent = e.get("parent");
                if (c instanceof TreeView && "treeNodeClick".equals(on)) {
                    Map<String, Object> focus = new LinkedHashMap<>();
                    focus.put("id", node);
                    focus.put("parentid", parent);
                    ((TreeView) c).getTreeState().setFocusNode(focus);
                    ((TreeView) c).getTreeState().getSelectedNodes().clear();
                    ((TreeView) c).getTreeState().getSelectedNodes().add(focus);
                }
                boolean click = "treeNodeClick".equals(on);
                List<Object> ls = c.getListeners(click ? "treeNodeClick" : "treeNodeQuery");
                if (ls.isEmpty()) {
                    return false;
                }
                TreeNodeEvent te = new TreeNodeEvent(c, parent, node);
                for (Object o : new ArrayList<>(ls)) {
                    if (click) {
                        ((TreeNodeClickListener) o).treeNodeClick(te);
                    } else {
                        ((TreeNodeQueryListener) o).queryTreeNodeChildren(te);
                    }
                }
                return true;
            }
            case "upload":
            case "afterUpload":
            case "remove":
            case "afterRemove": {
                List<Object> ls = c.getListeners("upload");
                if (ls.isEmpty()) {
                    return false;
                }
                Object[] urls = e.get("urls") instanceof List ? ((List<Object>) e.get("urls")).toArray() : new Object[0];
                UploadEvent ue = new UploadEvent(c, urls, str(e, "callbackKey"));
                for (Object o : new ArrayList<>(ls)) {
                    UploadListener l = (UploadListener) o;
                    if ("upload".equals(on)) {
                        l.upload(ue);
                    } else if ("afterUpload".equals(on)) {
                        l.afterUpload(ue);
                    } else if ("remove".equals(on)) {
                        l.remove(ue);
                    } else {
                        l.afterRemove(ue);
                    }
                }
                return true;
            }
            case "progress":
            case "onProgress": {
                if (!(c instanceof ProgressBar) || c.getListeners("progress").isEmpty()) {
                    return false;
                }
                // the bar polls at intervals: background work handed to pools has had its time
                kd.bos.threads.ThreadPools.awaitIdle(5000);
                ((ProgressBar) c).tick();
                return true;
            }
            case "search": {
                List<Object> ls = c == null ? new ArrayList<>() : c.getListeners("search");
                if (ls.isEmpty()) {
                    return filterSearch(view, e);
                }
                for (Object o : new ArrayList<>(ls)) {
                    ((SearchEnterListener) o).search(new SearchEnterEvent(c, str(e, "text")));
                }
                return true;
            }
            case "filterContainerSearchClick":
                return filterSearch(view, e);
            case "customEvent": {
                CustomEventArgs ce = new CustomEventArgs(view, key, str(e, "eventName"), str(e, "args"));
                for (IFormPlugin p : new ArrayList<>(view.getPlugins())) {
                    p.customEvent(ce);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** A filter container search: plugins with filterContainerSearchClick get the picked values. */
    @SuppressWarnings("unchecked")
    private static Boolean filterSearch(BaseView view, Map<String, Object> e) {
        Map<String, List<Object>> picked = new LinkedHashMap<>();
        if (e.get("filter") instanceof Map) {
            for (Map.Entry<String, Object> f : ((Map<String, Object>) e.get("filter")).entrySet()) {
                Object v = f.getValue();
                List<Object> values = new ArrayList<>();
                if (v instanceof List) {
                    values.addAll((List<Object>) v);
                } else if (v != null) {
                    values.add(v);
                }
                picked.put(f.getKey(), values);
            }
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(view.getControl(
            e.get("key") == null ? "filtercontainerap" : String.valueOf(e.get("key"))), picked);
        boolean any = false;
        for (IFormPlugin p : new ArrayList<>(view.getPlugins())) {
            try {
                Method m = p.getClass().getMethod("filterContainerSearchClick", FilterContainerSearchClickArgs.class);
                m.invoke(p, args);
                any = true;
            } catch (NoSuchMethodException ex) {
                // not a list plugin
            } catch (java.lang.reflect.InvocationTargetException ex) {
                Throwable t = ex.getCause();
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                throw new IllegalStateException(t);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return any;
    }

    static boolean isModel(IDataModel m) {
        return m instanceof AbstractFormDataModel;
    }
}
