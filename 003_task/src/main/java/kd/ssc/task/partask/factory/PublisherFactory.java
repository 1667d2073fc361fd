/*
 * Hands out publishers bound to the fixed "ssc" region and to the queue name read from
 * ParTaskConsumer.QUEUE, so the producer and the consumer share one queue name.
 */
package kd.ssc.task.partask.factory;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.ssc.task.partask.ParTaskConsumer;

/**
 * 多级任务消息的发布者：发往多级任务队列（ssc 区域，ParTaskConsumer 消费）。
 * 每次返回新的发布者，用完由调用方关闭。
 */
public class PublisherFactory {

    private static final String REGION = "ssc";

    private PublisherFactory() {
    }

    public static MessagePublisher getParTaskPub() {
        return MQFactory.get().createSimplePublisher(REGION, ParTaskConsumer.QUEUE);
    }
}
