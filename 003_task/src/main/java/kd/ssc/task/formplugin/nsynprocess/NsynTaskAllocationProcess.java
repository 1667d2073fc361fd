/*
 * Assigns a list of task ids to a user in batches on a background thread and reports progress
 * through a shared distributed cache. All state is stored as strings under a cache type built from
 * the class name and taskId, and the static getters let other code poll that state. run calls
 * doExecute, which resumes from the cached batch sequence. Each batch calls
 * UserWorkLoadFormPlugin.disTaskNew and adds to the cached success count and error message.
 * Progress and tip are updated after each batch, "complete" or "interruption" is set at the end,
 * and "finish" is always set last. clearCache removes every key for a task.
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
import kd.ssc.task.formplugin.UserWorkLoadFormPlugin;

/**
 * @Description 异步任务分配
 */
public class NsynTaskAllocationProcess implements Runnable{
	
	private static final Log log = LogFactory.getLog(OpBatchExecuter.class);
	private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	
	private String taskId;
	private Long userId;
	private Long userGroup;
	private List<Long> taskIds;
	private int batchCount;
	private IFormView formView;
	
	public NsynTaskAllocationProcess(String taskId, Long userId, List<Long> taskIds, int batchCount, IFormView view, Long userGroup){
		this.taskId = taskId;
		this.userId = userId;
		// Copying into a new list keeps later changes to the caller's list out of the batches.
		this.taskIds = new ArrayList<>();
		this.taskIds.addAll(taskIds);
		// A batch size of zero or less falls back to 100.
		this.batchCount = batchCount > 0 ? batchCount : 100;
		this.formView = view;
		this.userGroup = userGroup;
	}
	
	@Override
	public void run(){
		try{
			this.doExecute();
		} catch(Exception e){
			// Any exception marks the task interrupted instead of propagating off the thread.
			NsynTaskAllocationProcess.setInterruption(taskId, true);
			log.error("BatchAllocateTaskException:" + e.getMessage(), e);
		} finally {
			// "finish" is set on success and on failure alike; pollers tell the two apart by
			// "complete" versus "interruption".
			NsynTaskAllocationProcess.setFinished(taskId, true);
		}
		
	}
	
	private void doExecute(){
		// Resumes at the cached batch sequence and counts every earlier batch as full.
		int seq = getBatchSeq(taskId);
		int totalCount = this.taskIds.size();
		// With 250 ids and a batch of 100, times is 3 and the batches hold 100, 100 and 50, giving
		// progress of 40, 80 and 100 percent. With 200 ids the third batch is empty and the loop
		// breaks.
		int times = totalCount / this.batchCount + 1;
		int finishCount = seq * this.batchCount;
		log.warn("批量任务分配批次[批次,总数,已分配数]:[seq:" + seq + ",totalCount:" + totalCount + ",finishCount:" + finishCount + "]");
		for(; seq < times; seq++){
			List<Long> ids = this.getCurrIds(seq);
			if(ids.isEmpty()){
				break;
			}
			this.executeOperate(userId, ids, userGroup);
			finishCount += ids.size();
			// Integer division truncates, so the percentage only reaches 100 on the last batch.
			int percent = finishCount * 100 / totalCount;
			String tip = String.format(ResManager
							.loadKDString("操作分批处理中，每批%1$s张，已完成 %2$s/%3$s张", "NsynTaskAllocationProcess_0", "ssc-task-formplugin"), batchCount,
					finishCount, totalCount);
			
			NsynTaskAllocationProcess.setProgress(taskId, percent);
			NsynTaskAllocationProcess.setProgressTip(taskId, tip);
		}
		
		// Sets "complete" when every id was counted, otherwise "interruption".
		if(finishCount >= totalCount){
			NsynTaskAllocationProcess.setCompleted(taskId, true);
		}
		else{
			NsynTaskAllocationProcess.setInterruption(taskId, true);
		}
	}
	
