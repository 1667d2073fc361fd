/*
 * Runnable that runs TaskApprovalForecast.predict for one task and bill, logging and swallowing
 * any exception so a failed prediction never propagates to the thread or caller that runs it.
 */
package kd.ssc.smartApproval.predict;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 调用智能审核任务预测
 */
public class NsynForecast implements Runnable {
    private long taskId;
    private String billId;

    private static final Log log = LogFactory.getLog(NsynForecast.class);

    @Override
    public void run(){
        try{
            TaskApprovalForecast.predict(taskId,billId);
        }catch(Exception e){
            log.error("智能审核，任务预测异常 ："+e.getMessage(),e);
        }
    }

    public NsynForecast(long taskId ,String billId){
       this.taskId=taskId;
       this.billId = billId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
}
