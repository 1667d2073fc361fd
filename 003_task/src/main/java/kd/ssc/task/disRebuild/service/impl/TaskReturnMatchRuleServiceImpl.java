/*
 * Picks a group and person for a task from a list of earlier handlers kept in the request context.
 * match reads the context's sscid, handler list, workload service, task row and dis type, and
 * passes them to getSamebillIdPerson. That method walks the list in order and returns the first
 * group/person pair that passes its checks, or -1/-1 if none does. checkWorkLoad is the gate
 * applied to every candidate, and it consults the workload service unless the isRobort flag and an
 * app parameter let the candidate pass. setRequestCtx must be called before match, because every
 * read goes through the ctx field.
 */
package kd.ssc.task.disRebuild.service.impl;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.dis.BillNumPersonPOJO;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;
import kd.ssc.task.service.distask.WorkLoadService;

public class TaskReturnMatchRuleServiceImpl implements MatchRuleService {
    private DisRequestCtx ctx;

    @Override
    public MatchRuleResult match(long taskId, MatchRuleResult result) {
        //获取上下文属性
        result.setSuccess(false);
        long sscid = this.getRequestCtx().getSscid();
        // These asserts state the preconditions: a nonzero sscid, a non-null list and workload
        // service, and a task with no quality sample library, a nonzero task type and a bill id.
        // They are checked only when the JVM runs with assertions enabled.
        assert sscid != 0;
        List<BillNumPersonPOJO> returnPersonList = this.getRequestCtx().getReturnMatchRulePojos();
        assert returnPersonList != null;
        WorkLoadService workLoad = this.getRequestCtx().getWorkload();
        assert workLoad != null;
        DynamicObject task = this.getRequestCtx().getDisTask();
        assert task != null && task.getLong("qualitysamplelibrary.id") == 0;
        long taskTypeId = task.getLong("tasktypeid.id");
        String billId = task.getString("billid");
        String billNumber = task.getString("billnumber");
        assert taskTypeId != 0 && !StringUtils.isEmpty(billId);
        //业务逻辑
        Map.Entry<Long, Long> personAndGroup = this.getSamebillIdPerson(returnPersonList, workLoad, sscid, billId, billNumber, taskTypeId);
        //出参设置
        long group = personAndGroup.getKey();
        long person = personAndGroup.getValue();
        // A key of -1 is the not-found marker from getSamebillIdPerson. For example, if no list
        // entry shares this bill id and task type, both key and value stay -1 and the result stays
        // failed.
        if (group == -1) {
            result.setSuccess(false);
        } else {
            result.setSuccess(true);
            // The rule id is fixed at -1 on this path, and the group and person come straight from
            // the pair that was found.
            result.setMatchRuleId(-1L);
            result.setMatchGroupId(group);
            result.setMatchPersonId(person);
            result.setMessage(ResManager.loadKDString("匹配成功：分配给原审核人审单", "TaskReturnMatchRuleServiceImpl_0", "ssc-task-formplugin", new Object[0]));
        }
        return result;
    }


    @Override
    public DisRequestCtx getRequestCtx() {
        return this.ctx;
    }

    @Override
    public void setRequestCtx(DisRequestCtx ctx) {
        this.ctx = ctx;

    }


