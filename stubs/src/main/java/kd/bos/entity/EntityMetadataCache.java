// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.EntityMetadataCache (written from this project's calls).
package kd.bos.entity;

import kd.bos.stub.data.MetadataLoader;

/** Entity types read from metadata/&lt;id&gt;.json on the classpath; an entity without a file gets an empty type. */
public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        return MetadataLoader.getType(entityId);
    }
}
