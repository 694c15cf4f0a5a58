// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.operation.OperationServiceHelper (written from this project's calls).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.OperationHost;

/**
 * Runs an entity's operation (plug-ins, validators, effect) through the operation host.
 */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return OperationHost.execute(operationKey, entityNumber, dataEntities, option);
    }

    /** Loads the data entities by primary key from the store, then runs the operation on them. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        return OperationHost.executeByPks(operationKey, entityNumber, pkIds, option);
    }
}
