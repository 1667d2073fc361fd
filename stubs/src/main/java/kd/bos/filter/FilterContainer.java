/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import stubhost.Effects;

/** The filter panel of a list or form: the entity it filters, its cached values, and its listeners. */
public class FilterContainer extends Control {
    private String billFormId;
    private LocaleString title;
    private final CachedFilterValues cachedFilterValues = new CachedFilterValues();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<QueryByOrListener> queryByOrListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
        Effects.record("control", "key", getKey(), "title", title == null ? null : title.toString());
    }

    public MainEntityType getEntityType() {
        return billFormId == null ? null : EntityMetadataCache.getDataEntityType(billFormId);
    }

    public CachedFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }

    public void hideTips() {
        Effects.record("control", "key", getKey(), "action", "hideTips");
    }

    public void addFilterContainerInitListener(FilterContainerInitListener l) {
        initListeners.add(l);
        addListener("filterContainerInit", l);
    }

    public void addSearchClickListener(SearchClickListener l) {
        searchClickListeners.add(l);
        addListener("filterContainerSearchClick", l);
    }

    public void addQueryByOrListener(QueryByOrListener l) {
        queryByOrListeners.add(l);
    }

    public List<FilterContainerInitListener> getFilterContainerInitListeners() {
        return initListeners;
    }

    public List<SearchClickListener> getSearchClickListeners() {
        return searchClickListeners;
    }

    /** What the host does when the panel is built: its init listeners get the panel's filter columns. */
    public void fireInit(List<FilterColumn> commonFilterColumns) {
        FilterContainerInitEvent e = new FilterContainerInitEvent(this, commonFilterColumns);
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(e);
        }
    }

    /** What the host does when the user searches: the search listeners get the picked values. */
    public void fireSearchClick(Map<String, List<Object>> picked) {
        SearchClickEvent e = new SearchClickEvent(this, picked);
        for (SearchClickListener l : new ArrayList<>(searchClickListeners)) {
            l.click(e);
        }
    }

    /** Asks the listeners whether conditions join with or. */
    public boolean isQueryByOr() {
        QueryByOrEvent e = new QueryByOrEvent(this);
        for (QueryByOrListener l : queryByOrListeners) {
            l.queryByOr(e);
        }
        return e.isQueryByOr();
    }
}