    /**
     * 在退回人员列表中查找与当前单据、任务类型相同且可分配的用户组和人员，未找到时均返回 -1
     */
    private Map.Entry<Long, Long> getSamebillIdPerson(List<BillNumPersonPOJO> returnPersonList,
                                                      WorkLoadService workLoad,
                                                      long sscId,
                                                      String billId, String billNumber, long taskTypeId) {

        long matchGroup = -1L;
        long matchPerson = -1L;

        //先到先得，取第一个满足条件的人员
        for (BillNumPersonPOJO billNumPersonPOJO : returnPersonList) {
            // The bill id is compared with Objects.equals, so two null ids also count as equal,
            // while the task type must match exactly. Entries are tried in list order, and the
            // first one that passes returns at once.
            if (Objects.equals(billNumPersonPOJO.getBillId(), billId)
                    && taskTypeId == billNumPersonPOJO.getTaskTypeId()) {
                long group = billNumPersonPOJO.getUsergroup();
                long person = billNumPersonPOJO.getPerson();
                String autoProcessResult = billNumPersonPOJO.getAutoProcessResult();
                boolean isRobot = RobertUserGroupUtil.isRobort(sscId, group, person);

                DisTypeEnum disType = this.getRequestCtx().getDisType();
                // Only AUTO_DIS and NOPASS_DIS have branches here. With any other dis type no
                // entry can match, and the method ends with -1/-1.
                if (disType == DisTypeEnum.AUTO_DIS) {
                    /*  自动分配
                     *  1、本地节点校验通过时，分配给机器人用户组中第一个启用且满足任务专注度的人
                     *  2、否则若可以重新分配且满足任务专注度，分配给原处理人
                     *  3、若以上条件都不满足，继续查找下一条
                     * */
                    DynamicObject robertGroupDo = ctx.getRobertGroup();
                    boolean checkLocalNode = RobertUserGroupUtil.checkRedistributionByLocalNode(isRobot,autoProcessResult,robertGroupDo);
                    // When the local-node check passes, the first row of the context's robot group
                    // whose usestatus is true and that passes checkWorkLoad wins. The pair
                    // returned is the robot group's own id and that row's user id, not the entry's
                    // group and person.
                    if (checkLocalNode) {
                        DynamicObjectCollection clos = robertGroupDo.getDynamicObjectCollection("entryentity");
                        long robertGroupId = robertGroupDo.getLong("id");
                        for (DynamicObject clo : clos) {
                            long robertId = clo.getLong("userfield.id");
                            boolean useStatus = clo.getBoolean("usestatus");
                            if (useStatus) {
                                boolean checkWorkLoad = checkWorkLoad(isRobot, robertGroupId, robertId, workLoad, billNumber);
                                if (checkWorkLoad) {
                                    matchGroup = robertGroupId;
                                    matchPerson = robertId;
                                    return new AbstractMap.SimpleEntry<>(matchGroup, matchPerson);
                                }
                            }
                        }
                    }
                    // This step is reached when the local-node check fails or no robot row
                    // qualifies. The entry's own group and person are then taken if both
                    // checkRedistribution and the workload check pass.
                    boolean checkRedistribution = RobertUserGroupUtil.checkRedistribution(isRobot, person,group);
                    boolean checkWorkLoad = checkWorkLoad(isRobot, group, person, workLoad, billNumber);
                    if (checkRedistribution && checkWorkLoad) {
                        matchGroup = group;
                        matchPerson = person;
                        return new AbstractMap.SimpleEntry<>(matchGroup, matchPerson);
                    }
                } else if (disType == DisTypeEnum.NOPASS_DIS) {
                    /*  不通过任务
                     *  原审核人员不是机器人且满足任务专注度时，分配给原审核人员，否则继续查找下一条
                     * */
                    boolean checkRedistribution = !isRobot;
                    boolean checkWorkLoad = checkWorkLoad(isRobot, group, person, workLoad, billNumber);
                    if (checkRedistribution && checkWorkLoad) {
                        matchGroup = group;
                        matchPerson = person;
                        return new AbstractMap.SimpleEntry<>(matchGroup, matchPerson);
                    }
                }
            }
        }
        return new AbstractMap.SimpleEntry<>(matchGroup, matchPerson);
    }


    /**
     * 判断是否满足任务专注度：机器人且未开启机器人排班专注度判断开关时，默认满足
     * 否则调用负载服务判断
     */
    private boolean checkWorkLoad(boolean isRobot, long group, long person, WorkLoadService workLoad, String billnumber) {
        if (isRobot) {
            Map<String, Object> appParameterMap = getRequestCtx().getAppParameterMap();
            Boolean isRobotsDistriOnDuty = (Boolean) appParameterMap.getOrDefault("robotsdistrionduty", Boolean.FALSE);
            if (!isRobotsDistriOnDuty) {
                return true;
            }
        }
        // The workload key joins person and group with an underscore, so person 1001 in group 2002
        // gives "1001_2002", which is checked against the bill number.
        return workLoad.isPresent(person + "_" + group, billnumber);
    }


}
