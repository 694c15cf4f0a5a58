// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.serialization.SerializationUtils (written from this project's calls).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.data.Conv;

/** JSON text of objects (fastjson); a DynamicObject is written as a map of its values (a reference as {id, number, name}). */
public class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value));
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        if (clazz == List.class) {
            // as on the platform, a list is read as plain java objects: ArrayList of LinkedHashMap
            return clazz.cast(javaValue(JSON.parse(json)));
        }
        return JSON.parseObject(json, clazz);
    }

    private static Object javaValue(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey(), javaValue(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(javaValue(o));
            }
            return l;
        }
        return v;
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        return JSON.parseArray(json, clazz);
    }

    /** A referenced (base data) object is written as an object holding its id, as the platform writes it. */
    private static Object reference(Object raw) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", Conv.plain(raw));
        if (raw instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) raw;
            for (String name : new String[]{"number", "name"}) {
                if (d.getValueNames().contains(name)) {
                    m.put(name, Conv.plain(d.getRaw(name)));
                }
            }
        }
        return m;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            for (String name : new ArrayList<>(d.getValueNames())) {
                Object raw = d.getRaw(name);
                m.put(name, raw instanceof DynamicObject || raw instanceof kd.bos.stub.data.Ref ? reference(raw) : plain(raw));
            }
            return m;
        }
        if (v instanceof LocaleString) {
            return v;
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        return v;
    }
}
