// Stand-in for the Kingdee Cosmic platform coding-rule service (written from this project's calls).
package kd.bos.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

/** Numbers as ENTITY-yyyyMMdd-0001, counting per entity and day. */
public class CodeRuleServiceImpl implements ICodeRuleService {
    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();

    @Override
    public String readNumber(String entityKey, DynamicObject dataEntity, String orgId) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        int n = COUNTERS.computeIfAbsent(entityKey + day, k -> new AtomicInteger()).incrementAndGet();
        return entityKey.toUpperCase() + "-" + day + "-" + String.format("%04d", n);
    }
}
