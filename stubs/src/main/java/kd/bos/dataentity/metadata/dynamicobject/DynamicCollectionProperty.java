// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty (written from this project's calls).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A property holding a collection of rows (an entry). */
public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** True when the rows only point at other objects (multi-select base data) rather than belong to the owner. */
    public boolean isReferenceCollection() {
        return false;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
        if (itemType != null && itemType.getParent() == null) {
            itemType.setParent(getParent());
        }
    }
}
