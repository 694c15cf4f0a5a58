// Stand-in for the Kingdee Cosmic platform class kd.bos.mutex.impl.DataMutexImpl (written from this project's calls).
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * Network-control data locks: one holder per (object id, group, entity). getLockInfo gives the holder
 * ({"userid", "dataobjid", "groupid", "entitykey"}) or null when nobody holds the lock.
 */
public class DataMutexImpl implements AutoCloseable {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private static String key(String dataObjId, String groupId, String entityKey) {
        return entityKey + "|" + groupId + "|" + dataObjId;
    }

    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = LOCKS.get(key(dataObjId, groupId, entityKey));
        return info == null ? null : new HashMap<>(info);
    }

    /** Takes the lock for the current user; false when another user holds it. */
    public boolean require(String dataObjId, String entityKey, String groupId) {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        Map<String, String> info = new HashMap<>();
        info.put("userid", userId);
        info.put("dataobjid", dataObjId);
        info.put("groupid", groupId);
        info.put("entitykey", entityKey);
        Map<String, String> held = LOCKS.putIfAbsent(key(dataObjId, groupId, entityKey), info);
        return held == null || userId.equals(held.get("userid"));
    }

    public boolean release(String dataObjId, String entityKey, String groupId) {
        return LOCKS.remove(key(dataObjId, groupId, entityKey)) != null;
    }

    /** Drops every lock (used when the store is reset). */
    public static void clearAll() {
        LOCKS.clear();
    }

    @Override
    public void close() {
    }
}
