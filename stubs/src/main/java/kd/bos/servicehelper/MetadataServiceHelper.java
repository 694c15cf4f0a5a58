// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.MetadataServiceHelper (written from this project's calls).
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/** Entity types, read from metadata/&lt;id&gt;.json like EntityMetadataCache. */
public class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        return EntityMetadataCache.getDataEntityType(entityId);
    }
}
