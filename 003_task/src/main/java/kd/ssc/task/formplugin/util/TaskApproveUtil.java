/*
 * Supplies the approval-history tab of a task form. setAuditRecord builds the show parameters that
 * open the history form inside a tab container, and setPauseRecord turns the task's pause and
 * cancel-pause state changes into record maps. Each record map imitates an approved group holding
 * one child entry with operator, avatar, localized result text, time and message, so pause events
 * can be listed alongside approval records. The isHist flag is passed to the history form and
 * picks the live or the historical state-change table.
 */
package kd.ssc.task.formplugin.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;

public class TaskApproveUtil {

    /**
     * Fallback avatar path, used when an operator id exists but the user service returns no avatar
     * for it.
     */
    private static String COMMON_URL = "/images/pc/emotion/default_person_82_82.png";

    /**
     * 返回打开页签的参数
     * @param
     * @return
     */
    public static FormShowParameter setAuditRecord(Long taskid, Long billTypeId,boolean isHist){
        //加载查看页签
        FormShowParameter parameEdit = new FormShowParameter();
        // taskid and billTypeId must be non-null, since both are turned into strings here.
        parameEdit.setCustomParam("taskid",taskid.toString());
        parameEdit.setCustomParam("billtypeid",billTypeId.toString());
        parameEdit.setCustomParam("isHist",isHist);
        parameEdit.setFormId("task_approvalhistory");
        // The history form is rendered inside the container keyed approvalrecordtabpage rather
        // than on its own.
        parameEdit.getOpenStyle().setTargetKey("approvalrecordtabpage");
        parameEdit.getOpenStyle().setShowType(ShowType.InContainer);
        return parameEdit;
    }

    /**
     * 设置流程的暂挂记录
     * @param taskid
     * @return
     */
    public static List<Map<String, Object>> setPauseRecord(Long taskid,boolean isHist){
        //获取暂挂记录，并加载到流程记录列表中
        QFilter jobItem = new QFilter("jobid", "=", taskid);
        // Operation codes 3 and 4 are pause and cancel-pause; all other state changes are
        // excluded.
        QFilter opItem = QFilter.of("operation = ? or operation = ?",new Object[]{"3","4"});
        QFilter[] filterItems = {jobItem,opItem};
        String entityName = "task_statechange";
        // Historical tasks keep their state changes in a separate history entity.
        if(isHist){
            entityName = "task_statechangehis";
        }
        DataSet pauseRecordDataSet = ORM.create().queryDataSet("ssc.taskAppreval.pauseRecords",entityName,
                "id,jobid,newjobstate,oldjobstate,changetime,message,operation,operatorid.id,operatorid.useropenid,operatorid.name,operatorid.picturefield",
                filterItems,"changetime desc");
        Iterator<Row> it = pauseRecordDataSet.iterator();
        SimpleDateFormat longformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Map<String, Object>> approvalRecordItems = new ArrayList<>();
        while (it.hasNext()) {
            Row row = it.next();
            Map<String,Object> item = new HashMap<>();
            // Each pause row becomes its own group, marked approved, so it renders like an
            // approval record.
            item.put("group","approved");
            item.put("groupDecisionType","approve");
            List<Map<String,Object>> childrenItems = new ArrayList<>();
            Map<String,Object> childrenItem = new HashMap<>();
            //带上openid并获取头像
            childrenItem.put("openId",row.get("operatorid.useropenid"));
            // Without an operator id, no avatar key is set at all; otherwise the avatar is looked
            // up one user per row.
            if (row.get("operatorid.id") != null){
                Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(Collections.singletonList(Long.parseLong(row.get("operatorid.id").toString())),true);
                if (kd.bos.util.StringUtils.isNotEmpty(userAvatarPath.get(row.get("operatorid.id")))){
                    childrenItem.put("avatar", userAvatarPath.get(row.get("operatorid.id")));
                }else {
                    //没有头像，则设置默认头像
                    childrenItem.put("avatar",COMMON_URL);
                }
            }
            childrenItem.put("userName",row.get("operatorid.name"));
            childrenItem.put("decisionType","approve");
            //操作类型：3暂挂，4取消暂挂
            String operation = "";
            if ("3".equals(row.get("operation"))){
                // The %s is filled with an empty string, so the label begins with the colon, for
                // example "：暂挂".
                operation = String.format(ResManager.loadKDString("%s：暂挂", "TaskApprevalPlugin_29", "ssc-task-formplugin", new Object[0]), "");
            }else if ("4".equals(row.get("operation"))){
                operation = String.format(ResManager.loadKDString("%s：取消暂挂", "TaskApprevalPlugin_30", "ssc-task-formplugin", new Object[0]), "");
            }
            childrenItem.put("resultName",operation);
            // The change time is shown as year-month-day and 24-hour hour-minute-second.
            childrenItem.put("time",longformat.format(row.get("changetime")));
            childrenItem.put("message",row.get("message"));
            childrenItems.add(childrenItem);
            // The children list always holds exactly one entry for each group.
            item.put("children",childrenItems);
            approvalRecordItems.add(item);
        }
        // The data set is released once every row has been read.
        pauseRecordDataSet.close();
        return approvalRecordItems;
    }
}
