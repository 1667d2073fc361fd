/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.mq;

public interface MessagePublisher extends AutoCloseable {
    void publish(Object message);

    void close();
}
