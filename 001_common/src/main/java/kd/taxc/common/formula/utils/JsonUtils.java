/*
 * Turns a JSON object string into an ordered map of keys to string values.
 */
package kd.taxc.common.formula.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * 公式相关的JSON工具类
 */
public class JsonUtils {

    private JsonUtils() {
    }

    /**
     * JSON对象字符串转为有序的“键-值字符串”Map，为空时返回空Map
     */
    public static Map<String, String> strToMap(String json) {
        // Null or whitespace-only input returns this empty map rather than null.
        Map<String, String> result = new LinkedHashMap<>();
        if (json == null || json.trim().isEmpty()) {
            return result;
        }
        // OrderedField keeps the source key order, and the LinkedHashMap preserves it; each value
        // becomes its toString, so {"a":1,"b":{"c":2}} yields a→"1" and b→"{\"c\":2}", while a
        // JSON null stays null.
        JSONObject jsonObject = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            result.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        return result;
    }
}
