/*
 * Dialog plugin that circulates a workflow task to other users. Setup wires the OK button and
 * limits the user picker, and a new form gets a default message. Clicking OK collects the chosen
 * user ids and checks that users and a message are present. It then asks the workflow task service
 * to circulate the task given in the form's taskid custom parameter, sent as the current user. On
 * success it returns the user count to the parent view, writes an operation log and closes;
 * failures show a tip or the exception stack.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.ssc.task.common.LogBuildUtil;

/**
 * 任务传阅
 */
public class TaskCirculationPlugin extends AbstractWorkflowPlugin {

	/**
	 * Model field key of a multi-select user field; each of its rows holds the chosen user under
	 * fbasedataid.
	 */
	private static final String CIRCULATIONPERSON = "circulationperson";
	private static final String TASKCIRCULATION_MSG = "taskcirculation_msg";
	private static final String TASKID = "taskid";

	public static final String BTNOK = "btnok";
	
	public void registerListener(EventObject e) {
		addClickListeners(new String[] { BTNOK });
		
		BasedataEdit bosUserF7 = (BasedataEdit) this.getControl(CIRCULATIONPERSON);
		// Every opening of the user picker sets externalUserType to all on its show parameter.
		bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			parameter.setCustomParam("externalUserType", "all");
		});
        //增加人员过滤条件
        List<QFilter> qFilters =  ApprovalPluginUtil.addPersonFiltersCustomEvent(getView(),null);
        // Filters are applied only when the helper returns a non-empty list; otherwise the picker
        // keeps its default filtering.
        if( null != qFilters && !qFilters.isEmpty()) {
        	bosUserF7.setQFilters(qFilters);
        }
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The message field starts with a localized default text, so the message check passes
		// unless the user clears it.
		this.getModel().setValue(TASKCIRCULATION_MSG, ResManager.loadKDString("请参阅。", "TaskCirculationPlugin_0", "ssc-task-formplugin", new Object[0]));
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Only the OK button is handled; any other control key falls through with no action.
		switch (key) {
		case BTNOK:
				showSubmitBtn();	
			break;
		default:
			break;
		}
		
	}
	
	private void showSubmitBtn(){
		DynamicObjectCollection userCollection = (DynamicObjectCollection) this.getModel().getValue(CIRCULATIONPERSON);
		// A set, so each user id counts once; with three distinct users chosen the parent later
		// receives 3.
		Set<Long> selectUserList = new HashSet<Long>(userCollection.size());
		for (DynamicObject dynamicObject : userCollection) {
			// Each row of the multi-select field wraps the selected user under fbasedataid, and
			// that user's primary key is read as a Long.
			DynamicObject userObject = dynamicObject.getDynamicObject("fbasedataid");
			Long UserId = (Long) userObject.getPkValue();
			selectUserList.add(UserId);
		}
		ILocaleString circulationMsg = (ILocaleString) this.getModel().getValue(TASKCIRCULATION_MSG);
		// The localized message is copied entry by entry into a new LocaleString, which is what
		// the task service receives.
		LocaleString circulationOption = new LocaleString();
		for (Map.Entry<String, String> entry : circulationMsg.entrySet()) {
			circulationOption.put(entry.getKey(), entry.getValue());
		}
		// Validation runs on the message value read from the model; nothing is sent when it fails.
		boolean isValidateSuccess = showValidateSubmitResult(selectUserList, circulationMsg);
		if (isValidateSuccess) {
			
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// The task id must arrive as a Long under taskid in the form's custom parameters.
			Long taskId = (Long) customParams.get(TASKID);
			Long senderUserId = Long.valueOf(RequestContext.get().getUserId());

			WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
			TaskService taskService = wfService.getTaskService();
			try {
			// The service answers with a map whose issuccess flag and message text drive the
			// branch below.
			Map result = taskService.taskCirculation(taskId,new ArrayList<Long>(selectUserList), circulationOption, senderUserId );
			
			Boolean isSuccess = (Boolean)result.get("issuccess");
			if (!isSuccess) {
				this.getView().showTipNotification(result.get("message").toString());
			} else {
				// On success the parent gets the number of distinct users, then the log entry is
				// written, then the dialog closes.
				this.getView().returnDataToParent(selectUserList.size());
				this.addOperationLog();
				this.getView().close();
			}
			}catch(Exception e) {
				// Any exception from the call is shown as an error message carrying the full stack
				// trace.
				this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("发送云之家消息失败。", "TaskCirculationPlugin_3", "ssc-task-formplugin", new Object[0]));
			}
			
		}
	}
	
    /**
     * Checks users before the message and stops at the first problem with a tip. A null or empty
     * set fails, as does a message that WfUtils treats as empty.
     */
    public boolean showValidateSubmitResult(Set<Long> userIds,ILocaleString circulationMsg) {

        if(userIds==null||userIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择人员。", "TaskCirculationPlugin_1", "ssc-task-formplugin", new Object[0]));
            return false;
        } 
        if (WfUtils.isEmpty(circulationMsg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入传阅意见。", "TaskCirculationPlugin_2", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    
    private void addOperationLog() {
        // Builds the log entry through LogBuildUtil for the task_taskcirculation object with a
        // localized description and operation name, then stores it via LogServiceHelper.
        AppLogInfo logInfo =
            LogBuildUtil.buildLogInfo(this.getView(), ResManager.loadKDString("传阅操作。", "TaskCirculationPlugin_9", "ssc-task-formplugin", new Object[0]), null, "task_taskcirculation", ResManager.loadKDString("传阅", "TaskCirculationPlugin_10", "ssc-task-formplugin", new Object[0]));
        LogServiceHelper.addLog(logInfo);
    }
}
