/*
 * Deletes the rows selected in an entry grid from the form's data model, using the entry name both
 * as the grid control key and as the model entry key.
 */
package kd.ssc.task.common;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;

/**
 * 对一些基本处理方法的封装
 *
 */
public class OperationUtil {
  /**
     * 删除分录行
     * @param entryname
     * @param model
     * @param view
     */
    public static void deleteEntry(String entryname, IDataModel model, IFormView view) {
        // Assumes the control registered under entryname is an AbstractGrid; the result is cast to
        // that type through the generic return.
        AbstractGrid grid = view.getControl(entryname);
        // When no rows are selected, an empty index array is passed to deleteEntryRows.
        int[] indexlist = grid.getEntryState().getSelectedRows();
        model.deleteEntryRows(entryname,indexlist);
    }

}
