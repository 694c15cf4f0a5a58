/*
 * Compares field values of dynamic objects, both to detect changes and to match single or
 * multi-select fields. Every scalar comparison goes through isEquals, which first normalizes both
 * sides: referenced objects become their primary key, empty strings become null, and other numbers
 * become BigDecimal. isValueChange walks the fields of two objects and recurses row by row into
 * entry collections. The multi-select helpers reduce a field to a set of string ids before
 * comparing.
 */
package kd.taxc.common.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * DynamicObject比较工具类
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * 值比较：null与空串视为相等；数值按大小比较；基础资料按id比较
     */
    public static boolean isEquals(Object value1, Object value2) {
        Object v1 = normalize(value1);
        Object v2 = normalize(value2);
        // After normalization, null and "" count as equal, while null against any other value is
        // unequal.
        if (v1 == null || v2 == null) {
            return v1 == v2;
        }
        // compareTo ignores scale, so Integer 5 and BigDecimal 5.00 are equal where equals would
        // reject them. A String "5" against Integer 5 falls through to equals and is unequal.
        if (v1 instanceof BigDecimal && v2 instanceof BigDecimal) {
            return ((BigDecimal) v1).compareTo((BigDecimal) v2) == 0;
        }
        return v1.equals(v2);
    }

    private static Object normalize(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            // The primary key is normalized again, so a referenced object with key 100L equals a
            // plain Long 100 or Integer 100.
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof CharSequence) {
            String str = value.toString();
            return str.isEmpty() ? null : str;
        }
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    /**
     * 两个对象的同名字段是否有变化（忽略指定字段，分录逐行比较）
     */
    public static boolean isValueChange(DynamicObject oldObj, DynamicObject newObj, List<String> ignoreKeys) {
        // Two nulls mean no change; exactly one null means a change.
        if (oldObj == null || newObj == null) {
            return oldObj != newObj;
        }
        List<String> ignores = ignoreKeys == null ? Collections.emptyList() : ignoreKeys;
        // Fields come from the new object, and any name the old object lacks is skipped, so fields
        // that exist only on the old side are never compared.
        for (IDataEntityProperty property : newObj.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (ignores.contains(name) || oldObj.getDataEntityType().getProperties().get(name) == null) {
                continue;
            }
            Object newValue = newObj.get(name);
            Object oldValue = oldObj.get(name);
            if (newValue instanceof DynamicObjectCollection || oldValue instanceof DynamicObjectCollection) {
                DynamicObjectCollection newRows = (DynamicObjectCollection) newValue;
                DynamicObjectCollection oldRows = (DynamicObjectCollection) oldValue;
                int newSize = newRows == null ? 0 : newRows.size();
                int oldSize = oldRows == null ? 0 : oldRows.size();
                // Rows are paired by position. A different row count alone is a change, and each
                // pair of rows is compared recursively with the same ignore list.
                if (newSize != oldSize) {
                    return true;
                }
                for (int i = 0; i < newSize; i++) {
                    if (isValueChange(oldRows.get(i), newRows.get(i), ignores)) {
                        return true;
                    }
                }
            } else if (!isEquals(oldValue, newValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 字段是否相同（基础资料按id比较，多选基础资料按所选id集合比较）
     */
    public static boolean matchFiled(DynamicObject dyn1, DynamicObject dyn2, String key) {
        // If either side holds a collection, both sides are compared as id sets.
        if (dyn1.get(key) instanceof DynamicObjectCollection || dyn2.get(key) instanceof DynamicObjectCollection) {
            return matchMultiSelectFiled(dyn1, dyn2, key);
        }
        return isEquals(dyn1.get(key), dyn2.get(key));
    }

    /**
     * 多选字段（多选下拉“,a,b,”或多选基础资料）选中的值是否完全相同
     */
    public static boolean matchMultiSelectFiled(DynamicObject dyn1, DynamicObject dyn2, String key) {
        return multiValues(dyn1.get(key)).equals(multiValues(dyn2.get(key)));
    }

    /**
     * 多选字段选中的值是否有交集（有覆盖）
     */
    public static boolean coverMultiSelectFiled(DynamicObject dyn1, DynamicObject dyn2, String key) {
        Set<String> values1 = multiValues(dyn1.get(key));
        Set<String> values2 = multiValues(dyn2.get(key));
        // Returns false whenever either set is empty.
        return values1.stream().anyMatch(values2::contains);
    }

    /**
     * Collection rows give the id of their fbasedataid value as text. Any other value is split on
     * commas, so ",a,b," gives {a, b}. Sets drop order and duplicates, and the parts that are kept
     * are not trimmed.
     */
    private static Set<String> multiValues(Object value) {
        if (value == null) {
            return Collections.emptySet();
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(row -> {
                Object basedata = row.get("fbasedataid");
                return String.valueOf(basedata instanceof DynamicObject ? ((DynamicObject) basedata).getPkValue() : basedata);
            }).collect(Collectors.toSet());
        }
        return Arrays.stream(value.toString().split(",")).filter(s -> !s.trim().isEmpty()).collect(Collectors.toSet());
    }
}
