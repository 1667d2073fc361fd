/*
 * Builds, for one bill's workflow, a map from each node's activity id to its most recent approval
 * record. The public method fetches every approval-record group from the workflow service and
 * hands each group's children to the private merger. One map is shared across all groups, so a
 * newer record for an activity replaces an older one whichever group it came from.
 */
package kd.ssc.task.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

public class WorkflowApproveRecordHelper {

    /**
     * 获取流程节点最近的审批记录
     *
     * @param billId 流程实例id
     * @return key: element id, value: record
     */
    public static Map<String, ApprovalRecordItem> getLatestApprovalRecordMap(String billId) {
        // The map stays empty when there are no groups or no children.
        Map<String, ApprovalRecordItem> latestApprovalRecordMap = new HashMap<>(8);
        //如果流程发起后且已审批过，则包含隐藏的提交节点：KAPe86438d4-b92c-11ea-ba36-e0d55eefbc1b
        List<IApprovalRecordGroup> approvalRecordGroupList = WorkflowServiceHelper.getAllApprovalRecord(billId);
        if (CollectionUtils.isNotEmpty(approvalRecordGroupList)) {
            for (IApprovalRecordGroup approvalRecordGroup : approvalRecordGroupList) {
                List<IApprovalRecordItem> iApprovalRecordItemList = approvalRecordGroup.getChildren();
                setIApprovalRecordItem(latestApprovalRecordMap, iApprovalRecordItemList);
            }
        }
        return latestApprovalRecordMap;
    }

    private static void setIApprovalRecordItem(Map<String, ApprovalRecordItem> latestApprovalRecordMap, List<IApprovalRecordItem> iApprovalRecordItemList) {
        if (CollectionUtils.isNotEmpty(iApprovalRecordItemList)) {
            for (IApprovalRecordItem iApprovalRecordItem : iApprovalRecordItemList) {
                String activityId = iApprovalRecordItem.getActivityId();
                // Recency is decided by comparing the time strings lexicographically. When two
                // strings are equal, the record seen first is kept.
                ApprovalRecordItem oldItem = latestApprovalRecordMap.get(activityId);

                if (oldItem != null) {
                    String time1 = oldItem.getTime();
                    String time2 = iApprovalRecordItem.getTime();
                    if (time2.compareTo(time1) > 0) {
                        // Each item is cast to the concrete record class, so the service must
                        // return that implementation or the cast fails.
                        latestApprovalRecordMap.put(activityId, (ApprovalRecordItem) iApprovalRecordItem);
                    }
                } else {
                    latestApprovalRecordMap.put(activityId, (ApprovalRecordItem) iApprovalRecordItem);
                }
            }
        }
    }

}
