/*
 * Notifies task handlers through the message center. sendMessage hands the task array to a shared
 * background pool. The pool reads the configured channel list, groups the tasks by handler and
 * sends each handler one message whose title carries that handler's task count. getChannels turns
 * the comma-separated task parameter into the channel numbers that exist in msg_channel.
 * getPersonId reads the handler id from either a loaded reference or a raw id. sendMessage returns
 * before anything is sent, so send failures never reach its caller and are only logged.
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

public class MessageHelper {
    private static final Log log = LogFactory.getLog(MessageHelper.class);

    /**
     * Pool labeled ssc-send-message, shared by every sendMessage call; submitted work runs off the
     * caller's thread.
     */
    public final static ExecutorService threadPool = ThreadPools.newCachedExecutorService("ssc-send-message", 5, 10);

    //触发配置项，激活消息的方式，多个方式使用英文逗号隔开
    public static final String channelParamKey = "msgCenterChannelNumbers";

    /**
     * 发送消息
     *
     * @param disTasks 当前节点的待处理任务
     */
    public static void sendMessage(DynamicObject[] disTasks) {
        // Null or empty input returns at once without submitting anything to the pool.
        if (disTasks == null || disTasks.length <= 0) {
            return;
        }
        threadPool.execute(() -> {
            // Channels are read inside the pooled task, so each send uses the parameter value at
            // that moment. The check below stops on null (blank parameter) and on an empty string
            // (no configured number found in msg_channel).
            String channels = getChannels();
            //当前系统没有配置任何渠道的消息服务
            if (StringUtils.isEmpty(channels)) {
                return;
            }
            try {
                // 同一人的待办合并为一条消息：您有x个共享任务待处理，请进入PC端“共享任务中心->我的任务”菜单
                Map<Long, List<DynamicObject>> person2Tasks = Arrays.stream(disTasks)
                        .collect(Collectors.groupingBy(MessageHelper::getPersonId));
                // One message per handler: three tasks for handler 100 and one for handler 200
                // give two messages, with counts 3 and 1. A task whose handler id resolves to null
                // makes groupingBy throw, and the catch logs it without sending anything.
                for (Map.Entry<Long, List<DynamicObject>> entry : person2Tasks.entrySet()) {
                    MessageInfo messageInfo = new MessageInfo();
                    messageInfo.setTitle(String.format(ResManager.loadKDString("您有%s个共享任务待处理", "MessageHelper_0",
                            "ssc-task-common", new Object[0]), entry.getValue().size()));
                    messageInfo.setContent(ResManager.loadKDString("请进入PC端“共享任务中心->我的任务”菜单", "MessageHelper_1",
                            "ssc-task-common", new Object[0]));
                    messageInfo.setTag(ResManager.loadKDString("共享任务处理", "MessageHelper_2",
                            "ssc-task-common", new Object[0]));
                    messageInfo.setUserIds(Collections.singletonList(entry.getKey()));
                    messageInfo.setEntityNumber("task_task");
                    // The whole comma-separated channel string is passed as the notify type, so
                    // one send covers every channel kept by getChannels.
                    messageInfo.setNotifyType(channels);
                    messageInfo.setType("message");
                    MessageCenterServiceHelper.sendMessage(messageInfo);
                }
            } catch (Exception e) {
                log.error("Error on sending message by channel[{}]", channels, e);
            }
        });
    }

    private static String getChannels() {
        String channelStr = TaskParamHelper.getTaskParamByName(channelParamKey);
        //当前系统没有配置任何渠道的消息服务
        if (StringUtils.isBlank(channelStr)) {
            return null;
        }
        // Duplicates collapse in the set, and the query keeps only numbers that match a
        // msg_channel record; for example, "A,B,A" with only A on record yields "A".
        Set<String> configChannels = Arrays.stream(channelStr.split(","))
                .collect(Collectors.toSet());
        Set<String> invalidChannels = Arrays
                .stream(BusinessDataServiceHelper.load("msg_channel", "number",
                        new QFilter("number", "in", configChannels).toArray()))
                .map(c -> c.getString("number")).collect(Collectors.toSet());
        //配置了消息中心渠道时始终保留该渠道
        if (configChannels.contains(MessageChannels.MC.getNumber())) {
            invalidChannels.add(MessageChannels.MC.getNumber());
        }
        // The join follows set iteration order, so the result need not keep the order written in
        // the parameter.
        return String.join(",", invalidChannels);
    }

    /**
     * A loaded personid reference yields its id field; any other value is cast directly, so it
     * must be a Long or null.
     */
    private static Long getPersonId(DynamicObject task) {
        Object personId = task.get("personid");
        if (personId instanceof DynamicObject) {
            return ((DynamicObject) personId).getLong("id");
        }
        return (Long) personId;
    }

}
