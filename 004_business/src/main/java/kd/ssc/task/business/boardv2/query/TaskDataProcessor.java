/*
 * Builds a live snapshot of one shared center's tasks, leaving out quality sample tasks. Each task
 * row that has a pool type and a state adds to creation counters for today, this month and this
 * year, and to pool counters for the center and, for tasks being processed, for their user group.
 */
package kd.ssc.task.business.boardv2.query;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.boardv2.pojo.TaskTaskData;

import org.apache.commons.lang3.StringUtils;

public class TaskDataProcessor {
    
    private static final String TASK = "task_task";
    
    /**
     * The current day, month and year are read once, so every row is compared against the same
     * moment.
     */
    public TaskTaskData realTimeQuery(long sscId){
        QFilter[] qFilters = {
                new QFilter("qualitysamplelibrary","=",0L),
                new QFilter("sscid","=",sscId)
        };
        
        TaskTaskData taskTaskData = new TaskTaskData();
        taskTaskData.setSscId(sscId);

        Date date = new Date();
        // 当前日、月、年
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dayOfM = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        try(DataSet dataSet = QueryServiceHelper.queryDataSet("realTimeQuery#" + TASK
                , TASK, "usergroup,pooltype,state,expirestate,createtime", qFilters, null)){
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                Long userGroup = row.getLong("usergroup");
                String poolType = row.getString("pooltype");
                String state = row.getString("state");
                String expire = row.getString("expirestate");
                Date createTime = row.getDate("createtime");
                // Rows with a blank pool type or state are skipped completely, and their creation
                // time is not counted either.
                if (StringUtils.isAnyBlank(poolType,state)){
                    continue;
                }
                processTime(taskTaskData,dayOfM,month,year,createTime);
                processData(taskTaskData,poolType,state,userGroup,expire);
            }
        }
        return taskTaskData;
    }

    
    /**
     * The counters are nested: a task created today adds to all three, and one created on an
     * earlier day of this month adds only to the monthly and yearly counts. Calendar months are
     * zero-based on both sides, so they compare directly.
     */
    private void processTime(TaskTaskData taskTaskData,int dayOfM, int month ,int year,Date createTime){
        if (createTime == null){
            return;
        }

        int[] taskCount = taskTaskData.getTaskCount();

        Calendar cal = Calendar.getInstance();
        cal.setTime(createTime);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        int m = cal.get(Calendar.MONTH);
        int y = cal.get(Calendar.YEAR);
        if (year == y && month == m && dayOfM == d){
            taskCount[TaskTaskData.DAILY]++;
        }
        if (year == y && month == m){
            taskCount[TaskTaskData.MONTHLY]++;
        }
        if (year == y){
            taskCount[TaskTaskData.YEARLY]++;
        }
    }
    
    
    /**
     * Only the first matching pool type is counted. A processing task needs a user group; it
     * raises both the group's and the center's processing counts, an expire state of "2" raises
     * both expire counts, and a paused state raises only the group's pause count. Each group's
     * array of three counters is created on first use.
     */
    private void processData(TaskTaskData taskTaskData,String poolType,String state,Long userGroup,String expire){
        int[] sscData = taskTaskData.getSscData();

        if (TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(poolType)){
            sscData[TaskTaskData.TO_UPLOAD_IMAGE]++;
        }else if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)){
            sscData[TaskTaskData.TO_BE_DIS]++;
        }else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType) && userGroup != null){
            Map<Long,int[]> groupsData = taskTaskData.getGroupsData();
            int[] groupData = groupsData.computeIfAbsent(userGroup,k->new int[3]);
            groupData[TaskTaskData.GROUP_PROCESSING]++;
            sscData[TaskTaskData.PROCESSING]++;
            if ("2".equals(expire)){
                groupData[TaskTaskData.GROUP_EXPIRE]++;
                sscData[TaskTaskData.EXPIRE]++;
            }
            // 暂停的任务
            if (TaskStateEnum.PAUSE.getValue().equals(state)){
                groupData[TaskTaskData.GROUP_PAUSE]++;
            }
        }
    }
}
