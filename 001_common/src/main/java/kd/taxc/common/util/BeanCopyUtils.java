/*
 * Copies plain field values from one dynamic object to another, matching the fields by property
 * name.
 */
package kd.taxc.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * DynamicObject属性复制工具类
 */
public class BeanCopyUtils {

    /**
     * 不复制的标识字段
     */
    private static final List<String> ID_FIELDS = Arrays.asList("id", "pkid", "seq");

    private BeanCopyUtils() {
    }

    /**
     * 把源对象中目标对象也有的字段值复制过去，不复制主键（id）、分录行号等标识字段和分录集合
     */
    public static void copyDynamicObjectWithoutEntityid(DynamicObject source, DynamicObject target) {
        if (source == null || target == null) {
            return;
        }
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // A field is copied only when both sides have it, so fields that exist only on the
            // target keep their values. The check against the three identity names is
            // case-sensitive.
            if (ID_FIELDS.contains(name) || target.getDataEntityType().getProperties().get(name) == null) {
                continue;
            }
            Object value = source.get(name);
            // Entry collections are skipped, so the target's rows are left as they are. A null
            // source value is still written to the target.
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            target.set(name, value);
        }
    }
}
