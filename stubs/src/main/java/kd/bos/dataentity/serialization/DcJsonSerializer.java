// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.serialization.DcJsonSerializer (written from this project's calls).
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.clr.DataEntityType;

/**
 * Turns a plain object (such as a filter condition) into a map and back. The map records the class under
 * "_Type_"; reading a map without it makes an object of the first type given to the constructor.
 */
public class DcJsonSerializer {
    private static final String TYPE_KEY = "_Type_";
    private final Object binder;

    /** binder: a domain model binder, or a list of the data entity types that may be read. */
    public DcJsonSerializer(Object binder) {
        this.binder = binder;
    }

    public Map<String, Object> serializeToMap(Object value, Object option) {
        JSONObject map = (JSONObject) JSON.toJSON(value);
        if (map != null) {
            map.put(TYPE_KEY, value.getClass().getName());
        }
        return map;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject(map);
        Class<?> cls = null;
        Object typeName = json.remove(TYPE_KEY);
        if (typeName != null) {
            try {
                cls = Class.forName(typeName.toString());
            } catch (ClassNotFoundException e) {
                cls = null;
            }
        }
        if (cls == null && binder instanceof List && !((List<?>) binder).isEmpty()
                && ((List<?>) binder).get(0) instanceof DataEntityType) {
            cls = ((DataEntityType) ((List<?>) binder).get(0)).getJavaType();
        }
        if (cls == null) {
            return json;
        }
        return json.toJavaObject(cls);
    }
}
