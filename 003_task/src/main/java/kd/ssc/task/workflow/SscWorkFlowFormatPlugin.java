/*
 * Rewrites the result text of a workflow approval record from its state code: states "0" to "3"
 * get a localized label, and any other state keeps the existing result; the text is stored back
 * with a leading space on the same record.
 */
package kd.ssc.task.workflow;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class SscWorkFlowFormatPlugin implements IWorkflowPlugin{
	@Override
	public IApprovalRecordItem formatFlowRecord(IApprovalRecordItem obj) {
		String result = formateResult(obj);
		obj.setResult(" "+result);
		return obj;
	}
	private String formateResult(IApprovalRecordItem obj) {
		String result = "";
		if("3".equals(obj.getState())){
			result = ResManager.loadKDString("待上传影像", "SscWorkFlowFormatPlugin_0", "ssc-task-formplugin");
		}else if("0".equals(obj.getState())){
			result = ResManager.loadKDString("待分配", "SscWorkFlowFormatPlugin_1", "ssc-task-formplugin");
		}else if("1".equals(obj.getState())){
			result = ResManager.loadKDString("处理中", "SscWorkFlowFormatPlugin_2", "ssc-task-formplugin");
		}else if("2".equals(obj.getState())){
			result = ResManager.loadKDString("已完成", "SscWorkFlowFormatPlugin_3", "ssc-task-formplugin");
		}
		// An unmatched state such as "5" leaves result empty, so the record's current result is
		// reused.
		if(result.equals("")){
			result = obj.getResult();
		}
		return  result;
		
	}
}
