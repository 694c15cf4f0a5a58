// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.EntryProp (written from this project's calls).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** An entry: rows that belong to the owning object. */
public class EntryProp extends DynamicCollectionProperty {
}
