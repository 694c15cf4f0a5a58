// Stand-in for the Kingdee Cosmic platform interface kd.bos.mq.MessageConsumer (written from this project's calls).
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
