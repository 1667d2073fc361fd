/*
 * Checks the inputs for re-creating a shared task after a withdrawal, then re-creates it. It reads
 * the withdrawn task's row in task_taskhistory to get the bill type id, task type id and bill id.
 * It then checks the ssc rule tables to decide whether the bill type is configured for multi-level
 * tasks. Multi-level bills are published through CreateParTaskByWorkFlow with every configured
 * task type. Other bills get one task from CreateTaskByWorkflow. Every failure surfaces as a
 * KDException carrying an error code and the bill and type ids.
 */
package kd.ssc.task.create.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.create.CreateParTaskByWorkFlow;
import kd.ssc.task.create.CreateTaskByWorkflow;

/**
 * 功能：业务单据创建任务辅助服务
 */
public class CreateTaskHelper {

    /**
     * 功能：入参合理性验证
     * */
    public static boolean isLegitimateInput(Long taskId,Long wfTaskId){
        String msg = "";
        // A taskId of 0 is rejected like null. The checks run in a fixed order: empty taskId, then
        // a missing history row, then an empty wfTaskId, so only the first failing check is
        // reported.
        if (taskId == null || taskId == 0){
            msg = ResManager.loadKDString("任务创建微服务调用失败，入参taskId值为空", "", "", new Object[0]);
            ErrorCode code = new ErrorCode("input_error", msg);
            throw new KDException(code);
        }else {
            boolean isExit = QueryServiceHelper.exists("task_taskhistory",taskId);
            if (!isExit){
                msg = ResManager.loadKDString("任务创建微服务调用失败，入参taskId值有误", "", "", new Object[0]);
                ErrorCode code = new ErrorCode("input_error", msg);
                throw new KDException(code);
            }else if (wfTaskId == null || wfTaskId == 0){
                msg = ResManager.loadKDString("任务创建微服务调用失败，入参wfTaskId值为空", "", "", new Object[0]);
                ErrorCode code = new ErrorCode("input_error", msg);
                throw new KDException(code);
            }else {
                // Either returns true or throws; it never returns false.
                return true;
            }
        }
    }

    /**
     * 功能：撤回任务时创建任务，创建任务返回是否创建成功标识
     * 结构：查出入参taskid对应的任务类型、单据类型、单据id。判断单据是否为共享多级任务，是则创建多级共享任务，否则创建单级共享任务。
     * */
    public static boolean createTaskByWithdraw(Long taskId,Long wfTaskId) throws Exception {
        //查询入参taskId对应的任务类型、单据类型
        Map<String,Long> bizConfig = getBillTypeAndTaskTypeByWithdraw(taskId);
        // Both values were stored as primitive longs, so they are never null here.
        Long taskTypeId = bizConfig.get("taskTypeId");
        Long billTypeId = bizConfig.get("billTypeId");
        //通过任务id查询单据id
        String billId = getBillIdByTask(taskId);
        //调用工作流接口创建任务
        return createTask(taskTypeId,billTypeId,billId,wfTaskId,false);
    }

    /**
     * Handles single-level tasks only and returns the new task id instead of a flag; a bill type
     * with multi-level rules is rejected before anything is created.
     */
    public static long createTaskByWithdrawZxjt(Long taskId, Long wfTaskId) throws Exception {

        //查询入参taskId对应的任务类型、单据类型
        Map<String,Long> bizConfig = getBillTypeAndTaskTypeByWithdraw(taskId);
        Long taskTypeId = bizConfig.get("taskTypeId");
        Long billTypeId = bizConfig.get("billTypeId");
        //通过任务id查询单据id
        String billId = getBillIdByTask(taskId);
        if(isPartask(billTypeId)){
            ErrorCode errorCode = new ErrorCode("createPartaskErr", ResManager.loadKDString("不支持创建共享多级任务创请检查。进入共享失败的单据id为：%1s，匹配到的业务单据id为：%2s。", "", "", new Object[0]));
            // The two arguments fill the %1s and %2s placeholders of the message, in that order.
            throw new KDException(errorCode, new Object[]{billId,billTypeId});
        }
        CreateTaskByWorkflow task = new CreateTaskByWorkflow();
        // The wfTaskId is passed as its decimal text, e.g. 123 becomes "123"; the other fixed
        // arguments match the call in createTask.
        long rtnId = task.createTask(taskTypeId, billTypeId, billId, 0L, "", "", 0L,String.valueOf(wfTaskId));
        // Any id of zero or below counts as a failed creation.
        if (rtnId <= 0) {
            ErrorCode errorCode = new ErrorCode("createTaskErr", ResManager.loadKDString("共享任务创建失败。进入共享失败的单据Id为：%1s，使用的业务单据id为：%2s，创建失败的任务类型id为：%3s。", "", "", new Object[0]));
            throw new KDException(errorCode, new Object[]{billId, billTypeId, taskTypeId});
        }
        return rtnId;
    }


