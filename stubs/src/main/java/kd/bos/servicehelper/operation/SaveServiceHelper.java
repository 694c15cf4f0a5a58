// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.operation.SaveServiceHelper (written from this project's calls).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** Writes data entities to the store (no operation plug-ins run): new ones get ids, existing ones are replaced. */
public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(new DynamicObject[]{dataEntity});
    }
}
