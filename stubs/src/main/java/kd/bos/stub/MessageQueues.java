// Stand-in host support for the Kingdee Cosmic platform: the message queues that kd.bos.mq publishers write to.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Host API: {@link #published(String)} reads the messages published on a queue, in order; emptied by {@link Store#reset()}. */
public final class MessageQueues {
    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();

    private MessageQueues() {
    }

    public static synchronized void add(String queue, Object message) {
        // Messages are only recorded here; the platform's queues deliver them to consumers.
        QUEUES.computeIfAbsent(queue, k -> new ArrayList<>()).add(message);
    }

    public static synchronized List<Object> published(String queue) {
        return new ArrayList<>(QUEUES.getOrDefault(queue, new ArrayList<>()));
    }

    static void reset() {
        QUEUES.clear();
    }
}
