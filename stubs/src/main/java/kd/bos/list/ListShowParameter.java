/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormShowParameter;

/** Parameters for opening a list form: the listed bill, its filter, and how rows may be picked. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final FilterParameter treeFilterParameter = new FilterParameter();
    private final ListUserOption listUserOption = new ListUserOption();
    private boolean lookUp;
    private boolean multiSelect = true;
    private int f7Style;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private boolean isolationOrg = true;
    private List<Object> selectedRows = new ArrayList<>();
    private Long billTypeId;
    private final List<Object> linkQueryPkIds = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public FilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public boolean isShowFilter() {
        return showFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public boolean isShowQuickFilter() {
        return showQuickFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public boolean isIsolationOrg() {
        return isolationOrg;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] rows) {
        this.selectedRows = rows == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(rows));
    }

    /** Preselects one row. */
    public void setSelectedRow(Object row) {
        this.selectedRows = new ArrayList<>();
        if (row != null) {
            selectedRows.add(row);
        }
    }

    public Object getSelectedRow() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public Long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public List<Object> getLinkQueryPkIdCollection() {
        return linkQueryPkIds;
    }

    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    /** The described parameters with the list's and the tree's filters (as text), so an opened list shows what a plugin filtered. */
    @Override
    public java.util.Map<String, Object> describe() {
        java.util.Map<String, Object> m = super.describe();
        List<String> list = filterTexts(listFilterParameter == null ? null : listFilterParameter.getQFilters());
        if (!list.isEmpty()) {
            m.put("listFilters", list);
        }
        List<String> tree = filterTexts(treeFilterParameter.getQFilters());
        if (!tree.isEmpty()) {
            m.put("treeFilters", tree);
        }
        return m;
    }

    private static List<String> filterTexts(List<kd.bos.orm.query.QFilter> filters) {
        List<String> out = new ArrayList<>();
        if (filters != null) {
            for (kd.bos.orm.query.QFilter f : filters) {
                if (f != null) {
                    out.add(f.toString());
                }
            }
        }
        return out;
    }
}