    /**
     * 功能：通过共享任务表id查询单据id
     * */
    private static String getBillIdByTask(Long taskId) {
        String selectFields = "billid";
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "=", taskId);
        // Expects the history row to exist, which isLegitimateInput checks by the same id.
        DynamicObject dyo = QueryServiceHelper.queryOne("task_taskhistory", selectFields, qFilters);
        return dyo.getString("billid");
    }

    /**
     * 功能：根据任务id查询任务类型、单据类型
     * */
    private static Map<String,Long> getBillTypeAndTaskTypeByWithdraw(Long taskId){
        //查询撤回任务对应的任务类型、单据类型
        String selectFields = "billtype,tasktypeid";
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "=", taskId);
        DynamicObject dyo = QueryServiceHelper.queryOne("task_taskhistory", selectFields, qFilters);
        long billType = dyo.getLong("billtype");
        long taskType = dyo.getLong("tasktypeid");
        Map<String,Long> rtnMap = new HashMap<>(2);
        rtnMap.put("billTypeId",billType);
        rtnMap.put("taskTypeId",taskType);
        return rtnMap;
    }

    /*
    功能：创建任务，单据类型为共享多级任务时创建多级任务，否则创建单级任务；创建失败时抛出异常。
     */
    private static boolean createTask(Long taskTypeId, Long billTypeId, String billId,Long wfTaskId,boolean isWithdraw) throws Exception {
        // isPartask is true when any rule row for the bill type has ftaskoriginal "2"; that
        // chooses the multi-level path.
        if(isPartask(billTypeId)){
            CreateParTaskByWorkFlow partask = new CreateParTaskByWorkFlow();
            Long[] taskTypeIds = getAllTaskTypeByBillType(billTypeId);
            // publishInialMessage receives every non-zero task type configured for the bill type
            // and reports success as a flag.
            boolean success = partask.publishInialMessage(billId, billTypeId, taskTypeIds,wfTaskId);
            if(!success){
                ErrorCode errorCode = new ErrorCode("createPartaskErr", ResManager.loadKDString("共享多级任务创建失败，请检查。进入共享失败的单据id为：%1s，匹配到的业务单据id为：%2s。", "", "", new Object[0]));
                throw new KDException(errorCode, new Object[]{billId,billTypeId});
            }
        }else{
            CreateTaskByWorkflow task = new CreateTaskByWorkflow();
            long taskId = task.createTask(taskTypeId, billTypeId, billId, 0L, "", "", 0L,String.valueOf(wfTaskId));
            if (taskId <= 0) {
                ErrorCode errorCode = new ErrorCode("createTaskErr", ResManager.loadKDString("共享任务创建失败。进入共享失败的单据Id为：%1s，使用的业务单据id为：%2s，创建失败的任务类型id为：%3s。", "", "", new Object[0]));
                throw new KDException(errorCode, new Object[]{billId, billTypeId, taskTypeId});
            }
        }
        // Reached only when neither branch threw, so the result is always true.
        return true;
    }

    /*
    通过单据类型查询该对应的可以共享的任务类型id数组
     */
    private static Long[] getAllTaskTypeByBillType(Long billTypeId){
        // The set removes duplicate task type ids; the order of the returned array is not defined.
        HashSet<Long> taskTypeIds = new HashSet<>();
        // 查每个单据类型对应的多任务，以及多任务对应的任务类型id
        final String query_tasktype_sql = "select ftasktypeid,ftaskoriginal from t_tk_taskbillchild where fid in(select fchildpkid from t_tk_taskrulebill where fid = ?) and ftaskoriginal<'9'";
        SqlParameter[] params = new SqlParameter[1];
        // -5 is the JDBC BIGINT type code, matching the long bill type id.
        SqlParameter param = new SqlParameter("fid", -5, billTypeId);
        params[0] = param;
        String algoKey = CreateTaskHelper.class + ".isPartaskByBillTypeId()";
        try (DataSet taskTypeDataSet = DB.queryDataSet(algoKey, DBRoute.of("ssc"), query_tasktype_sql, params)) {
            // With no rows the loop is skipped and an empty array is returned.
            if (taskTypeDataSet.hasNext()) {
                // 收集非0的任务类型id
                for (Row row : taskTypeDataSet) {
                    Long taskTypeId = row.getLong("ftasktypeid");
                    // Zero ids are dropped, e.g. rows 0, 5, 5 give {5}.
                    if(!taskTypeId.equals(0L)){
                        taskTypeIds.add(taskTypeId);
                    }
                }
            }
        }
        Long[] taskTypes = taskTypeIds.toArray(new Long[0]);
        return  taskTypes;
    }

    /*通过单据类型id查询该共享任务是共享多级任务还是共享单级任务。 false=单级任务。true=多级任务*/
    private static boolean isPartask(Long billTypeId) {
        // Same child rows as getAllTaskTypeByBillType, but without the ftaskoriginal filter.
        final String query_ispartask_sql = "select ftaskoriginal from t_tk_taskbillchild where fid in(select fchildpkid from t_tk_taskrulebill where fid = ?)";
        SqlParameter[] params = new SqlParameter[1];
        SqlParameter param = new SqlParameter("fid", -5, billTypeId);
        params[0] = param;
        boolean isParTask = false;
        String algoKey = CreateTaskHelper.class + ".isPartaskByBillTypeId()";
        try (DataSet taskTypeDataSet = DB.queryDataSet(algoKey, DBRoute.of("ssc"), query_ispartask_sql, params)) {
            if (taskTypeDataSet.hasNext()) {
                // 判断是否有多任务
                for (Row row : taskTypeDataSet) {
                    String taskOriginal = row.getString("ftaskoriginal");
                    // The constant-first equals handles a null column, and the loop stops at the
                    // first "2": rows "1", "2" give true.
                    if ("2".equals(taskOriginal)) {
                        isParTask = true;
                        break;
                    }
                }
            }
        }
        // Stays false when the bill type has no rule rows at all.
        return isParTask;
    }
}
