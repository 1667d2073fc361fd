/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.control;

/** Client state of a grid: selected rows, focus row, sort. */
public class EntryState {
    private int[] selectedRows = new int[0];
    private int focusRow = -1;
    private String sortInfo;
    private boolean selectAllRows;

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }

    public void setSelectedRows(int[] rows) {
        this.selectedRows = rows == null ? new int[0] : rows.clone();
        if (selectedRows.length > 0) {
            focusRow = selectedRows[selectedRows.length - 1];
        }
    }

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public boolean isSelectAllRows() {
        return selectAllRows;
    }

    public void setSelectAllRows(boolean selectAllRows) {
        this.selectAllRows = selectAllRows;
    }
}
