/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

/** Grid state of a list: sort, focus and selected row indexes. */
public class ListEntryState {
    private String sortInfo;
    private boolean selectAllRows;
    private int focusRow = -1;
    private int[] selectedRows = new int[0];

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
        stubhost.Effects.record("control", "key", "billlistap", "sortInfo", sortInfo);
    }

    public boolean isSelectAllRows() {
        return selectAllRows;
    }

    public void setSelectAllRows(boolean selectAllRows) {
        this.selectAllRows = selectAllRows;
    }

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows == null ? new int[0] : selectedRows;
    }
}
