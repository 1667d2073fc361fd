/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);

    void deny(String messageId);
}
