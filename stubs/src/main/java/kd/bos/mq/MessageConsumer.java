/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
