/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package stubhost;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * Delivers a published message to the project's consumer bound to its queue in
 * mq-consumers.properties (queue=consumer class), with an acker that records ack/discard/deny.
 */
public final class Mq {
    private static final AtomicLong SEQ = new AtomicLong();
    private static Properties bindings;

    private Mq() {
    }

    public static synchronized Properties bindings() {
        if (bindings == null) {
            Properties p = new Properties();
            try (InputStream in = Mq.class.getClassLoader().getResourceAsStream("mq-consumers.properties")) {
                if (in != null) {
                    p.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read mq-consumers.properties", e);
            }
            bindings = p;
        }
        return bindings;
    }

    public static void deliver(String queue, Object message) {
        String consumerClass = bindings().getProperty(queue);
        if (consumerClass == null) {
            Effects.record("mq", "queue", queue, "delivered", false, "reason", "no consumer bound to the queue");
            return;
        }
        MessageConsumer consumer;
        try {
            consumer = (MessageConsumer) Class.forName(consumerClass.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            Effects.record("mq", "queue", queue, "delivered", false, "consumer", consumerClass, "error", String.valueOf(e));
            return;
        }
        consume(consumer, queue, message);
    }

    /** Calls the consumer's onMessage as the host would; returns the message id used. */
    public static String consume(MessageConsumer consumer, String queue, Object message) {
        String messageId = "msg-" + SEQ.incrementAndGet();
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String id) {
                Effects.record("ack", "action", "ack", "queue", queue, "messageId", id);
            }

            @Override
            public void discard(String id) {
                Effects.record("ack", "action", "discard", "queue", queue, "messageId", id);
            }

            @Override
            public void deny(String id) {
                Effects.record("ack", "action", "deny", "queue", queue, "messageId", id);
            }
        };
        try {
            consumer.onMessage(message, messageId, false, acker);
        } catch (RuntimeException e) {
            Effects.record("mq", "queue", queue, "messageId", messageId, "consumer", consumer.getClass().getName(),
                    "error", String.valueOf(e));
        }
        return messageId;
    }
}
