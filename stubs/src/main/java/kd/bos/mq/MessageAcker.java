// Stand-in for the Kingdee Cosmic platform interface kd.bos.mq.MessageAcker (written from this project's calls).
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);
}
