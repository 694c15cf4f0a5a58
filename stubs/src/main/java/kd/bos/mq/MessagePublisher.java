// Stand-in for the Kingdee Cosmic platform interface kd.bos.mq.MessagePublisher (written from this project's calls).
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
