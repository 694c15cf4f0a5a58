// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.BasedataProp (written from this project's calls).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** A reference to one object of another entity (base data). */
public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    public BasedataProp() {
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType t = super.getComplexType();
        if (t == null && baseEntityId != null && !baseEntityId.isEmpty()) {
            t = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(t);
        }
        return t;
    }
}
