// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.utils.OrmUtils (written from this project's calls).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
    private OrmUtils() {
    }

    /** The data entity type of a plain Java class. */
    public static IDataEntityType getDataEntityType(Class<?> javaClass) {
        return new DataEntityType(javaClass);
    }
}
