/*
 * A dialog that cancels a rescan for the tasks chosen on the opening form. On OK it reads the
 * entered message. For each selected task id it puts the task back into the to-be-audited state
 * with that message, then logs a state-change record that copies the task's bill type and task
 * type. The cancel button closes the dialog without writing anything.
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

public class CancelRescanFormPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {
	@Override
	public void initialize() {
		// Both buttons are registered here; without this, click would never see their events.
		Button btn = (Button)this.getView().getControl("btncancel");
		btn.addClickListener(this);
		btn = (Button)this.getView().getControl("btnok");
		btn.addClickListener(this);
	}
	
	@Override
	public void click(EventObject evt) {
		Control c = (Control)evt.getSource();
		if("btnok".equalsIgnoreCase(c.getKey())){
			String cancelrescanmsg = (String)this.getModel().getValue("cancelrescanmsg");
			FormShowParameter fsp = this.getView().getFormShowParameter();
			// The opening form must supply selectedRowIds, and each element's string form must
			// parse as a long.
			List selectedRowIds = (List)fsp.getCustomParam("selectedRowIds");
			for(Object selectedRowId : selectedRowIds){
				Long taskid = Long.valueOf(selectedRowId.toString());
				// The raw message, even if empty, is written to the task before the default is
				// substituted. With an empty entry the first task gets an empty inner message.
				// Because the variable then holds the default text, every later task gets that
				// text instead.
				this.updateTaskMsg(cancelrescanmsg, taskid);
				
				if(StringUtils.isEmpty(cancelrescanmsg)){
        			cancelrescanmsg = ResManager.loadKDString("取消退回重扫","CancelRescanFormPlugin_0","ssc-task-formplugin");
				}
				this.insertStateChange(cancelrescanmsg, taskid);
			}
			this.getView().close();
		}else if("btncancel".equalsIgnoreCase(c.getKey())){
			this.getView().close();
		}		
	}
	/**
	 * Loads the task's id, state and innerMsg by id and updates the first row. A missing task
	 * makes get(0) fail before any update.
	 */
	private void updateTaskMsg(String msg, Long taskId){
		ORM orm = ORM.create();
		DynamicObject obj = orm.newDynamicObject("task_task");
		QFilter filter = new QFilter("id", "=", taskId);
		QFilter[] filters = {filter};
		DynamicObjectCollection collection = orm.query("task_task", "id, state, innerMsg", filters);
		obj = (DynamicObject)collection.get(0);
		obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
		obj.set("innerMsg", msg);
		orm.update(obj);
	}
	/**
	 * Reads the task's bill type and task type, then inserts a change record with operation code
	 * 20, the current user and the current time.
	 */
	private void insertStateChange(String rescanmsg, Long taskId){
		DynamicObjectCollection col = this.getDataTasklist(taskId);
		long billtypeid=(long)col.get(0).get("billtype");
		long tasktypeid=(long)col.get(0).get("tasktypeid");
		Timestamp changetime = new Timestamp(System.currentTimeMillis());
		Long operatorid = Long.valueOf(RequestContext.get().getUserId());
		ORM orm = ORM.create();
		DynamicObject stateChangeobj = orm.newDynamicObject("task_statechange");
		stateChangeobj.set("message",rescanmsg);
		stateChangeobj.set("operatorid",operatorid);
		stateChangeobj.set("operation","20");
		stateChangeobj.set("changetime",changetime);
		stateChangeobj.set("jobid",taskId);
		stateChangeobj.set("tasktype",tasktypeid);
		stateChangeobj.set("billtype",billtypeid);
		orm.insert(stateChangeobj);		
	}
	/**
	 * The dataset is closed in finally only after its rows have been converted, so the returned
	 * collection can still be read after the close.
	 */
	private DynamicObjectCollection getDataTasklist(Long pkid){
		ORM orm = ORM.create();
		QFilter filter = new QFilter("id", "=", pkid);
		QFilter[] filters = {filter};
		DataSet dataset = orm.queryDataSet("tasklist", "task_task", "billtype,oprt,billid,pooltype,state,subject,tasktypeid,bizdata_tag", filters);
		try{
		    DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(dataset, "task_task");		
		    return collection;
		}finally{
			dataset.close();
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		Control c = (Control)evt.getSource();
		if("btnok".equalsIgnoreCase(c.getKey())){
			this.getView().returnDataToParent(this.getCurrentSelector());
			this.getView().close();
		}else if("btncancel".equalsIgnoreCase(c.getKey())){
			this.getView().close();
		}
	}	
	
	private Map<String, Object> getCurrentSelector(){
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("cancelrescanmsg", (String)this.getModel().getValue("cancelrescanmsg"));
		return ret;
	}
}
