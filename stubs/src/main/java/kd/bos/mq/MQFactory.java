/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mq;

import stubhost.Effects;
import stubhost.Mq;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    /** A publisher that records each message and delivers it to the consumer bound to the queue. */
    public MessagePublisher createSimplePublisher(final String region, final String queue) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher closed: " + queue);
                }
                Effects.record("publish", "region", region, "queue", queue, "message", message);
                Mq.deliver(queue, message);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
