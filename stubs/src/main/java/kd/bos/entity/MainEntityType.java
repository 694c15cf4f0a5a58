// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.MainEntityType (written from this project's calls).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a whole entity (bill or base data), read from metadata/&lt;id&gt;.json. */
public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This type and every entry and sub-entry type, by name; the main type first. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        collect(this, map);
        return map;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> map) {
        if (type instanceof EntityType) {
            map.put(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (DynamicObjectType.isEntry(p)) {
                collect(((DynamicCollectionProperty) p).getItemType(), map);
            }
        }
    }

    /** Fields of this type and of all its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
                map.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return map;
    }
}
