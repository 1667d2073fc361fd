package kd.ssc.task.util;

/**
 * 任务派单工具类.
 *
 */

public class TaskDisUtil {


    /**
     * 判断派单规则和任务的所属组织是否匹配.
     *
     * @param ruleOrgID
     * @param LongTaskOrgID
     * @return isMatch
     */
    public static boolean orgMatch(Long ruleOrgID, Long LongTaskOrgID) {
        boolean isMatch = false;
        if (ruleOrgID.equals(LongTaskOrgID)) {
            isMatch = true;
        }
        return isMatch;
    }


}
