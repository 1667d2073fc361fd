/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.BeforePackageDataListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import stubhost.Effects;
import stubhost.Store;

/**
 * The list control: which entity it lists, the filters and order its plugins set, its columns, and
 * the rows the user selected. Its rows are the store's rows of the entity that pass the filters.
 */
public class BillList extends Control {
    private String billFormId;
    private String entityId;
    private String orderBy;
    private QFilter filter;
    private FilterParameter filterParameter;
    private final FilterParameter generalFilterParameter = new FilterParameter();
    private int pageRow = 20;
    private boolean multi = true;
    private boolean showDisabledData;
    private final List<Control> items = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRow;
    private final ControlContext context = new ControlContext();
    private final ListEntryState entryState = new ListEntryState();
    private BeforeCreateListColumnsArgs beforeCreateListColumnsArgs;

    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> beforePackageDataListeners = new ArrayList<>();
    private final List<Consumer<ListRowSortEvent>> listRowSortListeners = new ArrayList<>();
    private final List<IListPlugin> listPlugins = new ArrayList<>();
    private Object listDataProvider;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void changeBillFormId(String billFormId) {
        this.billFormId = billFormId;
        this.entityId = billFormId;
        selectedRows.clear();
        Effects.record("control", "key", key(), "billFormId", billFormId);
    }

