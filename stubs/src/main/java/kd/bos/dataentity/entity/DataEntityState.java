// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.entity.DataEntityState (written from this project's calls).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Change tracking of one DynamicObject: the properties whose value was changed by set since the last clear. */
public class DataEntityState {
    private final DynamicObject owner;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (String name : owner.changedNames()) {
            IDataEntityProperty p = owner.getDynamicObjectType().getProperty(name);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }

    /** Forgets the changes so far (a form does this once its data is bound). */
    public void clearBizChanged() {
        owner.changedNames().clear();
    }

    public boolean getFromDatabase() {
        return owner.isFromDatabase();
    }

    public void setFromDatabase(boolean fromDatabase) {
        owner.setFromDatabase(fromDatabase);
    }
}
