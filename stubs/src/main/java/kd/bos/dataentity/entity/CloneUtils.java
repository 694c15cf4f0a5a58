// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.entity.CloneUtils (written from this project's calls).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Deep copies of data entities; with clearPk false the ids are kept, with onlyDbProperty the values as kept. */
public class CloneUtils {
    /**
     * Stored but never read in this stub, so every value is copied whatever its storage, unlike
     * the platform class, where this flag limits the copy to stored properties.
     */
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        if (dataEntity instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) dataEntity;
            DynamicObjectCollection c = new DynamicObjectCollection(src.getDynamicObjectType(), null);
            for (DynamicObject row : src) {
                c.add((DynamicObject) clone(row));
            }
            return c;
        }
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        return copy((DynamicObject) dataEntity, null);
    }

    private DynamicObject copy(DynamicObject src, Object parent) {
        DynamicObjectType type = src.getDynamicObjectType();
        DynamicObject c = new DynamicObject(type);
        c.setParent(parent);
        for (String name : new java.util.ArrayList<>(src.getValueNames())) {
            Object v = src.getRaw(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                for (DynamicObject row : rows) {
                    copyRows.add(copy(row, c));
                }
                c.putRaw(name, copyRows);
            } else if (clearPrimaryKeyValue && ("id".equals(name) || "pkid".equals(name))) {
                c.putRaw(name, 0L);
            } else {
                c.putRaw(name, v);
            }
        }
        return c;
    }
}
