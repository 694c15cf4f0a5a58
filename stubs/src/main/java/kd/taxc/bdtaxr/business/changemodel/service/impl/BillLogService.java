// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.business.changemodel.service.impl.BillLogService (written from this project's calls).
package kd.taxc.bdtaxr.business.changemodel.service.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Describes the fields of a changed bill for its change log: how a value reads and what a field is called. */
public class BillLogService {

    public BillLogService() {
    }

    /** Text of a field value: a reference by its name (or number), a date as yyyy-MM-dd, numbers plain. */
    public String displayFieldValue(DynamicObject obj, String field, Object value, DynamicProperty property) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            if (ref.containsProperty("name") && ref.get("name") != null) {
                return ref.getString("name");
            }
            if (ref.containsProperty("number") && ref.get("number") != null) {
                return ref.getString("number");
            }
            return String.valueOf(ref.getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /** Caption of a field of the bill header (entryName null) or of one of its entries; the key when it has none. */
    protected String displayFieldAlias(DynamicObject obj, String entryName, String field) {
        DynamicObjectType type = null;
        if (obj != null) {
            if (entryName == null || entryName.isEmpty()) {
                type = obj.getDynamicObjectType();
            } else if (obj.containsProperty(entryName)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(entryName);
                type = rows.getDynamicObjectType();
            }
        }
        if (type != null) {
            IDataEntityProperty property = type.getProperties().get(field);
            if (property != null && property.getDisplayName() != null
                    && property.getDisplayName().getLocaleValue() != null) {
                return property.getDisplayName().getLocaleValue();
            }
        }
        return field;
    }
}
