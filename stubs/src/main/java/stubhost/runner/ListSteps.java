/* Stand-in for the host platform: the list part of the runner (list lifecycle and list events). */
package stubhost.runner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import stubhost.Effects;

/**
 * Runs the list part of a scenario's form step against its view, which must hold a BillList under
 * IListView.BILLLIST_KEY or an IllegalStateException is thrown. openList sets the list's bill form
 * id and points the filter panel at it. It then calls the plugin in order: filterContainerInit
 * with the declared filter columns, beforeCreateListColumns, the list's own fireSetFilter, and
 * beforeCreateListDataProvider followed by the list's provider listeners, before handing the
 * resulting provider to the list. fire passes select, refresh, hyperlink and row-click events to
 * the plugin and the list's listeners, and records an unhandled "event" effect when nothing
 * received one. It returns false for other keys and events so the view's dispatcher takes them.
 * listedRows gives the provider's first page, or the keys of the stored rows that pass the list's
 * filters.
 */
final class ListSteps {
    private ListSteps() {
    }

    static BillList billList(IFormView view) {
        Object c = view.getControl(IListView.BILLLIST_KEY);
        if (!(c instanceof BillList)) {
            throw new IllegalStateException("the list view has no BillList control '" + IListView.BILLLIST_KEY + "'");
        }
        return (BillList) c;
    }

    /** A tree list plugin gets the tree view of its list view. */
    static void attachTree(IFormView view, Object plugin) {
        if (plugin instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
            Object tree = Reflect.call(view, "getTreeListView");
            if (tree instanceof kd.bos.list.ITreeListView) {
                ((kd.bos.list.plugin.AbstractTreeListPlugin) plugin).setTreeListView((kd.bos.list.ITreeListView) tree);
            }
        }
    }

    /** The list part of the open lifecycle: columns, filters, data provider. */
    static void openList(IFormView view, Object plugin, String formId) {
        openList(view, plugin, formId, null, null, null, null);
    }

    /**
     * The list part of the open lifecycle. filterColumns: the list's common filter columns as its
     * design declares them, {fieldName: [comboValue or {"value", "caption"}...]} or {fieldName:
     * {"items": [...], "defaults": [...]}}; fastFilterColumns / schemeFilterColumns the same way.
     * After the plugin's filterContainerInit each common column is recorded ("filter" effect:
     * items, default, mustInput).
     */
    @SuppressWarnings("unchecked")
    static void openList(IFormView view, Object plugin, String formId, String billFormId, Map<String, Object> filterColumns,
            Map<String, Object> fastFilterColumns, Map<String, Object> schemeFilterColumns) {
        BillList bl = billList(view);
        if (billFormId != null) {
            bl.setBillFormId(billFormId);
        } else if (bl.getBillFormId() == null) {
            // the bill its opener names (a list shown as bos_list for a bill), else the form's own
            Object shown = Reflect.has(view.getFormShowParameter(), "getBillFormId")
                ? Reflect.call(view.getFormShowParameter(), "getBillFormId") : null;
            bl.setBillFormId(shown == null ? formId : String.valueOf(shown));
        }
        Object fc = view.getControl("filtercontainerap");
        if (fc instanceof kd.bos.filter.FilterContainer && ((kd.bos.filter.FilterContainer) fc).getBillFormId() == null) {
            // the list's filter panel filters the listed entity
            ((kd.bos.filter.FilterContainer) fc).setBillFormId(bl.getBillFormId());
        }
        IListPlugin lp = plugin instanceof IListPlugin ? (IListPlugin) plugin : null;
        if (lp != null) {
            bl.addListPlugin(lp);
        }
        List<kd.bos.filter.FilterColumn> columns = filterColumns(filterColumns, bl.getBillFormId());
        kd.bos.form.control.events.FilterContainerInitEvent initEvent =
                new kd.bos.form.control.events.FilterContainerInitEvent(bl, columns);
        initEvent.getFastFilterColumns().addAll(filterColumns(fastFilterColumns));
        initEvent.getSchemeFilterColumns().addAll(filterColumns(schemeFilterColumns));
        Object init = new kd.bos.form.events.FilterContainerInitArgs(bl, initEvent);
        if (lp != null) {
            lp.filterContainerInit((kd.bos.form.events.FilterContainerInitArgs) init);
        }
        if (filterColumns != null) {
            recordFilterColumns(columns);
        }
        initFilterContainer(view, columns);
        BeforeCreateListColumnsArgs cols;
        try {
            cols = ViewCommonUtil.createBeforeCreateListColumnArgs(bl);
        } catch (IllegalStateException e) {
            cols = null;
        }
        if (lp != null && cols != null) {
            lp.beforeCreateListColumns(cols);
            bl.setBeforeCreateListColumnsArgs(cols);
        }
        bl.fireSetFilter();
        Object dp = Runner.tryConstruct("kd.bos.form.events.BeforeCreateListDataProviderArgs", bl);
        if (dp != null) {
            kd.bos.form.events.BeforeCreateListDataProviderArgs args = (kd.bos.form.events.BeforeCreateListDataProviderArgs) dp;
            if (lp != null) {
                lp.beforeCreateListDataProvider(args);
            }
            for (CreateListDataProviderListener l : bl.getCreateListDataProviderListeners()) {
                l.createListDataProvider(args);
            }
            Object provider = Reflect.call(args, "getListDataProvider");
            if (provider instanceof kd.bos.mvc.list.ListDataProvider
                    && ((kd.bos.mvc.list.ListDataProvider) provider).getBillList() == null) {
                // the list hands itself to the provider it gets: its entity, filters and order
                ((kd.bos.mvc.list.ListDataProvider) provider).setBillList(bl);
            }
            bl.setListDataProvider(provider);
        }
    }

