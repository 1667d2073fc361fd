/*
 * Builds a query filter that leaves certain task states out of workload counts, based on the
 * workloadstateex shared setting. Callers get null when nothing is to be excluded, so they must
 * check for null before adding it to a query.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.util.SSCBosUtil;

/**
 * description:
 *         工作量统计工具
 */
public class WorkLoadUtil {

    /**
     * 根据共享参数 workloadstateex 构造排除任务状态的过滤条件：
     * 含 "0" 排除暂停类状态，含 "1" 排除重扫状态；无需排除时返回 null
     */
    public static QFilter getWorkloadStateExFilter(){
        Object param =  SSCBosUtil.getSscSettingInfo("workloadstateex", false);
        // A missing setting leaves ex null, and the method then returns null.
        String ex = param != null ? param.toString() : null;
        QFilter qFilter = null;
        if(ex !=null && StringUtils.isNotEmpty(ex)){
            List<String> stateList = new ArrayList<>();
            // Matching is by substring. A value such as "0,1" contains both digits and yields five
            // excluded states: four pause states and rescan.
            if(ex.contains("0")){
                stateList.add(TaskStateEnum.PAUSE.getValue());
                stateList.add(TaskStateEnum.PAUSE_CHECKING.getValue());
                stateList.add(TaskStateEnum.PAUSE_RECTIFYING.getValue());
                stateList.add(TaskStateEnum.PAUSE_REVIEW.getValue());
            }
            if(ex.contains("1")){
                stateList.add(TaskStateEnum.RESCAN.getValue());
            }
            // If ex contains neither digit, the list stays empty. The method then returns null
            // rather than a "not in" filter with an empty list.
            if(CollectionUtils.isNotEmpty(stateList)){
                qFilter = new QFilter("state", "not in", stateList);
            }
        }

        return qFilter;
    }
}
