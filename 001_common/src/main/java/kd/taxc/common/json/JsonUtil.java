/*
 * Thin fastjson wrappers that map null to null in both directions and treat blank text as null
 * when parsing.
 */
package kd.taxc.common.json;

import com.alibaba.fastjson.JSON;

/**
 * JSON序列化工具类
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * 对象转JSON字符串
     */
    public static String toJson(Object obj) {
        return obj == null ? null : JSON.toJSONString(obj);
    }

    /**
     * JSON字符串转为指定类型，为空时返回null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        // Malformed JSON is not caught here, so fastjson's parse exception reaches the caller.
        return JSON.parseObject(json, clazz);
    }
}
