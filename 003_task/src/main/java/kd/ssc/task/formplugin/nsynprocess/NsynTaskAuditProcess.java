/*
 * Runs batch approval on a background thread and reports progress through a distributed cache type
 * named from the class and taskId. When decisionItemIds is null or empty, batches are cut from
 * pkIds and passed to MytaskListPlugin.getTaskAndAppreval. Otherwise they are cut from taskIds and
 * passed, along with the decision items, to getTaskAndApprevalExt. run follows the same scheme as
 * the allocation runnable: exceptions mark the task interrupted, and "finish" is always set last.
 * Unlike that runnable, this one keeps no success count or error text.
 */
package kd.ssc.task.formplugin.nsynprocess;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.OpBatchExecuter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.formplugin.MytaskListPlugin;
import kd.ssc.task.util.ObjectCloneUtil;

/**
 * @Description 异步任务审批
 */
public class NsynTaskAuditProcess implements Runnable{
	
	private static final Log log = LogFactory.getLog(OpBatchExecuter.class);
	private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	
	private String taskId;
	private int batchCount;
	private String opkey;
	private List<Long> pkIds;
	private List<Long> taskIds;
	private List<Object> decisionItemIds;
	private String opinion;
	private String innerMsg;
	private IFormView formView;
	
	
	public NsynTaskAuditProcess(String taskId,int batchCount,String opkey,List<Long> pkIds,List<Long> taskIds,List<Object> decisionItemIds,
								String opinion,String innerMsg,IFormView formView){
		this.taskId = taskId;
		// The batch size is used as given, with no fallback value.
		this.batchCount = batchCount;
		this.opkey = opkey;
		this.pkIds = ObjectCloneUtil.cloneObject(pkIds);
		this.taskIds = ObjectCloneUtil.cloneObject(taskIds);
		this.decisionItemIds = ObjectCloneUtil.cloneObject(decisionItemIds);
		this.opinion = opinion;
		this.innerMsg = innerMsg;
		this.formView = formView;
	}

	@Override
	public void run() {
		try{
			this.doExecute();
		}catch (Exception e){
			setInterruption(taskId,true);
			log.error("BatchAllocateTaskException:" + e.getMessage(), e);
		}finally {
			NsynTaskAuditProcess.setFinished(taskId, true);
		}

	}

	private void doExecute(){
		int totalCount;
		// Computed once, so every batch uses the same id list and the same approval call.
		boolean decesionItemIsEmpty = this.decesionItemIsEmpty();
		if(decesionItemIsEmpty){
			totalCount = this.pkIds.size();
		}else {
			totalCount = this.taskIds.size();
		}

		// With 5 pkIds and a batch of 2, times is 3 and the batches are ids 0-1, 2-3 and 4, giving
		// progress of 40, 80 and 100 percent.
		int times = totalCount / this.batchCount + 1;
		// Resumes from the cached batch sequence and counts every earlier batch as full.
		int seq = getBatchSeq(taskId);
		int finishCount = seq * this.batchCount;
		// One plugin instance serves every batch.
		MytaskListPlugin taskListPlugin = new MytaskListPlugin();
		for (; seq < times ; seq++) {
			List<Long> ids = this.getCurrIds(seq,decesionItemIsEmpty);
			if(ids.isEmpty()){
				break;
			}
			if(decesionItemIsEmpty){
				taskListPlugin.getTaskAndAppreval(this.opkey,ids,this.opinion,this.innerMsg,null,this.formView,true);
			}else {
				taskListPlugin.getTaskAndApprevalExt(this.opkey,this.opinion,this.innerMsg,ids,this.decisionItemIds,null,this.formView,true);
			}
			finishCount += ids.size();
			int percent = finishCount * 100 / totalCount;
			// The tip text comes from the bos-entity-business resource key OpBatchExecuter_1.
			String tip = String.format(ResManager.loadKDString("操作分批处理中，每批%s张，已完成 %s/%s张", "OpBatchExecuter_1", "bos-entity-business"), batchCount, finishCount, totalCount);
			NsynTaskAuditProcess.setProgress(taskId, percent);
			NsynTaskAuditProcess.setProgressTip(taskId, tip);
		}

		// Sets "complete" when every id was counted, otherwise "interruption".
		if(finishCount >= totalCount){
			NsynTaskAuditProcess.setCompleted(taskId, true);
		}else {
			NsynTaskAuditProcess.setInterruption(taskId, true);
		}
	}
	
	
	/**
	 * Cuts the same window as doExecute's count, from pkIds or taskIds according to the flag, and
	 * returns an empty list past the end.
	 */
	private List<Long> getCurrIds(int seq,boolean decesionItemIsEmpty){
		List<Long> ids = new ArrayList<>();
		int begin = seq * this.batchCount;
		int end = begin + this.batchCount;
		if(decesionItemIsEmpty){
			for(int i = begin; i < end && i < this.pkIds.size(); i++){
				ids.add(this.pkIds.get(i));
			}
		}else {
			for(int i = begin; i < end && i < this.taskIds.size(); i++){
				ids.add(this.taskIds.get(i));
			}
		}
		return ids;

	}
	
	
	private boolean decesionItemIsEmpty(){
		// A null list counts as empty.
		return this.decisionItemIds == null || this.decisionItemIds.size() == 0;
	}
	
	public static boolean isFinished(String taskId){
		String finish = (String) CACHE.get(buildCacheType(taskId), "finish");
		return StringUtils.isBlank(finish) ? false : Boolean.parseBoolean(finish);
	}
	
	public static void setFinished(String taskId, boolean finisih){
		CACHE.put(buildCacheType(taskId), "finish", String.valueOf(finisih));
	}

	public static boolean isCompleted(String taskId){
		String finish = (String) CACHE.get(buildCacheType(taskId), "complete");
		return StringUtils.isBlank(finish) ? false : Boolean.parseBoolean(finish);
	}

	public static void setCompleted(String taskId, boolean complete){
		CACHE.put(buildCacheType(taskId), "complete", String.valueOf(complete));
	}

	public static boolean isInteruption(String taskId){
		String finish = (String) CACHE.get(buildCacheType(taskId), "interruption");
		return StringUtils.isBlank(finish) ? false : Boolean.parseBoolean(finish);
	}

	public static void setInterruption(String taskId, boolean interruption){
		CACHE.put(buildCacheType(taskId), "interruption", String.valueOf(interruption));
	}
	
	public static int getBatchSeq(String taskId){
		String seq = (String) CACHE.get(buildCacheType(taskId), "batchseq");
		return StringUtils.isBlank(seq) ? 0 : Integer.parseInt(seq);
	}

	public static int getProgress(String taskId){
		String progress = (String) CACHE.get(buildCacheType(taskId), "progress");
		return StringUtils.isBlank(progress) ? 0 : Integer.parseInt(progress);
	}

	public static void setProgress(String taskId, int progress){
		CACHE.put(buildCacheType(taskId), "progress", String.valueOf(progress));
	}

	public static String getProgressTip(String taskId){
		return (String) CACHE.get(buildCacheType(taskId), "tip");
	}

	public static void setProgressTip(String taskId, String tip){
		CACHE.put(buildCacheType(taskId), "tip", tip);
	}

	private static String buildCacheType(String taskId){
		return NsynTaskAuditProcess.class.getSimpleName() + "_" + taskId;
	}

}
