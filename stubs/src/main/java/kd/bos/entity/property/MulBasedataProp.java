// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.MulBasedataProp (written from this project's calls).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** A multi-select reference: rows with "fbasedataid" (the referenced object) and "pkid". */
public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public boolean isReferenceCollection() {
        return true;
    }
}