    /** Each column as the plugins left it: a "filter" effect with its items, default and mustInput. */
    static void recordFilterColumns(List<kd.bos.filter.FilterColumn> columns) {
        for (kd.bos.filter.FilterColumn c : columns) {
            List<Object> values = new ArrayList<>();
            boolean must = false;
            if (c instanceof kd.bos.filter.CommonFilterColumn) {
                kd.bos.filter.CommonFilterColumn cc = (kd.bos.filter.CommonFilterColumn) c;
                must = cc.isMustInput();
                if (cc.getComboItems() != null) {
                    for (kd.bos.form.field.ComboItem it : cc.getComboItems()) {
                        values.add(it.getValue());
                    }
                }
            }
            Effects.record("filter", "field", c.getFieldName(), "items", values, "default",
                    new ArrayList<>(c.getDefaultValues()), "mustInput", must);
        }
    }

    /** Filter columns as a scenario declares them (see openList). */
    static List<kd.bos.filter.FilterColumn> filterColumns(Map<String, Object> declared) {
        return filterColumns(declared, null);
    }

    /**
     * The columns as declared; a column of a reference field ("org.name") declared with no items
     * lists the stored rows of the entity that field of the listed entity refers to, as the host does.
     */
    @SuppressWarnings("unchecked")
    static List<kd.bos.filter.FilterColumn> filterColumns(Map<String, Object> declared, String entity) {
        List<kd.bos.filter.FilterColumn> columns = new ArrayList<>();
        if (declared == null) {
            return columns;
        }
        for (Map.Entry<String, Object> e : declared.entrySet()) {
            kd.bos.filter.CommonFilterColumn col = new kd.bos.filter.CommonFilterColumn(e.getKey());
            Object itemList = e.getValue();
            if (e.getValue() instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) e.getValue();
                itemList = m.containsKey("items") ? m.get("items") : m.get("comboItems");
                Object defaults = m.get("defaults");
                if (defaults instanceof List) {
                    List<Object> dv = new ArrayList<>();
                    for (Object d : (List<Object>) defaults) {
                        dv.add(d == null ? null : String.valueOf(d));
                    }
                    col.setDefaultValues(dv);
                } else if (defaults != null) {
                    col.setDefaultValue(String.valueOf(defaults));
                }
            }
            List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
            if (itemList == null && entity != null && e.getKey().indexOf('.') > 0) {
                kd.bos.dataentity.metadata.IDataEntityProperty p = kd.bos.entity.EntityMetadataCache
                    .getDataEntityType(entity).getProperty(e.getKey().substring(0, e.getKey().indexOf('.')));
                if (p instanceof kd.bos.entity.property.BasedataProp) {
                    for (kd.bos.dataentity.entity.DynamicObject r : stubhost.Store.rows(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId())) {
                        items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(
                                r.getString("name")), String.valueOf(r.getPkValue())));
                    }
                }
            }
            if (itemList instanceof List) {
                for (Object it : (List<Object>) itemList) {
                    Object value = it instanceof Map ? ((Map<String, Object>) it).get("value") : it;
                    Object caption = it instanceof Map ? ((Map<String, Object>) it).get("caption") : it;
                    items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(
                            String.valueOf(caption)), String.valueOf(value)));
                }
            }
            col.setComboItems(items);
            columns.add(col);
        }
        return columns;
    }

    /** Builds the filter panel "filtercontainerap" when the plugin took it: its init listeners run. */
    static void initFilterContainer(IFormView view) {
        initFilterContainer(view, new ArrayList<>());
    }

    static void initFilterContainer(IFormView view, List<kd.bos.filter.FilterColumn> columns) {
        Object c = view.getControl("filtercontainerap");
        if (c instanceof kd.bos.filter.FilterContainer) {
            ((kd.bos.filter.FilterContainer) c).fireInit(columns);
        }
    }

    /** A search in a filter panel: the panel's search listeners hear it (the view's dispatcher then tells the plugins). */
    @SuppressWarnings("unchecked")
    static void searchFilterContainer(IFormView view, Map<String, Object> event) {
        Object key = event.get("key");
        Object c = view.getControl(key == null ? "filtercontainerap" : String.valueOf(key));
        if (!(c instanceof kd.bos.filter.FilterContainer)) {
            return;
        }
        Map<String, List<Object>> picked = new java.util.LinkedHashMap<>();
        if (event.get("filter") instanceof Map) {
            for (Map.Entry<String, Object> f : ((Map<String, Object>) event.get("filter")).entrySet()) {
                List<Object> values = new ArrayList<>();
                if (f.getValue() instanceof List) {
                    values.addAll((List<Object>) f.getValue());
                } else if (f.getValue() != null) {
                    values.add(f.getValue());
                }
                picked.put(f.getKey(), values);
            }
        }
        ((kd.bos.filter.FilterContainer) c).fireSearchClick(picked);
    }

    /** The rows the list shows: its data provider's page when a plugin set one, else the keys of the stored rows that pass its filters. */
    static Object listedRows(IFormView view) {
        BillList bl = billList(view);
        Object provider = bl.getListDataProvider();
        if (provider != null && Reflect.has(provider, "getData", 0, bl.getPageRow())) {
            return Reflect.call(provider, "getData", 0, bl.getPageRow());
        }
        return bl.queryPkValues();
    }

    /** List events; false when the event is not a list event (the view's dispatcher takes it). */
    static boolean fire(IFormView view, Object plugin, String on, Map<String, Object> event) {
        if (!"billlistap".equals(String.valueOf(event.getOrDefault("key", "billlistap")))) {
            return false;
        }
        BillList bl = billList(view);
        IListPlugin lp = plugin instanceof IListPlugin ? (IListPlugin) plugin : null;
        switch (on) {
            case "select": {
                List<?> rows = event.get("rows") instanceof List ? (List<?>) event.get("rows") : new ArrayList<>();
                bl.selectPkValues(rows);
                Effects.record("control", "key", "billlistap", "selectedRows", rows);
                return true;
            }
            case "refresh":
                bl.refresh();
                return true;
            case "hyperLinkClick":
            case "hyperlink": {
                Object pk = bl.storedPk(event.get("row"));
                String field = String.valueOf(event.get("field"));
                bl.setCurrentSelectedRowInfo(pk == null ? null : new ListSelectedRow(pk));
                int index = bl.queryPkValues().indexOf(pk);
                Object ev = Runner.tryConstruct("kd.bos.form.events.HyperLinkClickEvent", bl, field, index);
                Object args = ev == null ? null : Runner.tryConstruct("kd.bos.form.events.HyperLinkClickArgs", ev);
                boolean any = false;
                if (lp != null && args != null) {
                    lp.billListHyperLinkClick((kd.bos.form.events.HyperLinkClickArgs) args);
                    any = true;
                }
                for (HyperLinkClickListener l : bl.getHyperClickListeners()) {
                    if (ev != null) {
                        l.hyperLinkClick((kd.bos.form.events.HyperLinkClickEvent) ev);
                        any = true;
                    }
                }
                if (!any) {
                    Effects.record("event", "on", on, "key", "billlistap", "handled", false, "reason",
                            ev == null ? "HyperLinkClickEvent cannot be created" : "no listener registered");
                }
                return true;
            }
            case "rowClick":
            case "rowDoubleClick": {
                Object pk = bl.storedPk(event.get("row"));
                ListSelectedRow row = pk == null ? bl.getCurrentSelectedRowInfo() : new ListSelectedRow(pk);
                bl.setCurrentSelectedRowInfo(row);
                ListSelectedRowCollection rows = bl.getSelectedRows();
                ListRowClickEvent ev = new ListRowClickEvent(bl, row, rows);
                boolean dbl = "rowDoubleClick".equals(on);
                if (lp != null) {
                    if (dbl) {
                        lp.listRowDoubleClick(ev);
                    } else {
                        lp.listRowClick(ev);
                    }
                }
                for (ListRowClickListener l : bl.getListRowClickListeners()) {
                    if (dbl) {
                        l.listRowDoubleClick(ev);
                    } else {
                        l.listRowClick(ev);
                    }
                }
                if (lp == null && bl.getListRowClickListeners().isEmpty()) {
                    Effects.record("event", "on", on, "key", "billlistap", "handled", false, "reason", "no listener registered");
                }
                return true;
            }
            default:
                return false;
        }
    }
}
