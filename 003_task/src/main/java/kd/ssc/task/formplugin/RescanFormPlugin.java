/*
 * Collects a rescan message in a dialog and puts tasks into the rescan state. On OK, `click`
 * checks that the message is not empty, reads the selected task ids passed in by the opening form,
 * and for each id updates the task row and then inserts a state-change row. Both ORM writes for a
 * task depend on that task's row existing in task_task. `itemClick` takes another path: it hands
 * the message back to the parent form and writes nothing.
 */
package kd.ssc.task.formplugin;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskStateEnum;

public class RescanFormPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {
    /**
     * Registers this plugin on both buttons, so their events reach `click` rather than
     * `itemClick`.
     */
    public void initialize() {
        Button btn = (Button) getView().getControl("btncancel");
        btn.addClickListener(this);
        btn = (Button) getView().getControl("btnok");
        btn.addClickListener(this);
    }

    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            //写入处理意见
            String rescanmsg = (String) this.getModel().getValue("rescanmsg");
            // An empty message stops here and leaves the dialog open, so no task is changed.
            if (StringUtils.isEmpty((String) this.getModel().getValue("rescanmsg"))) {
                getView()
                        .showMessage(ResManager.loadKDString("请填写处理意见！", "RescanFormPlugin_0", "ssc-task-formplugin",
                                new Object[0]));
                return;
            }
            FormShowParameter fsp = getView().getFormShowParameter();
            // The opener must supply this list, because the loop fails on null; each element goes
            // through `toString`, so a Long 1024 or a String "1024" both become 1024L.
            List selectedRowIds = (List) fsp.getCustomParam("selectedRowIds");
            //将选中任务置为重新扫描状态并记录状态流转
            for (Object selectedRowId : selectedRowIds) {
                Long taskid = Long.valueOf(selectedRowId.toString());
                // The task is updated before its history row is written, and each call opens its
                // own ORM and runs its own query.
                updateTaskMsg(rescanmsg, taskid);
                insertStateChange(rescanmsg, taskid);
            }
            // The dialog closes only after every selected task has been processed.
            getView().close();
        } else if ("btncancel".equalsIgnoreCase(c.getKey())) {
            getView().close();
        }
    }

    /**
     * Overwrites state and `innerMsg` on the task row with the given id, using only the id,
     * `innerMsg` and state columns.
     */
    private void updateTaskMsg(String msg, Long taskId) {
        ORM orm = ORM.create();
        DynamicObject obj = orm.newDynamicObject("task_task");
        QFilter filter = new QFilter("id", "=", taskId);
        QFilter[] filters = {filter};
        DynamicObjectCollection collection = orm.query("task_task", "id, innerMsg, state", filters);
        // The object created above is replaced by the queried row; if no row matches, `get(0)`
        // throws.
        obj = (DynamicObject) collection.get(0);
        obj.set("state", TaskStateEnum.RESCAN.getValue());
        obj.set("innerMsg", msg);
        orm.update(obj);
    }

    private void insertStateChange(String rescanmsg, Long taskId) {
        DynamicObjectCollection col = getDataTasklist(taskId);
        // Both fields are cast to Long and unboxed, so a null or non-Long value throws.
        long billtypeid = ((Long) ((DynamicObject) col.get(0)).get("billtype")).longValue();
        long tasktypeid = ((Long) ((DynamicObject) col.get(0)).get("tasktypeid")).longValue();
        Timestamp changetime = new Timestamp(System.currentTimeMillis());
        // The operator is the current request's user id, parsed from its string form.
        long operatorid = Long.parseLong(RequestContext.get().getUserId());
        ORM orm = ORM.create();
        DynamicObject stateChangeobj = orm.newDynamicObject("task_statechange");
        stateChangeobj.set("message", rescanmsg);
        stateChangeobj.set("operatorid", Long.valueOf(operatorid));
        stateChangeobj.set("operation", "5");
        stateChangeobj.set("changetime", changetime);
        // `jobid` links the history row back to the task id.
        stateChangeobj.set("jobid", taskId);
        stateChangeobj.set("tasktype", Long.valueOf(tasktypeid));
        stateChangeobj.set("billtype", Long.valueOf(billtypeid));
        orm.insert(stateChangeobj);
    }

    /**
     * Loads the task row's bill and task-type fields and turns the DataSet into a collection.
     */
    private DynamicObjectCollection getDataTasklist(Long pkid) {
        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", "=", pkid);
        QFilter[] filters = {filter};
        DataSet dataset =
                orm.queryDataSet(
                        "tasklist",
                        "task_task",
                        "billtype,oprt,billid,pooltype,state,subject,tasktypeid,bizdata_tag",
                        filters);
        try {
            DynamicObjectCollection collection = ORMUtil
                    .toDynamicObjectCollection(dataset, "task_task");
            return collection;
        } finally {
            dataset.close();
        }
    }

    /**
     * Returns the message to the parent form without touching any task.
     */
    public void itemClick(ItemClickEvent evt) {
        Control c = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            getView().returnDataToParent(getCurrentSelector());
            getView().close();
        } else if ("btncancel".equalsIgnoreCase(c.getKey())) {
            getView().close();
        }
    }

    private Map<String, Object> getCurrentSelector() {
        Map<String, Object> ret = new HashMap();
        // The value is stored even when it is null or empty, since this path does no check.
        ret.put("rescanmsg", (String) getModel().getValue("rescanmsg"));
        return ret;
    }
}
