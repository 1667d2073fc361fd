/*
 * Sends message-center notices for a batch of tasks on a pool thread rather than the caller's
 * thread. sendMessage submits a job to the shared pool. The job asks getChannels which configured
 * channel numbers are usable, groups the tasks by person id through getPersonId, and sends one
 * message per person, with that person's task count in the title. A blank channel list sends
 * nothing, and an exception while grouping or sending is logged, not rethrown.
 */
package kd.ssc.task.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.ssc.config.TaskParamHelper;

/**
 * @description: 该类已废弃,调用工作流消息中心服务处理
 */
@Deprecated
public class MessageHelperDep {
    private static final Log log = LogFactory.getLog(MessageHelperDep.class);

    /**
     * Shared by every call, so sendMessage returns before any message is sent.
     */
    public static final ExecutorService threadPool = ThreadPools.newCachedExecutorService("ssc-send-message-dep", 5, 10);

    /**
     * Name of the task parameter holding the comma-separated channel numbers that getChannels
     * reads.
     */
    public static final String channelParamKey = "msgCenterChannelNumbers";


    /**
     * 消息中心发送消息
     *
     * @param disTasks
     */
    public static void sendMessage(DynamicObject[] disTasks) {
        if (disTasks == null || disTasks.length <= 0) {
            return;
        }

        threadPool.execute(() -> {
            // Channels are resolved inside the job, so the parameter read and the channel query
            // also run off the caller's thread.
            String channels = getChannels();
            if (StringUtils.isEmpty(channels)) {
                return;
            }

            try {
                //同一用户合并消息
                Map<Long, List<DynamicObject>> person2Tasks = Arrays.stream(disTasks)
                        .collect(Collectors.groupingBy(MessageHelperDep::getPersonId));

                // Three tasks for user 100 and one for user 200 give two messages, whose titles
                // carry 3 and 1.
                for (Map.Entry<Long, List<DynamicObject>> entry : person2Tasks.entrySet()) {
                    MessageInfo messageInfo = new MessageInfo();
                    messageInfo.setTitle(String.format(
                            ResManager.loadKDString("您有%s个共享任务待处理", "MessageHelperDep_0", "ssc-task-formplugin"), entry.getValue().size()));
                    messageInfo.setContent(ResManager.loadKDString("请进入PC端“共享任务中心->我的任务”菜单", "MessageHelperDep_1", "ssc-task-formplugin"));
                    messageInfo.setTag(ResManager.loadKDString("共享任务处理", "MessageHelperDep_2", "ssc-task-formplugin"));
                    messageInfo.setUserIds(Collections.singletonList(entry.getKey()));
                    //设置实体编码
                    messageInfo.setEntityNumber("task_task");
                    messageInfo.setNotifyType(channels);
                    messageInfo.setType("message");
                    MessageCenterServiceHelper.sendMessage(messageInfo);
                }
            } catch (Exception e) {
                log.error("Error on sending message by channel[{}]", channels, e);
            }
        });
    }

    /**
     * Returns null for a blank parameter. Otherwise it keeps only the configured numbers that
     * match a msg_channel record, so "a,b,c" with records for a and b gives "a,b", joined in set
     * order.
     */
    private static String getChannels() {
        String channelStr = TaskParamHelper.getTaskParamByName(channelParamKey);
        if (StringUtils.isBlank(channelStr)) {
            return null;
        }
        Set<String> confChannels = Arrays.stream(channelStr.split(",")).collect(Collectors.toSet());
        Set<String> validChannels = Arrays.stream(BusinessDataServiceHelper.load("msg_channel",
                "number", new QFilter("number", "in", confChannels).toArray()))
                .map(i -> i.getString("number")).collect(Collectors.toSet());
        //默认消息中心渠道一定有效
        if (confChannels.contains(MessageChannels.MC.getNumber())) {
            validChannels.add(MessageChannels.MC.getNumber());
        }
        return String.join(",", validChannels);
    }


    /**
     * personid may come back as a referenced object or as a raw id, and both shapes give the same
     * Long grouping key.
     */
    private static Long getPersonId(DynamicObject task) {
        Object personId = task.get("personid");
        if (personId instanceof DynamicObject) {
            return ((DynamicObject) personId).getLong("id");
        } else {
            return (Long) personId;
        }
    }
}
