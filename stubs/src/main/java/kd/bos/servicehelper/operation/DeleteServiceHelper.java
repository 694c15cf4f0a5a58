// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.operation.DeleteServiceHelper (written from this project's calls).
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** Removes data entities from the store (no operation plug-ins run); returns how many were removed. */
public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Store.delete(type.getName(), Arrays.asList(pks));
    }
}
