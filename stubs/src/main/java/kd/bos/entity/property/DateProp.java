// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.DateProp (written from this project's calls).
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.stub.data.Conv;

public class DateProp extends FieldProp {
    public DateProp() {
        setPropertyType(Date.class);
    }

    @Override
    public Object normalize(Object value) {
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        return value == null ? null : Conv.toDate(value);
    }
}
