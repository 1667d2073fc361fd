/*
 * Completes workflow tasks for bills whose images are recorded in task_billimagemap with
 * imagestate "2" or "4". It reads wf_task rows with category "SSCImageUploadNew" and wf_execution
 * rows with suspensionstate "1", joins them on task id and current task id, and maps each bill id
 * to its task id. It then loads the image records for those bills and completes each matching task
 * with result "Consent". The scan user completes the task, or the current request user when the
 * scan user id can't be parsed. A failure on one bill is logged and the loop moves on.
 */
package kd.ssc.task.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 流程过节点定时任务
 */
public class TaskWfPassScheduleTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(TaskWfPassScheduleTask.class);

    /** 实体编码 */
    private static final String TASK_BILLIMAGEMAP = "task_billimagemap";
    /** 查询字段 */
    private static final String SELECFIELD = "imagenumber,billnumber,billid,modifier,scanuserid";
    /**流程任务分类字段 */
    private static final String WF_TASK_CATEGORY = "category";
    /**流程任务表 */
    private static final String WF_TASK = "wf_task";
    /**流程状态:挂起 */
    private static final String WF_EXECUTION_SUSPENSIONSTATE = "suspensionstate";
    /**流程执行表 */
    private static final String WF_EXECUTION = "wf_execution";
    /** 一天的毫秒数 */
    private static final Long DAY_MILLS = 24 * 60 * 60 * 1000L;


    /**
     * Execute.
     *
     * @param requestContext the request context
     * @param map            the map
     * @throws KDException the KD exception
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        QFilter categoryFilter = new QFilter(WF_TASK_CATEGORY,"=","SSCImageUploadNew");
        // The aliases given here (billid, enternodetime) become the column names that the join's
        // select and the row reads below rely on.
        DataSet uploadTask = QueryServiceHelper.queryDataSet("ImageExpireRemindTask_wfTask", WF_TASK,
                "id,processinstanceid as proinstid,businesskey as billid,createdate as enternodetime",
                new QFilter[]{categoryFilter}, null);

        QFilter stateFilter = new QFilter(WF_EXECUTION_SUSPENSIONSTATE,"=","1");
        DataSet runningProcess = QueryServiceHelper.queryDataSet("ImageExpireRemindTask_wfexecution", WF_EXECUTION,
                "processinstanceid,currenttaskid,businesskey",
                new QFilter[]{stateFilter}, null);

        // An inner join on id = currenttaskid keeps only tasks that are the current task of an
        // execution passing the state filter.
        DataSet resultDataSet = uploadTask.join(runningProcess).on("id","currenttaskid").select(new String[]{
                "id","billid","enternodetime"
        }).finish();



        // If two joined rows share a bill id, the later row's task id overwrites the earlier one.
        Map<String,String> billTaskMap = new HashMap<>(16);

        try {
            while (resultDataSet.hasNext()){
                Row row = resultDataSet.next();
                String billId = row.getString("billid");
                String taskId = row.getString("id");
                billTaskMap.put(billId,taskId);
            }
        } finally {
            // All three data sets are closed in finally, so they are released even if reading a
            // row throws.
            resultDataSet.close();
            uploadTask.close();
            runningProcess.close();
        }

        // This only logs, and execution continues with an empty bill id set in the filter below.
        if(billTaskMap.size() == 0){
            log.info("当前无阻塞在影像上传节点的流程");
        }

        QFilter hasImageFilter = new QFilter("imagestate","in",new String[]{"2","4"});
        Set<String> billIds = billTaskMap.keySet();
        QFilter pauseBillFilter = new QFilter("billid","in", billIds);
        DynamicObject[] billImages = BusinessDataServiceHelper.load(TASK_BILLIMAGEMAP, SELECFIELD, new QFilter[]{hasImageFilter, pauseBillFilter});
        if (billImages != null && billImages.length > 0) {
            for (DynamicObject billImage : billImages) {
                String billNumber = billImage.getString("billnumber");
                String scanUserId = billImage.getString("scanuserid");
                String billId = billImage.getString("billid");
                // This resolves the workflow task found for this bill in the join above.
                String taskId = billTaskMap.get(billId);
                Long userId = null;
                try{
                    // For example, "1001" parses to 1001L. A null or non-numeric value throws, and
                    // the current request user is used instead.
                    userId = Long.parseLong(scanUserId);
                }catch (Exception e){
                    userId = RequestContext.get().getCurrUserId();
                }

              try {
                  // A null task id or a completion error throws inside this try. It is logged with
                  // the bill number so the remaining bills are still processed.
                  WorkflowServiceHelper.completeTask(Long.valueOf(taskId),userId,"Consent", ResManager.loadKDString("上传影像成功","TaskWfPassSchedule_0","ssc-task-formplugin",new Object[0]));
              }catch (Exception e){
                  log.info(billNumber + "推工作流completeTask失败 ："+e.getMessage());
              }
            }
        }

        log.info("工作流节点推进补偿任务完成，开始删除影像补偿");
    }
}
