/*
 * Hands the workflow to-do items of externally sourced tasks to each task's assigned person by
 * publishing one MQ message per job. The public entry point first loads a map from bill type ID to
 * external ERP number in a single query, then walks the jobs. Jobs that come from the workflow or
 * parent-task source with a KDCC bill type are skipped. Each remaining job with a positive person
 * ID is published. Failures do not stop the loop; they are collected into one text block that is
 * logged and, when a view is given, shown to the user.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.ssc.enums.Source;

/**
 * 更改任务工作流节点，此项仅针对外部系统，即非[任务组件]创建、其他来源等
 */
public class OutSystemWorkLoadNodeChangeUtil {

    /**
     * One shared static logger, used for both the MQ trace lines and the failure reports.
     */
    private static Log log = LogFactory.getLog(OutSystemWorkLoadNodeChangeUtil.class);

    /**
     * 提交任务以改变之前人员工作流待办信息，支持传入一条JOB或多条JOB信息
     *
     * @param jobs 任务JOB表
     * @param view 请求视图，为空时不向前端提示异常信息
     */
    public static void changeWorkLoadNode(DynamicObject[] jobs, IFormView view) {
        // Null or empty input returns before any database query or MQ work.
        if (jobs == null || jobs.length == 0) {
            return;
        }

        List<Long> billTypeIdList = new ArrayList<>(jobs.length);
        for (DynamicObject job : jobs) {
            billTypeIdList.add(job.getLong("billtype.id"));
        }
        // The lookup is built once for the whole batch, so the loop below makes no further
        // queries.
        Map<Long, String> billTypeErpNumberMap = buildJobMapTaskBillIDErpNumMap(billTypeIdList);
        updateWorkFlow(jobs, billTypeErpNumberMap, view);
    }

    /**
     * 根据传入的job更改其工作流处理人信息，异常信息汇总后提示到前端
     *
     * @param jobs                 任务JOB表
     * @param billTypeErpNumberMap 单据类型ID与单据类型外部系统编码映射表
     * @param view                 请求视图，当有异常处理信息需要发往前端时用
     */
    private static void updateWorkFlow(DynamicObject[] jobs, Map<Long, String> billTypeErpNumberMap, IFormView view) {
        // Collects one line per failed job so the user sees all failures in a single prompt after
        // the loop.
        StringBuilder jobTipDisBuf = new StringBuilder();
        for (DynamicObject job : jobs) {
            // 若任务是由特定单据类型创建，则不采用传统工作流方式更新
            if(isKdccBill(job)) {
                continue;
            }

            long billTypeId = job.getLong("billtype.id");
            // The value is only placed in the failure text and is null when the query returned no
            // row for this ID.
            String erpNum = billTypeErpNumberMap.get(billTypeId);
            try {
                long personId;
                // The person field can hold either a loaded reference object or a plain ID, so the
                // ID is read differently in each case.
                if (job.get("personid") instanceof DynamicObject) {
                    personId = job.getLong("personid.id");
                } else {
                    personId = job.getLong("personid");
                }
                // A person ID of zero or less publishes nothing and adds no failure line.
                if (personId > 0) {
                    String extendNum = job.getString("billtype.externalerp.number");
                    updateAssignmentPerformer(extendNum, job.getLong("id"), job.getString("assignid"), personId);
                }
            } catch (Exception e) {
                jobTipDisBuf.append(String.format(ResManager.loadKDString("更新工作流当前处理人异常，任务主题：%1$s，单据类型ID：%2$s，" +
                                "erpNum：%3$s，工作流任务：%4$s，分配人ID：%5$s，异常内容：%6$s", "OutSystemWorkLoadNodeChangeUtil_0",
                        "ssc-task-formplugin", new Object[0]), job.getString("subject"),
                        billTypeId, erpNum, job.getString("assignid"), job.getString("personid"), e.getMessage()+"\r\n"));
                log.error(jobTipDisBuf.toString(),e);
            }
        }
        //流程节点更改失败提示
        if (jobTipDisBuf.length() > 0 && view != null) {
            view.showMessage(jobTipDisBuf.toString());
        }
    }

    /**
     * 通过MQ发布消息以改变工作流待办处理人
     * @param extendNum 单据类型外部系统编码
     * @param jobid 任务ID
     * @param assignId 分配ID
     * @param userID 人员ID
     */
    private static void updateAssignmentPerformer(String extendNum, Long jobid, String assignId, long userID) {
        // These four entries form the message body read by the consumer of the queue.
        Map<String, Object> updateAssignParam = new HashMap<>(8);
        updateAssignParam.put("extendNum",extendNum);
        updateAssignParam.put("jobid",jobid);
        updateAssignParam.put("assignId",assignId);
        updateAssignParam.put("userID",userID);
        log.info("入队MQ");
        log.info("assignId : " + assignId);
        // A new publisher is created on every call and is closed in the finally block, whether or
        // not publishing succeeds.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.eas.ssc_assignerup");
        log.info("创建MQ成功");
        try{
            pub.publish(updateAssignParam);
        } catch (Exception ex){
            log.error("调用MQ失败", ex);
            // The exception is rethrown so that the caller's catch records the failure for this
            // job.
            throw new RuntimeException(ex.getMessage(), ex);
        } finally {
            pub.close();
        }
    }

    /**
     * Returns true only when both conditions hold: the source equals the string form of the
     * WorkFlow or ParTask enum value, and the external ERP number equals "KDCC" ignoring case. For
     * example, a WorkFlow-sourced job with external number "kdcc" returns true.
     */
    private static boolean isKdccBill(DynamicObject job){
        String source = job.getString("source");
        String extendNum = job.getString("billtype.externalerp.number");
        if(!(source.equals(Integer.toString(Source.WorkFlow.getValue())) || source.equals(Integer.toString(Source.ParTask.getValue()))) || !"KDCC".equalsIgnoreCase(extendNum)) {
            return false;
        }
        return true;
    }

    /**
     * 根据单据类型ID构造单据类型ID与ERP标识码构造Map
     * @param jobIds 单据类型ID列表
     * @return 单据类型ID与ERP标识码Map
     */
    private static Map<Long, String> buildJobMapTaskBillIDErpNumMap(List<Long> jobIds) {
        ORM orm = ORM.create();
        Map<Long, String> billTypeErpNumberMap = new HashMap<>(16);
        QFilter billIdFilter = new QFilter("id", "in", jobIds);
        // The try-with-resources block closes the data set after the rows are read.
        try (DataSet taskBillDataSet = orm.queryDataSet(OutSystemWorkLoadNodeChangeUtil.class.getSimpleName() + ".query taskbill erpNum",
                "task_taskbill", "id,externalerp.number", new QFilter[]{billIdFilter})) {
            for (Row row : taskBillDataSet) {
                // Each bill type ID maps to one number, so repeated IDs in the input yield a
                // single entry.
                billTypeErpNumberMap.put(row.getLong("id"), row.getString("externalerp.number"));
            }
        }
        return billTypeErpNumberMap;
    }

}
