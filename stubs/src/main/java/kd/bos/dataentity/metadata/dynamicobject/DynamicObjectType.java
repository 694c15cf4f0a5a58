// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType (written from this project's calls).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a DynamicObject: a name and its properties. A property that code sets and the type does not
 * declare is added to the type at that moment (see {@link #ensureProperty(String, Object)}).
 */
public class DynamicObjectType implements IDataEntityType {
    private String name;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The property of this type (not of its entries) with the given name, or null. */
    public IDataEntityProperty getProperty(String propName) {
        return properties.get(propName);
    }

    /** A property of this type, or of one of its entries (also "entry.field"), or null. */
    public IDataEntityProperty findProperty(String propName) {
        if (propName == null) {
            return null;
        }
        IDataEntityProperty p = properties.get(propName);
        if (p != null) {
            return p;
        }
        int dot = propName.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = properties.get(propName.substring(0, dot));
            if (head instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) head).getItemType() != null) {
                return ((DynamicCollectionProperty) head).getItemType().findProperty(propName.substring(dot + 1));
            }
            if (head instanceof DynamicComplexProperty && ((DynamicComplexProperty) head).getComplexType() != null) {
                return ((DynamicComplexProperty) head).getComplexType().findProperty(propName.substring(dot + 1));
            }
            return null;
        }
        for (IDataEntityProperty each : new ArrayList<>(properties)) {
            if (isEntry(each)) {
                IDataEntityProperty inner = ((DynamicCollectionProperty) each).getItemType().findProperty(propName);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** True for an entry property (a collection of rows that belong to the object, not a multi-select reference). */
    public static boolean isEntry(IDataEntityProperty p) {
        return p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null
                && !((DynamicCollectionProperty) p).isReferenceCollection();
    }

    public void addProperty(IDataEntityProperty p) {
        IDataEntityProperty old = properties.get(p.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(p);
        if (p instanceof DynamicProperty) {
            ((DynamicProperty) p).setParent(this);
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
            if (item != null && item.getParent() == null) {
                item.setParent(this);
            }
        }
    }

    public void registerProperty(IDataEntityProperty p) {
        addProperty(p);
    }

    /** The property for the name, created from the value when this type does not have it yet. */
    public synchronized IDataEntityProperty ensureProperty(String propName, Object value) {
        IDataEntityProperty p = properties.get(propName);
        if (p != null) {
            return p;
        }
        DynamicProperty np;
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType item = ((DynamicObjectCollection) value).getDynamicObjectType();
            if (item == null) {
                item = new DynamicObjectType(propName);
                ((DynamicObjectCollection) value).setDynamicObjectType(item);
            }
            np = new DynamicCollectionProperty(propName, item);
        } else if (value instanceof DynamicObject) {
            np = new DynamicComplexProperty(propName, ((DynamicObject) value).getDynamicObjectType());
        } else {
            np = new DynamicProperty(propName, value == null ? Object.class : value.getClass());
        }
        addProperty(np);
        return np;
    }

    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    /** Names of all properties of this type. */
    public List<String> getPropertyNames() {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : properties) {
            names.add(p.getName());
        }
        return names;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
