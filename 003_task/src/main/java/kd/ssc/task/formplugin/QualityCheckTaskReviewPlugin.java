/*
 * Drives the review step of a quality-check task form, where the reviewer answers each failed
 * check point and may flip passed points to not passed. Row clicks on three grids and switches on
 * tab tabap both lead to initCheckRecordTab, which loads the record history of the current point.
 * itemClick handles the toolbar. Save stores draft replies. checksubmit validates every reply,
 * then in one transaction either completes the task, creating a history task and deducting scores,
 * or hands it back for rectification. Pending and cancel pending go through a dialog callback and
 * a helper, and each ends by saving the task state and toggling the page controls. Every handler
 * reads taskid, personid, sampraryLibId and pooltype from the page cache.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.helper.TaskCreditHelper;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;

/**
 * 质检任务处理-复核
 *
 */
public class QualityCheckTaskReviewPlugin  extends QualityCheckTaskParentPlugin implements ClickListener, ItemClickListener,TabSelectListener {

	/**
	 * Logs rolled-back transactions and the message-save results of a review submit.
	 */
	private static final Log log = LogFactory.getLog(QualityCheckTaskReviewPlugin.class);
    @Override
    public void registerListener(EventObject e) {
    	super.registerListener(e);
		// All three grids and the tab control must exist on the form, because each is cast and
		// given this plugin as its listener here.
		AbstractGrid entryentity =   (AbstractGrid)this.getControl("entryentityfail");
		AbstractGrid entryentitysuccess =   (AbstractGrid)this.getControl("entryentitysuccess");
		AbstractGrid entryentityreform =   (AbstractGrid)this.getControl("entryentityreform");
		entryentity.addRowClickListener(this);
		entryentitysuccess.addRowClickListener(this);
		entryentityreform.addRowClickListener(this);
		
		Tab tabap = (Tab) this.getControl("tabap");
		tabap.addTabSelectListener(this);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	// A pooltype equal to COMPLETE means the page shows a finished record, so the editing
    	// buttons and attachment uploads are turned off below.
    	String poolType = (String)this.getPageCache().get("pooltype");
    	initSelectTab();
    	initPointName();
    	if(TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)){//已完成质检记录
    		this.hideControlsWhenComplete();
    	}
    	//初始化页面质检意见
    	this.initFirstQualityAdvice();
    }
    
    @Override
    public void entryRowClick(RowClickEvent evt) {
    	super.entryRowClick(evt);
        // The key of the grid that raised the click is passed on, and initCheckRecordTab maps it
        // to the matching entry and field names.
        String key = ((Control) evt.getSource()).getKey();
        this.initCheckRecordTab(key);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
        String key = evt.getItemKey();
        //处理
        IDataModel model = this.getModel();
        // All three cache values are parsed before the button key is checked, so every button
        // needs them present and numeric, or parsing throws.
        String personid = (String)this.getPageCache().get("personid");
        Long personidInt = Long.valueOf(personid);
        String taskId = (String)this.getPageCache().get("taskid");
        long taskIdInt = Long.parseLong(taskId);
        String sampraryLibId = (String)this.getPageCache().get("sampraryLibId");
        long sampraryLibIdInt = Long.parseLong(sampraryLibId);
        DynamicObjectCollection checks = (DynamicObjectCollection) model.getEntryEntity("entryentityfail");
        DynamicObjectCollection checkSuccessDos = (DynamicObjectCollection) model.getEntryEntity("entryentitysuccess");
        // With an empty failed grid, every button returns here silently, including pending and
        // cancel pending.
        if(checks == null || checks.size() == 0){
        	return;
        }
        // Starts true and is cleared only by the checksubmit checks below, so it decides which
        // submit path runs; save ignores it.
        boolean isAllPass = true;//是否全部通过
        if("checksubmit".equalsIgnoreCase(key)) {
        	// Every failed-point row needs a reply; the first blank one stops the submit with a
        	// tip, before anything is saved.
        	for (DynamicObject item : checks){
                String name = item.getString("name");
                String rectifydeclare = item.getString("checkinfo");
                if(StringUtils.isBlank(rectifydeclare)){
                	this.getView().showTipNotification(String.format(ResManager.loadKDString(
                		"请给名称为（%s）的质检点填写复核回复。", "QualityCheckTaskReviewPlugin_0", "ssc-task-formplugin", new Object[0]), name));
                    return;
                }
                
                boolean isreback = item.getBoolean("checkreback");
                if(isreback){
                	isAllPass = false;
                }
            }
        	
        	// In the passed grid only rows flipped to checknopass need a reply, and any such row
        	// also forces rectification. Example: three failed rows all passed and one passed row
        	// flipped gives isAllPass false.
        	for (DynamicObject checkSuccessDo : checkSuccessDos) {
        		String name = checkSuccessDo.getString("name1");
        		boolean checknopass = checkSuccessDo.getBoolean("checknopass");
        		String rectifydeclare = checkSuccessDo.getString("checkinfo3");
        		
        		if(checknopass){
        			if(StringUtils.isBlank(rectifydeclare)){
        				this.getView().showTipNotification(String.format(ResManager.loadKDString(
    	                		"请给名称为（%s）的质检点填写复核回复。", "QualityCheckTaskReviewPlugin_0", "ssc-task-formplugin", new Object[0]), name));
    	                return;
        			}        			
        			isAllPass = false;
        		}
			}
        }
        
        if("save".equals(key)){
        	// Draft save: replies go through saveMessage with false, where submit passes true,
        	// then the passed grid is split and saved, and attachments are stored against the
        	// current task id.
        	super.saveMessage(checks,false, taskIdInt, "0", TaskStateEnum.REVIEW.getValue());
        	this.saveCheckSuccessMessage(taskIdInt, checkSuccessDos);
        	
        	this.fireSaveAttachments("qcattachment", taskIdInt, 0L);
        	this.fireSaveAttachments("rectifyattachment", taskIdInt, 1L);
        	
        	this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！", 
            		"QualityCheckTaskReviewPlugin_1", "ssc-task-formplugin", new Object[0]));
        	
		} else if ("checksubmit".equalsIgnoreCase(key)) {
			// Stays null on the rectification path and whenever the completing transaction fails
			// before the history task is created.
			Object newTaskId = null; //复核全部通过时生成的历史质检任务
			boolean isSubmitSuccess = false;
			if (isAllPass) {
				// The transaction is named after the class plus the button key; markRollback in
				// the catch undoes every write in the block. Catching Throwable also turns errors
				// into a failed submit.
				try (TXHandle h = TX.required(this.getClass().getName() + "checksubmit");) {
					try {
						// 全部合格，completed
						this.updateMessageByReviewSubmit(taskIdInt, checks, checkSuccessDos);
						// Moves the task to the COMPLETE pool with state QUA_CHECK_COMPLETED,
						// still under the current person.
						super.saveTask(taskIdInt, personidInt, TaskPoolTypeEnum.COMPLETE.getValue(),
								TaskStateEnum.QUA_CHECK_COMPLETED.getValue(), null, null);

						newTaskId = this.saveQualityHistoryTask(taskIdInt);

						// 修改当前抽检日更新信息
						Map<String, Object> changeData = new HashMap<>(3);
						changeData.put("addnum", 1);
						if (this.isCompleteQualityCheckLibrary(sampraryLibIdInt)) {
							changeData.put("checkcompletetime", new Date());
							changeData.put("state", "4");
						}
						this.changeQualitySampleLib(sampraryLibIdInt, changeData);
						// Scores are deducted against the new history task, not against the task
						// being reviewed.
						this.dealQualitySubScore((Long) newTaskId);
						this.getView().returnDataToParent("hasreviewd");
						isSubmitSuccess = true;
					} catch (Throwable e) {
						// 执行事务回滚
						h.markRollback();
						log.error("质检任务复核提交出错", e);
						isSubmitSuccess = false;
					}
				}
				// Runs after the transaction is closed, so its save is not part of the rollback
				// above. It adds one reform to the library only when the history task has a point
				// with reviewmethod "1".
				this.changeReformNum(sampraryLibIdInt, newTaskId);
			} else {
				try (TXHandle h = TX.required(this.getClass().getName() + "checksubmit");) {
					try {
						// 部分合格，
						// 待整改，退回单
						this.updateMessageByReviewSubmit(taskIdInt, checks, checkSuccessDos);

						// The reform person stored on the task receives the returned task, in the
						// PROCESSING pool with state RECTIFYING.
						DynamicObject task = this.getTask(taskIdInt, sampraryLibIdInt);
						long reformpersonId = task.getLong("reformperson.id");
						super.saveTask(Long.parseLong(taskId), reformpersonId, TaskPoolTypeEnum.PROCESSING.getValue(),
								TaskStateEnum.RECTIFYING.getValue(), null, null);
						this.getView().returnDataToParent("returncheck");
						isSubmitSuccess = true;
					} catch (Throwable e) {
						// 执行事务回滚
						h.markRollback();
						log.error("质检任务复核提交出错", e);
						isSubmitSuccess = false;
					}
				}
			}

			if (isSubmitSuccess) {
				// Attachments follow the history task when one was created. Example: completing
				// task 100 into history task 200 stores both attachment kinds under 200; on the
				// rectification path they stay under 100.
				if(newTaskId != null) {
					taskIdInt = (Long) newTaskId;
				}
				this.fireSaveAttachments("qcattachment", taskIdInt, 0L);
				this.fireSaveAttachments("rectifyattachment", taskIdInt, 1L);
				// The view closes only after a successful submit; on failure it stays open with
				// the error so the reviewer can retry.
				this.getView().close();
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("质检任务复核提交出错，请稍后尝试！", 
	            		"QualityCheckTaskReviewPlugin_2", "ssc-task-formplugin", new Object[0]));
			}
		} else if ("bar_pending".equalsIgnoreCase(key)) {
			// 质检暂挂
			if (this.isPendingState(taskIdInt)) {
				this.getView().showTipNotification(ResManager.loadKDString("该质检任务已处于暂挂状态，请勿重复操作。", "QualityCheckTaskReviewPlugin_3",
						"ssc-task-formplugin", new Object[0]), 1000);
				return;
			}
			super.openQualityPendingDialog(taskIdInt);
		} else if ("bar_cancelpause".equalsIgnoreCase(key)) {
			// 取消暂挂
			if (!this.isPendingState(taskIdInt)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能对已暂挂的质检任务执行取消暂挂操作。", "QualityCheckTaskReviewPlugin_6",
								"ssc-task-formplugin", new Object[0]),
						1000);
				return;
			}
			// Cancel pending runs synchronously through the helper with a one-element id list, and
			// the returned map is read by qualityCancelPauseAction.
			List<Long> taskIds = new ArrayList<>(8);
			taskIds.add(taskIdInt);
			Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);
			this.qualityCancelPauseAction(taskIdInt, personid, returnData);
		}
	}

    
    /**
     * Splits the passed grid on checknopass: flipped rows are saved as draft replies under tab key
     * qcsuccesstab, and the rest are handed to deleteMessage for the same task and tab.
     */
    private void saveCheckSuccessMessage(long taskIdInt, DynamicObjectCollection checkSuccessDos){
    	DynamicObjectCollection toUnPassDos = new DynamicObjectCollection();
    	DynamicObjectCollection passDos = new DynamicObjectCollection();
    	for (DynamicObject checkSuccessItem : checkSuccessDos) {
    		if(checkSuccessItem.getBoolean("checknopass")){
        		toUnPassDos.add(checkSuccessItem);
        	} else {
        		passDos.add(checkSuccessItem);
        	}
		}
    	
    	//保存
    	super.saveMessage(toUnPassDos,false,taskIdInt,"0", TaskStateEnum.REVIEW.getValue(),"qcsuccesstab");
    	this.deleteMessage(passDos, taskIdInt, "0", "qcsuccesstab");
    }
    
    /**
     * The submit version of the split in saveCheckSuccessMessage. Replies are saved with true, and
     * on success two passes of updateMessageState follow for each grid.
     */
    private void updateMessageByReviewSubmit(long taskIdInt, DynamicObjectCollection checks,
    		DynamicObjectCollection checkSuccessDos){
    	DynamicObjectCollection toUnPassDos = new DynamicObjectCollection();
    	DynamicObjectCollection passDos = new DynamicObjectCollection();
    	for (DynamicObject checkSuccessItem : checkSuccessDos) {
    		if(checkSuccessItem.getBoolean("checknopass")){
        		toUnPassDos.add(checkSuccessItem);
        	} else {
        		passDos.add(checkSuccessItem);
        	}
		}
    	
    	//保存质检信息记录
    	boolean isSaveSuccess = super.saveMessage(checks,true,taskIdInt,"0", TaskStateEnum.REVIEW.getValue());
    	boolean isSaveUnPassSuccess = super.saveMessage(toUnPassDos,true,taskIdInt,"0", TaskStateEnum.REVIEW.getValue(),"qcsuccesstab");
    	boolean isDelete = this.deleteMessage(passDos, taskIdInt, "0", "qcsuccesstab");
    	// Only the failed-grid flag is concatenated into the message; the other two results go in
    	// as extra arguments.
    	log.info("质检任务处理复核-保存质检信息记录end，不合格页签:"+isSaveSuccess+",合格页签:", isSaveUnPassSuccess+",isDelete:", isDelete);
    	
    	// First pass: messages of kind "1" get isnewmessage 0. Second pass: messages of kind "0"
    	// get isnewmessage 1 and ask for the check result to be updated.
    	if(isSaveSuccess){
    		Map<String, Object> changeData = new HashMap<>();
    		changeData.put("isnewmessage", 0);
    		this.updateMessageState(checks, taskIdInt, "1", TaskStateEnum.REVIEW.getValue(),changeData);
    		
    		Map<String, Object> changeCheckData = new HashMap<>();
    		changeCheckData.put("isnewmessage", 1);
    		changeCheckData.put("updateCheckResult", true);
    		this.updateMessageState(checks, taskIdInt, "0", TaskStateEnum.REVIEW.getValue(),changeCheckData);
    	}
    	
    	if(isSaveUnPassSuccess){
    		Map<String, Object> changeData = new HashMap<>();
    		changeData.put("isnewmessage", 0);
    		// The value is the char ' ', so the first pass covers only records whose handlemethod
    		// and reviewmethod equal a single space. The second pass covers reviewmethod "4".
    		QFilter filterHandleMethod = new QFilter("handlemethod", "=", ' ');
    		QFilter filterReviewMethod = new QFilter("reviewmethod", "=", ' ');
    		changeData.put("otherFilter", filterHandleMethod.and(filterReviewMethod));
    		this.updateMessageState(toUnPassDos, taskIdInt, "0", TaskStateEnum.REVIEW.getValue(),changeData,"qcsuccesstab");
    		
    		Map<String, Object> changeCheckData = new HashMap<>();
    		changeCheckData.put("isnewmessage", 1);
    		changeCheckData.put("updateCheckResult", true);
    		QFilter filterReviewMethodFour = new QFilter("reviewmethod", "=", "4");
    		changeCheckData.put("otherFilter", filterReviewMethodFour);
    		this.updateMessageState(toUnPassDos, taskIdInt, "0", TaskStateEnum.REVIEW.getValue(),changeCheckData,"qcsuccesstab");
    	}
    }
    
    /**
     * Keeps checkpass and checkreback on a failed row mutually exclusive and fills a default reply
     * whose text depends on handlemethod: "2" gives the appeal-passed text, any other value the
     * rectification-passed text.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
        String propName = e.getProperty().getName();
        //不合格时质检合格和整改合格互斥
		if ("checkpass".equalsIgnoreCase(propName) || "checkreback".equalsIgnoreCase(propName)) {
			IDataModel model = this.getModel();
			// Only the first change in the set is read, and its row index picks the row whose
			// fields are rewritten.
			ChangeData changeData = e.getChangeSet()[0];
			int index = changeData.getRowIndex();
			// A null new value counts as false.
			boolean newValue = changeData.getNewValue() != null && (Boolean) changeData.getNewValue();
			String handlemethod = String.valueOf(model.getValue("handlemethod", index));
			String checkinfo = "";
			if ("2".equals(handlemethod)) {
				checkinfo = ResManager.loadKDString("申诉通过", "QualityCheckTaskReviewPlugin_8", "ssc-task-formplugin", new Object[0]);
			} else {
				checkinfo = ResManager.loadKDString("整改通过","QualityCheckTaskReviewPlugin_9", "ssc-task-formplugin", new Object[0]);
			}
			if ("checkpass".equalsIgnoreCase(propName)) {
				if (newValue) {
					model.setValue("checkinfo", checkinfo, index);
				} else {
					model.setValue("checkinfo", "", index);
				}
				// Example: ticking checkpass on a row with handlemethod "2" fills checkinfo with
				// the appeal-passed text and clears checkreback; unticking it blanks checkinfo and
				// sets checkreback.
				model.setValue("checkreback", !newValue, index);
			} else if ("checkreback".equalsIgnoreCase(propName)) {
				// Ticking checkreback leaves the reply as typed; unticking it restores the default
				// pass text.
				if (!newValue) {
					model.setValue("checkinfo", checkinfo, index);
				}
				model.setValue("checkpass", !newValue, index);
			}
		}
	}
    
    /**
     * Switching tabs refreshes the detail pane for the current row of the grid on that tab.
     */
    public void tabSelected(TabSelectEvent evt) {
    	String key = evt.getTabKey();
    	this.initCheckRecordTab(key);
    }
    
    /**
     * Accepts either a grid key or its tab key. Each grid uses its own suffix on pointid and name
     * (none, 1, 2). Any other key leaves pointStr null, so the method returns without changes.
     */
    private void initCheckRecordTab(String key){
    	IDataModel model = this.getModel();
    	long taskid = Long.parseLong((String)this.getPageCache().get("taskid"));
    	int index;
    	Object cpName = null;
    	String pointStr = null;
    	if("entryentityfail".equals(key) || "qcfailtab".equalsIgnoreCase(key)){
    		index = model.getEntryCurrentRowIndex("entryentityfail");
    		pointStr = model.getValue("pointid",index)==null?null:model.getValue("pointid",index).toString();
    		cpName = model.getValue("name",index);
    	}else if("entryentitysuccess".equalsIgnoreCase(key) || "qcsuccesstab".equalsIgnoreCase(key)){
    		index = model.getEntryCurrentRowIndex("entryentitysuccess");
    		pointStr = model.getValue("pointid1",index)==null?null:model.getValue("pointid1",index).toString();
    		cpName = model.getValue("name1",index);
    	}else if("entryentityreform".equalsIgnoreCase(key) || "qcreformpasstab".equalsIgnoreCase(key)){
    		index = model.getEntryCurrentRowIndex("entryentityreform");
    		pointStr = model.getValue("pointid2",index)==null?null:model.getValue("pointid2",index).toString();
    		cpName = model.getValue("name2",index);
    	}
    	
    	// A row without a point id leaves the detail pane and cpname unchanged.
    	if(StringUtils.isEmpty(pointStr)){
			return;
		}
    	if(null != cpName) {
    		model.setValue("cpname",String.format(ResManager.loadKDString("%s质检记录详情：", "QualityCheckTaskReviewPlugin_10", "ssc-task-formplugin", new Object[0]),cpName));
    	}
    	
    	long point = Long.parseLong(pointStr);
    	// Loads this point's history on the task for message kinds "0", "1" and "2".
    	this.initCheckRecord(point,taskid,Arrays.asList("0","1","2"));
    }
    
    private void hideControlsWhenComplete(){
    	//隐藏保存、复核提交、暂挂按钮
    	IFormView view = this.getView();
    	// Hides the editing buttons and disables both attachment controls, leaving a completed
    	// record read-only.
    	view.setVisible(Boolean.FALSE, new String[] {"save","checksubmit","bar_pending"});
    	//禁用上传附件
    	view.setEnable(Boolean.FALSE, new String[] {"qcattachment"});
    	view.setEnable(Boolean.FALSE, new String[] {"rectifyattachment"});
    }
    
    /**
     * Checks first whether the given task has any message record with reviewmethod "1";
     * qualityTaskId may be null when no history task was created.
     */
    private void changeReformNum(Long sampleLibId,Object qualityTaskId){
    	//判断复核质检任务中是不合格质检点
    	QFilter filterCheck = new QFilter("qualitycheck", "=", qualityTaskId);
    	filterCheck.and(new QFilter("reviewmethod", "=", "1"));
    	boolean checkResult = QueryServiceHelper.exists("task_qualitymessagerecord", new QFilter[]{filterCheck});
    	
        //修改当次抽检日的整改数字
    	QFilter filter1 = new QFilter("id", "=", sampleLibId);
    	filter1.and(new QFilter("issmart", "=", "1"));
    	String selectFields = "id,reformnum";
    	// Only libraries with issmart "1" are loaded; for any other library loadSingle finds
    	// nothing and the count is left alone.
    	DynamicObject sampleLib = BusinessDataServiceHelper.loadSingle("task_qualitysamplelibrary",selectFields,new QFilter[]{filter1});
    	if(sampleLib != null && checkResult){
    		// Read-modify-write increment of reformnum, saved on its own outside any transaction
    		// here.
    		sampleLib.set("reformnum", sampleLib.getInt("reformnum")+1);
    		SaveServiceHelper.save(new DynamicObject[]{sampleLib});
    	}
    }
    
    /**
     * Collects the distinct points of the history task whose records have reviewmethod "1"; the
     * set removes duplicate points before the deduction.
     */
    private void dealQualitySubScore(long taskId) {
    	QFilter filterCheck = new QFilter("qualitycheck", "=", taskId);
    	DynamicObject[] checkPointCols = BusinessDataServiceHelper.load("task_qualitymessagerecord",
    			"point,qualitycheck,ischeckok,rebackcount,"
    			+ "handlemethod,reviewmethod, "
    			+ "entryentity.message,entryentity.datetime,"
    			+ "entryentity.messagetype,entryentity.usercheck, "
    			+ "entryentity.isnewmessage", 
    			new QFilter[] { filterCheck });
    	if(checkPointCols == null || checkPointCols.length == 0) {
    		return;
    	}
    	
    	// Without such points, or with no records at all, no deduction is dispatched.
    	Set<Long> handleSet = new HashSet<>(5);
    	for (DynamicObject record : checkPointCols) {
    		if("1".equals(record.getString("reviewmethod"))) {
    			handleSet.add(record.getLong("point"));
    		}
		}
    	
    	if(handleSet.size() == 0) {
    		return;
    	}
    	
    	this.creditSubScore(taskId, new ArrayList<Long>(handleSet));
    }
    
    /**
     * Maps the failed point ids to the deduction rules configured on task_checkingpoint, with one
     * query for all ids.
     */
    private void creditSubScore(long historyTaskId, List<Long> failPointIds) {
        if (failPointIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection qryResults = QueryServiceHelper.query("task_checkingpoint",
                "subscorerule.id",
                new QFilter[] {new QFilter("id", "in", failPointIds) });
        if (CollectionUtils.isEmpty(qryResults)) {
            return;
        }
        List<Long> subScoreRuleIds = new ArrayList<>();

        // Each returned point adds its rule id, so several points sharing a rule add the same id
        // more than once.
        for (DynamicObject point : qryResults) {
            Optional.ofNullable(point.getLong("subscorerule.id"))
                    .ifPresent(subscoreruleId -> subScoreRuleIds.add(subscoreruleId));
        }
        if (subScoreRuleIds.isEmpty()) {
            return;
        }
        String description = ResManager.loadKDString("质检不合格", "QualityCheckTaskHandlingPlugin_11",
                "ssc-task-formplugin", new Object[0]);
        // Sends one deduction for all collected rules, labelled with the failed-check text and
        // tied to the history task.
        TaskCreditHelper.dispatch2FircmDeductPoint(description, historyTaskId, subScoreRuleIds);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    	super.closedCallBack(e);
    	
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// A dialog closed without data returns here, leaving the pending flag and controls
		// unchanged.
		if (returnData == null) {
			return;
		}
		if ("action_quality_pause".equalsIgnoreCase(actionId)) {// 质检暂挂回调
			this.qualityPauseAction((Map<String, Object>) returnData);
		}
    }
    
    /**
     * The dialog has already paused the task when totalSuccessCount is 1. The current replies and
     * the PAUSE_REVIEW state are then saved in one transaction. The map must carry that count,
     * because it is unboxed for the comparison.
     */
    private void qualityPauseAction(Map<String, Object> returnData) {
    	IDataModel model = this.getModel();
    	Map<String, Object> dataMap = (Map<String, Object>) returnData;
    	Integer totalSuccessCount = (Integer) dataMap.get("totalSuccessCount");
    	String errorMsg = (String)dataMap.get("errorMsg");
    	if (totalSuccessCount == 1) {
    		String personid = (String)this.getPageCache().get("personid");
    		String taskId = (String)this.getPageCache().get("taskid");
    		long taskIdInt = Long.parseLong(taskId);
    		
    		DynamicObjectCollection checks = (DynamicObjectCollection) model.getEntryEntity("entryentityfail");
    		DynamicObjectCollection checkSuccessDos = (DynamicObjectCollection) model.getEntryEntity("entryentitysuccess");
    		boolean isSaveSuccess = false;
    		// 暂挂成功
    		try (TXHandle h = TX.required(this.getClass().getName() + "bar_pending");) {
    			try {
    				// Both grids are saved as drafts before the task state changes, so the replies
    				// survive the pause.
    				super.saveMessage(checks,false,taskIdInt,"0", TaskStateEnum.REVIEW.getValue());
    				this.saveCheckSuccessMessage(taskIdInt, checkSuccessDos);
    				// The task stays in the PROCESSING pool under the reviewer, with state
    				// PAUSE_REVIEW.
    				super.saveTask(taskIdInt, Long.parseLong(personid), TaskPoolTypeEnum.PROCESSING.getValue(),
    						TaskStateEnum.PAUSE_REVIEW.getValue(), null, null);
    				isSaveSuccess = true;
    			} catch (Throwable ex) {
    				// 执行事务回滚
    				h.markRollback();
    				log.error("质检任务暂挂后进行保存错误", ex);
    				isSaveSuccess = false;
    			}
    		}
    		// The dialog has already stored the task as paused, so the controls are locked either
    		// way; a rolled-back save shows an error instead of the pause notice.
    		if (isSaveSuccess) {
    			this.fireSaveAttachments("qcattachment", taskIdInt, 0L);
				this.fireSaveAttachments("rectifyattachment", taskIdInt, 1L);
				this.getView().showSuccessNotification(ResManager.loadKDString("暂挂成功！", 
						"QualityCheckTaskReviewPlugin_4", "ssc-task-formplugin", new Object[0]));
    		} else {
				this.getView().showErrorNotification(ResManager.loadKDString("暂挂后保存失败，请稍后尝试。",
						"QualityCheckTaskReviewPlugin_11", "ssc-task-formplugin", new Object[0]));
    		}
			this.setPageControlState(false, TaskStateEnum.REVIEW.getValue());
			// qcpend 1 marks the page as pending, matching the disabled controls.
			model.setValue("qcpend", 1);
		} else {
			// When the dialog reports failure, its message is shown and qcpend goes back to 0.
			this.getView().showErrorNotification(errorMsg);
			model.setValue("qcpend", 0);
		}
	}
    
    /**
     * Handles the result of the cancel-pending helper in the same way as qualityPauseAction, with
     * its own transaction name.
     */
    private void qualityCancelPauseAction(long taskIdInt, String personid, Map<String, Object> returnData) {
    	IDataModel model = this.getModel();
    	Map<String, Object> dataMap = (Map<String, Object>) returnData;
    	Integer totalSuccessCount = (Integer) dataMap.get("totalSuccessCount");
    	String errorMsg = (String)dataMap.get("errorMsg");
    	// A rolled-back saveTask shows an error instead of the success notice; the pause was
    	// already cancelled in the store, so the controls follow either way.
    	if(totalSuccessCount == 1) {
	    	boolean isSaveSuccess = false;
	    	// 取消暂挂成功
	    	try(TXHandle h = TX.required(this.getClass().getName() + "bar_cancelpause");){
	    		try {
	    			// Returns the task to REVIEW state in the PROCESSING pool under the current
	    			// person.
	    			super.saveTask(taskIdInt, Long.parseLong(personid), TaskPoolTypeEnum.PROCESSING.getValue(),
	    					TaskStateEnum.REVIEW.getValue(), null,null);
	    			isSaveSuccess = true;
	    		}catch (Throwable e) {
					// 执行事务回滚
	    			h.markRollback();
					log.error("质检任务取消暂挂后进行保存错误", e);
				}
	    	}
	    	if (isSaveSuccess) {
	    		this.getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功！",
						"QualityCheckTaskReviewPlugin_7", "ssc-task-formplugin", new Object[0]));
	    	} else {
	    		this.getView().showErrorNotification(ResManager.loadKDString("取消暂挂后保存失败，请稍后尝试。",
						"QualityCheckTaskReviewPlugin_12", "ssc-task-formplugin", new Object[0]));
	    	}
	    	// Re-enables the review controls and clears qcpend.
	    	this.setPageControlState(true, TaskStateEnum.REVIEW.getValue());
	    	model.setValue("qcpend", 0);
    	} else {
    		// On helper failure the helper's message is shown and qcpend stays 1, since the task
    		// is still pending.
    		this.getView().showErrorNotification(errorMsg);
    		model.setValue("qcpend", 1);
    	}
	}
}
