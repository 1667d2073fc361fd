/*
 * Looks up task rows through the ORM query API. The pool-type checks compare a task's stored
 * pooltype with the Complete pool value, getBillId maps an image-map record id to its bill id, and
 * the two task-list methods fetch every task row for a bill. Each query opens a DataSet, copies it
 * into a DynamicObjectCollection and closes the DataSet in a finally block, so the DataSet is
 * released even when conversion throws. The class holds no state, so its methods can be called in
 * any order.
 */
package kd.ssc.task.formplugin;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.ssc.enums.PoolType;

public class ImageScanerHandler {
	
	/**
	 * Returns true only when a task_task row for the bill has a pooltype equal to the Complete
	 * value rendered as text; a missing row yields null and so false.
	 */
	public boolean checkIsTaskHistoryByBillId(String billId){
		if ((PoolType.Complete.getValue()+"").equals(this.getTaskHistoryPooltypeByBillId(billId))){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Only the first matching row is read, so when several tasks share a bill id the answer
	 * depends on row order.
	 */
	private String getTaskHistoryPooltypeByBillId(String billId){
		ORM orm = ORM.create();
		String selectField = "pooltype";
		QFilter idFilter = new QFilter("billid","=",billId);
		DataSet ds = null;
		try {
			ds = orm.queryDataSet(getClass().getName() + ".getTaskHistoryPooltypeById", "task_task", selectField, new QFilter[]{idFilter});
			DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds,"task_task");
			if (collection.size()==0){
				return null;
			}
			return ((DynamicObject) collection.get(0)).getString("pooltype");
		}finally {
			if (ds!=null){
				ds.close();
			}
		}
	}
	
	/**
	 * Returns the billid stored in task_billimagemap for the given record id, or null when no row
	 * matches.
	 */
	public String getBillId(Long id){
		ORM orm = ORM.create();
		String selectField = "billid";
		QFilter idFilter = new QFilter("id","=",id);
		DataSet ds = null;
		try {
			ds = orm.queryDataSet(getClass().getName() + ".getTaskHistoryPooltypeById", "task_billimagemap", selectField, new QFilter[]{idFilter});
			DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds,"task_billimagemap");
			if (collection.size()==0){
				return null;
			}
			return ((DynamicObject) collection.get(0)).getString("billid");
		}finally {
			if (ds!=null){
				ds.close();
			}
		}
	}
	
	/**
	 * Same check as the bill-id variant, but keyed by the task's own id.
	 */
	public boolean checkIsTaskHistory(Long id){
		if ((PoolType.Complete.getValue()+"").equals(this.getTaskHistoryPooltypeById(id))){
			return true;
		}else{
			return false;
		}
	}
	
	private String getTaskHistoryPooltypeById(Long id){
		ORM orm = ORM.create();
		String selectField = "pooltype";
		QFilter idFilter = new QFilter("id","=",id);
		DataSet ds = null;
		try {
			ds = orm.queryDataSet(getClass().getName() + ".getTaskHistoryPooltypeById", "task_task", selectField, new QFilter[]{idFilter});
			DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds,"task_task");
			if (collection.size()==0){
				return null;
			}
			return ((DynamicObject) collection.get(0)).getString("pooltype");
		}finally {
			if (ds!=null){
				ds.close();
			}
		}
	}

	/**
	 * Queries task_task, or task_taskhistory with sourcetaskid added when isHistory is true; an
	 * empty result falls back to task_taskhistory with the same selector, so with a false flag the
	 * history rows lack sourcetaskid.
	 */
	public DynamicObjectCollection getDataTasklistByBillId(String pkid, boolean isHistory) {
		String entityName = "task_task";
		String selector = "billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid,bizdata_tag";
		if (isHistory) {
			entityName = "task_taskhistory";
			selector += ",sourcetaskid";
		}
		ORM orm = ORM.create();
		QFilter filter = new QFilter("billid", "=", pkid);
		QFilter[] filters = {filter};
		DataSet dataset = orm.queryDataSet("tasklist", entityName, selector, filters);
		try {
			DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(dataset, entityName);
			// A bill with no task_task rows but with history rows still gets those history rows
			// back here.
			if (collection.size() == 0) {
				// dataset2 is closed in its own finally once it has been read.
				DataSet dataset2 = orm.queryDataSet("tasklist", "task_taskhistory", selector, filters);
				try {
					collection = ORMUtil.toDynamicObjectCollection(dataset2, "task_taskhistory");
				} finally {
					dataset2.close();
				}
			}
			return collection;
		} finally {
			// The outer finally closes the first DataSet even if the fallback query throws.
			dataset.close();
		}
	}
	
	/**
	 * Same lookup as getDataTasklistByBillId, but the Long parameter is matched against billid,
	 * not against the task id.
	 */
	public DynamicObjectCollection getDataTasklist(Long pkid, boolean isHistory) {
		String entityName = "task_task";
		String selector = "billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid,bizdata_tag";
		if (isHistory) {
			entityName = "task_taskhistory";
			selector += ",sourcetaskid";
		}
		ORM orm = ORM.create();
		QFilter filter = new QFilter("billid", "=", pkid);
		QFilter[] filters = {filter};
		DataSet dataset = orm.queryDataSet("tasklist", entityName, selector, filters);
		try {
			DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(dataset, entityName);
			// An empty first result triggers the task_taskhistory fallback, whose DataSet is
			// closed by its own finally before the outer one.
			if (collection.size() == 0) {
				DataSet dataset2 = orm.queryDataSet("tasklist", "task_taskhistory", selector, filters);
				try {
					collection = ORMUtil.toDynamicObjectCollection(dataset2, "task_taskhistory");
				} finally {
					dataset2.close();
				}
			}
			return collection;
		} finally {
			dataset.close();
		}
	}
}
