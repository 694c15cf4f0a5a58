// Stand-in for the Kingdee Cosmic platform class kd.bos.mq.MQFactory (written from this project's calls).
package kd.bos.mq;

import kd.bos.stub.MessageQueues;

/** Gives publishers whose messages are kept per queue by {@link MessageQueues}. */
public final class MQFactory {
    private static final MQFactory FACTORY = new MQFactory();

    private MQFactory() {
    }

    public static MQFactory get() {
        return FACTORY;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                MessageQueues.add(queue, message);
            }

            @Override
            public void close() {
            }
        };
    }
}
