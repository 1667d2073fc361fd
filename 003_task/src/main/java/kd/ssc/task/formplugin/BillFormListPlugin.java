/*
 * Loads the bill form designs from the metadata database into the "formlist" grid when the form's
 * data is created, then returns the chosen row to the parent view. Clicking OK or double-clicking
 * a row sends a map with id, name and number taken from the grid's focused row, then closes the
 * view. Cancel closes the view without returning data.
 */
package kd.ssc.task.formplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 列出所有设计的单据,app 表单属性字段信息配置界面
 */
public class BillFormListPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

    @Override
    public void initialize() {
        // Registering this plugin as the listener lets click handle both buttons and
        // entryRowDoubleClick handle the grid, so these keys must match the form's control keys.
        Button btn = (Button) getView().getControl("btncancel");
        btn.addClickListener(this);

        btn = (Button) getView().getControl("btnok");
        btn.addClickListener(this);

        AbstractGrid grid = (AbstractGrid) getView().getControl("formlist");
        grid.addRowClickListener(this);
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // A double-click returns the same selection as OK, taken from the focus row rather than
        // from the event.
        getView().returnDataToParent(getCurrentSelector());
        getView().close();
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Keys are compared ignoring case, and clicks from any other control do nothing.
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            getView().returnDataToParent(getCurrentSelector());
            getView().close();
        } else if ("btncancel".equalsIgnoreCase(c.getKey())) {
            getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject eo) {

        // These three values fill the three ? placeholders in order: model type, locale, then the
        // one form number to leave out.
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":FMODELTYPE", java.sql.Types.NVARCHAR, "BillFormModel");
        params[1] = new SqlParameter(":FLOCALEID", java.sql.Types.VARCHAR, "zh_CN");
        params[2] = new SqlParameter(":FNUMBER", java.sql.Types.VARCHAR, "task_taskadministrate");

        // Keeps only bill form models with zh_CN names, drops the task_taskadministrate form and
        // sorts by number.
        String sql = "select a.FID, a.FNumber,a.FNAME from T_META_FORMDESIGN_L a "
                + "inner join T_META_FORMDESIGN b on a.FID = b.FID "
                + "where b.FMODELTYPE= ? AND FLOCALEID = ? AND b.FNUMBER <> ? order by fnumber";

        List<Map<String, Object>> formList;
        try {
            formList = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<List<Map<String, Object>>>() {

                @Override
                public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                    // Columns 1 to 3 map to the keys id, number and name, and rows keep the
                    // query's order.
                    List<Map<String, Object>> list = new ArrayList<>(10);
                    while (rs.next()) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", rs.getString(1));
                        map.put("number", rs.getString(2));
                        map.put("name", rs.getString(3));
                        list.add(map);
                    }

                    return list;
                }

            });
        } catch (Exception e) {
            // Any query failure is rethrown as a KDException with the SQL error code, and its
            // message includes the SQL text.
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }

        // With no matching forms the grid is left without rows.
        if (formList.size() > 0) {
            IDataModel model = getModel();
            // Creating every row first lets setValue address rows 0 to n-1 in the same order as
            // the query results.
            model.batchCreateNewEntryRow("formlist", formList.size());

            int i = 0;
            for (Map<String, Object> form : formList) {
                model.setValue("fid", form.get("id"), i);
                model.setValue("fnumber", form.get("number"), i);
                model.setValue("fname", form.get("name"), i);
                i++;
            }
        }
    }

    private Map<String, Object> getCurrentSelector() {
        Map<String, Object> ret = new HashMap<>();
        AbstractGrid grid = (AbstractGrid) getView().getControl("formlist");
        int row = grid.getEntryState().getFocusRow();
        // A negative focus row makes this return null, and OK or a double-click then passes null
        // to the parent.
        if (row >= 0) {
            ret.put("id", (String) getModel().getValue("fid", row));
            ret.put("name", (String) getModel().getValue("fname", row));
            ret.put("number", (String) getModel().getValue("fnumber", row));
            return ret;
        }

        return null;
    }

}
