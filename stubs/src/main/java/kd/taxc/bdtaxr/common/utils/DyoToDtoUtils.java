// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.utils.DyoToDtoUtils (written from this project's calls).
package kd.taxc.bdtaxr.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Turns data entities into plain ids. A field that holds a reference gives the referenced object's id; a dotted
 * path ("orgrow.id") is read as one flat query column when the row has it, else followed through references and
 * entry rows. Every method accepts null input (gives null or an empty result).
 */
public class DyoToDtoUtils {

    public static Long dyoToLong(DynamicObject dyo, String field) {
        if (dyo == null) {
            return null;
        }
        List<Long> values = new ArrayList<>(1);
        collect(dyo, field, values);
        return values.isEmpty() ? null : values.get(0);
    }

    public static List<Long> dyoToLong(DynamicObject[] dyos, String field) {
        List<Long> result = new ArrayList<>(dyos == null ? 0 : dyos.length);
        if (dyos != null) {
            for (DynamicObject dyo : dyos) {
                Long value = dyoToLong(dyo, field);
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    public static List<Long> dyoToLong(DynamicObject[] dyos) {
        return dyoToLong(dyos, "id");
    }

    public static List<Long> dyoToLong(Collection<DynamicObject> dyos, String field) {
        return dyoToLong(dyos == null ? null : dyos.toArray(new DynamicObject[0]), field);
    }

    /**
     * Ids per field: key = each field named (the id field and each of the comma-separated others), value = the
     * distinct ids found in the rows under that field.
     */
    public static Map<String, List<Long>> dyoToIdMap(DynamicObjectCollection rows, String idField, String otherFields) {
        Map<String, List<Long>> result = new LinkedHashMap<>(4);
        List<String> fields = new ArrayList<>(4);
        fields.add(idField);
        if (otherFields != null) {
            for (String f : otherFields.split(",")) {
                if (!f.trim().isEmpty()) {
                    fields.add(f.trim());
                }
            }
        }
        for (String field : fields) {
            List<Long> ids = new ArrayList<>();
            if (rows != null) {
                for (DynamicObject row : rows) {
                    List<Long> values = new ArrayList<>();
                    collect(row, field, values);
                    for (Long v : values) {
                        if (!ids.contains(v)) {
                            ids.add(v);
                        }
                    }
                }
            }
            result.put(field, ids);
        }
        return result;
    }

    private static void collect(Object value, String path, List<Long> out) {
        if (value == null) {
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                collect(row, path, out);
            }
            return;
        }
        if (!(value instanceof DynamicObject)) {
            if (path == null || path.isEmpty()) {
                Long l = ObjectUtils.toLong(value);
                if (l != null) {
                    out.add(l);
                }
            }
            return;
        }
        DynamicObject obj = (DynamicObject) value;
        if (path == null || path.isEmpty()) {
            Long l = ObjectUtils.toLong(obj.getPkValue());
            if (l != null) {
                out.add(l);
            }
            return;
        }
        if (obj.containsProperty(path)) {
            collect(obj.get(path), "", out);
            return;
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            String head = path.substring(0, dot);
            if (obj.containsProperty(head)) {
                collect(obj.get(head), path.substring(dot + 1), out);
            }
        }
    }
}
