// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.EntityType (written from this project's calls).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entity or of one of its entries. */
public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** Fields of this type by name (entries not included). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || ((DynamicCollectionProperty) p).isReferenceCollection()) {
                map.put(p.getName(), p);
            }
        }
        return map;
    }
}