    /** The listed entity: the one set, else the bill form's. */
    public String getEntityId() {
        return listEntity();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The entity whose rows the list shows. */
    public String listEntity() {
        return entityId != null && !entityId.isEmpty() ? entityId : billFormId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(listEntity());
    }

    public IListModel getListModel() {
        return this::getEntityType;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
        if (filterParameter != null && filterParameter.getOrderBy() != null) {
            this.orderBy = filterParameter.getOrderBy();
        }
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The filters of the last load: those set by setFilter events and the list's own. */
    public FilterParameter generalFilterParameter() {
        return generalFilterParameter;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setShowDisabledData(boolean showDisabledData) {
        this.showDisabledData = showDisabledData;
    }

    public List<Control> getItems() {
        return items;
    }

    public ControlContext getContext() {
        return context;
    }

    public ControlFilters getControlFilters() {
        return context.getControlFilters();
    }

    public ListEntryState getEntryState() {
        return entryState;
    }

    public BeforeCreateListColumnsArgs getBeforeCreateListColumnsArgs() {
        return beforeCreateListColumnsArgs;
    }

    public void setBeforeCreateListColumnsArgs(BeforeCreateListColumnsArgs args) {
        this.beforeCreateListColumnsArgs = args;
    }

    // ---- listeners ----
    public void addSetFilterListener(SetFilterListener l) {
        setFilterListeners.add(l);
        addListener("setFilter", l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperClickListeners.add(l);
        addListener("hyperLinkClick", l);
    }

    public void addListRowClickListener(ListRowClickListener l) {
        listRowClickListeners.add(l);
        addListener("listRowClick", l);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener l) {
        createListDataProviderListeners.add(l);
        addListener("createListDataProvider", l);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener l) {
        beforePackageDataListeners.add(l);
        addListener("beforePackageData", l);
    }

    public void addListRowSortListeners(Consumer<ListRowSortEvent> l) {
        listRowSortListeners.add(l);
        addListener("listRowSort", l);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }

    public List<CreateListDataProviderListener> getCreateListDataProviderListeners() {
        return createListDataProviderListeners;
    }

    public List<BeforePackageDataListener> getBeforePackageDataListeners() {
        return beforePackageDataListeners;
    }

    public List<Consumer<ListRowSortEvent>> getListRowSortListeners() {
        return listRowSortListeners;
    }

    // ---- rows ----
    /** The filters the list applies: its own, its filter parameter's, and the last setFilter event's. */
    public List<QFilter> currentFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        if (filterParameter != null) {
            all.addAll(filterParameter.getQFilters());
        }
        all.addAll(generalFilterParameter.getQFilters());
        all.removeIf(f -> f == null);
        return all;
    }

    /** The plugins of the list form (the host sends them the list's events). */
    public void addListPlugin(IListPlugin plugin) {
        if (!listPlugins.contains(plugin)) {
            listPlugins.add(plugin);
        }
    }

    public List<IListPlugin> getListPlugins() {
        return listPlugins;
    }

    /** The data provider a plugin set in beforeCreateListDataProvider (its getData gives the rows), or null. */
    public Object getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(Object listDataProvider) {
        this.listDataProvider = listDataProvider;
    }

    /**
     * Sends one setFilter event to the list's plugins and to the setFilter listeners of this
     * control, then keeps the filters and order it ends with.
     */
    public void fireSetFilter() {
        if (listPlugins.isEmpty() && setFilterListeners.isEmpty()) {
            return;
        }
        List<QFilter> qFilters = new ArrayList<>();
        SetFilterEvent e = stubhost.runner.Reflect.construct(SetFilterEvent.class, this, qFilters);
        for (IListPlugin p : listPlugins) {
            p.setFilter(e);
        }
        for (SetFilterListener l : setFilterListeners) {
            l.setFilter(e);
        }
        applySetFilterEvent(e);
    }

    /** Takes the filters and order a setFilter event ended with. */
    public void applySetFilterEvent(SetFilterEvent e) {
        if (e == null) {
            return;
        }
        List<QFilter> got = new ArrayList<>();
        Object q = stubhost.runner.Reflect.call(e, "getQFilters");
        if (q instanceof List) {
            for (Object o : (List<?>) q) {
                if (o instanceof QFilter) {
                    got.add((QFilter) o);
                }
            }
        }
        Object c = stubhost.runner.Reflect.call(e, "getCustomQFilters");
        if (c instanceof List) {
            for (Object o : (List<?>) c) {
                if (o instanceof QFilter && !got.contains(o)) {
                    got.add((QFilter) o);
                }
            }
        }
        generalFilterParameter.getQFilters().clear();
        generalFilterParameter.getQFilters().addAll(got);
        Object ob = stubhost.runner.Reflect.call(e, "getOrderBy");
        if (ob instanceof String && !((String) ob).isEmpty()) {
            orderBy = (String) ob;
        }
    }

    /** Primary keys of the rows the list shows now, in list order. */
    public List<Object> queryPkValues() {
        String entity = listEntity();
        if (entity == null || entity.isEmpty() || Store.rows(entity).isEmpty()) {
            return Collections.emptyList();
        }
        List<DynamicObject> rows = Store.select(entity, "id", currentFilters().toArray(new QFilter[0]), orderBy, Integer.MAX_VALUE);
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : rows) {
            pks.add(row.get("id"));
        }
        return pks;
    }

    public int queryBillDataCount() {
        return queryPkValues().size();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (Object pk : queryPkValues()) {
            all.add(new ListSelectedRow(pk));
        }
        return all;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (currentSelectedRow != null) {
            return currentSelectedRow;
        }
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentSelectedRow = row;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows.clear();
        if (rows != null) {
            selectedRows.addAll(rows);
        }
        currentSelectedRow = null;
        Effects.record("control", "key", key(), "selectedRows", pkList(selectedRows));
    }

    /**
     * A key a scenario gives (JSON numbers arrive as Integer) as the listed row's own primary key:
     * the stored row's pk when one matches by value, else an integral number widened to Long.
     */
    public Object storedPk(Object pk) {
        String entity = listEntity();
        if (pk != null && entity != null && !entity.isEmpty()) {
            DynamicObject row = Store.find(entity, pk);
            if (row != null) {
                return row.getPkValue();
            }
        }
        if (pk instanceof Integer || pk instanceof Short || pk instanceof Byte) {
            return ((Number) pk).longValue();
        }
        return pk;
    }

    /** Selects rows by primary key (what the runner's select event does); each row's key is its index in the list. */
    public void selectPkValues(List<?> pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        List<Object> listed = queryPkValues();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(storedPk(pk));
            row.setRowKey(Math.max(listed.indexOf(row.getPrimaryKeyValue()), 0));
            rows.add(row);
        }
        selectedRows.clear();
        selectedRows.addAll(rows);
        currentSelectedRow = null;
    }

    /** Selects the row at this index of the current list. */
    public void selectRows(int index) {
        List<Object> pks = queryPkValues();
        selectedRows.clear();
        if (index >= 0 && index < pks.size()) {
            ListSelectedRow row = new ListSelectedRow(pks.get(index));
            row.setRowKey(index);
            selectedRows.add(row);
        }
        entryState.setFocusRow(index);
        Effects.record("control", "key", key(), "selectRows", index);
    }

    public void clearSelection() {
        selectedRows.clear();
        currentSelectedRow = null;
        Effects.record("control", "key", key(), "action", "clearSelection");
    }

    public void refresh() {
        fireSetFilter();
        if (listDataProvider != null && stubhost.runner.Reflect.has(listDataProvider, "getData", 0, getPageRow())) {
            // the page comes from the provider a plugin set: its rows, as the provider filled them
            Object page = stubhost.runner.Reflect.call(listDataProvider, "getData", 0, getPageRow());
            List<Object> data = new ArrayList<>();
            if (page instanceof Iterable) {
                for (Object r : (Iterable<?>) page) {
                    data.add(r instanceof DynamicObject ? Store.flat((DynamicObject) r) : r);
                }
            }
            Effects.record("control", "key", key(), "action", "refresh", "rows", data.size(), "data", data);
            return;
        }
        // Only the row count is recorded, and nothing is reloaded or sent to a client, unlike the
        // platform's refresh, which reloads the list's page.
        Effects.record("control", "key", key(), "action", "refresh", "rows", queryPkValues().size());
    }

    /**
     * Main organisations of the selected rows: each row's value of the listed entity's main
     * organisation property — the one its bos_formmeta row names ("mainorg"), else the entity
     * type's main organisation (its main-org property, or its first organisation reference).
     */
    public List<Long> getSelectedMainOrgIds() {
        Set<Long> ids = new LinkedHashSet<>();
        String entity = listEntity();
        String mainOrg = mainOrgProperty(entity);
        if (mainOrg == null) {
            return new ArrayList<>(ids);
        }
        for (ListSelectedRow r : selectedRows) {
            DynamicObject row = Store.find(entity, r.getPrimaryKeyValue());
            if (row == null) {
                continue;
            }
            Object v = row.get(mainOrg);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (v instanceof Number) {
                ids.add(((Number) v).longValue());
            }
        }
        return new ArrayList<>(ids);
    }

    private static String mainOrgProperty(String entity) {
        if (entity == null) {
            return null;
        }
        for (DynamicObject meta : Store.rows("bos_formmeta")) {
            if (entity.equals(meta.getString("number"))) {
                Object m = meta.get("mainorg");
                if (m != null && !String.valueOf(m).isEmpty()) {
                    return String.valueOf(m);
                }
            }
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String name = type == null ? null : type.getMainOrg();
        return name == null || name.isEmpty() ? null : name;
    }

    private static List<Object> pkList(ListSelectedRowCollection rows) {
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow r : rows) {
            pks.add(r.getPrimaryKeyValue());
        }
        return pks;
    }

    private String key() {
        String k = getKey();
        return k == null ? IListView.BILLLIST_KEY : k;
    }
}
