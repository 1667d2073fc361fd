/*
 * Finds the credit sub-score rule ids tied to a task's bill type. The task row supplies the bound
 * bill number, which is sent to the credit service together with the DEFECT_PASS rule type. A
 * missing input or a missing row gives an empty list.
 */
package kd.ssc.credit;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.SubScoreRuleTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;

public class SubScoreRuleHelper {

    public static List<Long> getBillRelationSubScoreRuleByTask(Long taskid, String pooltype) {
        if (!StringUtils.isEmpty(pooltype) && taskid != null && taskid != 0) {
            // Pool type COMPLETE reads task_taskhistory and any other pool type reads task_task,
            // so passing the wrong pool type finds no row and yields an empty list.
            String entityName = TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype) ? "task_taskhistory" : "task_task";
            QFilter idFilter = new QFilter("id", "=", taskid);
            DynamicObject taskDyo = QueryServiceHelper.queryOne(entityName, "billtype.bindbill.number", new QFilter[]{idFilter});
            if (taskDyo == null) {
                return Collections.emptyList();
            }
            return getBillRelationSubScoreRule(taskDyo.getString("billtype.bindbill.number"));
        }

        return Collections.emptyList();
    }

    public static List<Long> getBillRelationSubScoreRule(String billType) {
        if (StringUtils.isEmpty(billType)) {
            return Collections.emptyList();
        }
        // Calls the remote fi/fircm ICreditService with the bill number and the DEFECT_PASS code;
        // the cast is unchecked, so a non-Long element fails only where it is read.
        return (List<Long>) DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService",
                "getSubScoreRuleIdsByBillNumAndType", new Object[]{billType, SubScoreRuleTypeEnum.DEFECT_PASS.getValue()});
    }

}
