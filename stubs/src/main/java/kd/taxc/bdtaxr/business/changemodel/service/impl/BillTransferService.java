// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.business.changemodel.service.impl.BillTransferService (written from this project's calls).
package kd.taxc.bdtaxr.business.changemodel.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.taxc.bdtaxr.common.enums.changemodel.BizChangeTypeEnum;

/** Moves data between a change bill and the bill it changes. */
public class BillTransferService {

    public BillTransferService() {
    }

    /**
     * The source bills as they will read once the given change bills are applied: a copy of each change bill that
     * carries its source bill's id (the change bill's "sourcebillid") and leaves out the entry rows the change
     * deletes (rows whose entrychangetype* field says "delete"). The change bills themselves are left as they are.
     */
    public DynamicObject[] reserveSrcBill(DynamicObject[] changeBills) {
        List<DynamicObject> result = new ArrayList<>(changeBills == null ? 0 : changeBills.length);
        if (changeBills == null) {
            return new DynamicObject[0];
        }
        CloneUtils cloneUtils = new CloneUtils(false, false);
        for (DynamicObject changeBill : changeBills) {
            DynamicObject src = (DynamicObject) cloneUtils.clone(changeBill);
            src.set("id", changeBill.getLong("sourcebillid"));
            for (IDataEntityProperty property : src.getDynamicObjectType().getProperties()) {
                Object value = src.get(property.getName());
                if (value instanceof DynamicObjectCollection) {
                    dropDeletedRows((DynamicObjectCollection) value);
                }
            }
            result.add(src);
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static void dropDeletedRows(DynamicObjectCollection rows) {
        if (rows.isEmpty()) {
            return;
        }
        String changeTypeField = null;
        for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
            if (property.getName().startsWith("entrychangetype")) {
                changeTypeField = property.getName();
                break;
            }
        }
        if (changeTypeField == null) {
            return;
        }
        String field = changeTypeField;
        rows.removeIf(row -> BizChangeTypeEnum.DELETE.getValue().equalsIgnoreCase(row.getString(field)));
    }
}
