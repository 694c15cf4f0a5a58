// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.utils.ObjectUtils (written from this project's calls).
package kd.taxc.bdtaxr.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ObjectUtils {

    /** A number, a numeric text or a data entity (its id) as Long; null when there is none. */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return Long.valueOf(s);
    }
}
