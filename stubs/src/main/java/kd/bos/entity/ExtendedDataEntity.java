// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.ExtendedDataEntity (written from this project's calls).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One data entity of an operation as its validators see it: the object and its index in the operation's batch.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    /** The value of a property of the data entity, as {@code DynamicObject.get} gives it. */
    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}