	/**
	 * Reads the cached error text, lets disTaskNew append to it, then writes it back. The success
	 * count is summed across batches, and any error is rethrown so run marks the task interrupted.
	 */
	private void executeOperate(Long userId, List<Long> ids, Long userGroup){
		try{
			UserWorkLoadFormPlugin plugin = new UserWorkLoadFormPlugin();
			String errorMsgStr = NsynTaskAllocationProcess.getErrorMsg(taskId);
			StringBuilder errorMsg = new StringBuilder(errorMsgStr);
			List<Long> successIds = plugin.disTaskNew(userId, ids, formView, errorMsg, userGroup);
			
			int successCount = NsynTaskAllocationProcess.getSuccessCount(taskId);
			successCount += successIds.size();
			NsynTaskAllocationProcess.setSuccessCount(taskId, successCount);
			NsynTaskAllocationProcess.setErrorMsg(taskId, errorMsg);
		} catch(Throwable e){
			log.error("任务批量分配出错:" + e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Returns ids from seq*batchCount up to one batch further, stopping at the list end; it
	 * returns an empty list once begin is past the end.
	 */
	private List<Long> getCurrIds(int seq) {
		List<Long> ids = new ArrayList<>();
		int begin = seq * this.batchCount;
		int end = begin + this.batchCount;
		for(int i = begin; i < end && i < this.taskIds.size(); i++){
			ids.add(this.taskIds.get(i));
		}
		return ids;
	}
	
	public static boolean isFinished(String taskId){
		String finish = (String) CACHE.get(buildCacheType(taskId), "finish");
		// A missing or blank value reads as false.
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
	
	public static void setSuccessCount(String taskId, int successCount){
		CACHE.put(buildCacheType(taskId), "successCount", String.valueOf(successCount));
	}
	
	public static int getSuccessCount(String taskId){
		String successCount = (String) CACHE.get(buildCacheType(taskId), "successCount");
		return StringUtils.isBlank(successCount) ? 0 : Integer.parseInt(successCount);
	}
	
	public static void setErrorMsg(String taskId, StringBuilder errorMsg){
		CACHE.put(buildCacheType(taskId), "errorMsg", errorMsg.toString());
	}
	
	public static String getErrorMsg(String taskId){
		String errorMsg = (String) CACHE.get(buildCacheType(taskId), "errorMsg");
		return StringUtils.isBlank(errorMsg) ? "" : errorMsg;
	}
	
	public static boolean isInteruption(String taskId){
		String finish = (String) CACHE.get(buildCacheType(taskId), "interruption");
		return StringUtils.isBlank(finish) ? false : Boolean.parseBoolean(finish);
	}
	
	public static void setInterruption(String taskId, boolean interruption){
		CACHE.put(buildCacheType(taskId), "interruption", String.valueOf(interruption));
	}
	
	public static int getProgress(String taskId){
		String progress = (String) CACHE.get(buildCacheType(taskId), "progress");
		return StringUtils.isBlank(progress) ? 0 : Integer.parseInt(progress);
	}
	
	public static void setProgress(String taskId, int progress){
		CACHE.put(buildCacheType(taskId), "progress", String.valueOf(progress));
	}
	
	public static String getProgressTip(String taskId){
		// Returned as stored, without the blank default the other getters apply.
		return (String) CACHE.get(buildCacheType(taskId), "tip");
	}
	
	public static void setProgressTip(String taskId, String tip){
		CACHE.put(buildCacheType(taskId), "tip", tip);
	}
	
	public static int getBatchSeq(String taskId){
		String seq = (String) CACHE.get(buildCacheType(taskId), "batchseq");
		return StringUtils.isBlank(seq) ? 0 : Integer.parseInt(seq);
	}
	
	public static void setBatchSeq(String taskId, int seq){
		CACHE.put(buildCacheType(taskId), "batchseq", String.valueOf(seq));
	}
	
	public static void clearCache(String taskId){
		CACHE.removeType(buildCacheType(taskId));
	}
	
	private static String buildCacheType(String taskId){
		// Prefixing with the class name keeps these keys apart from NsynTaskAuditProcess entries
		// that share the same taskId.
		return NsynTaskAllocationProcess.class.getSimpleName() + "_" + taskId;
	}
	
}
