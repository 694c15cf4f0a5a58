// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.DateProp (written from this project's calls).
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.stub.data.Conv;

/** A date field; the metadata default "today" gives the date the data is created, as the designer's setting does. */
public class DateProp extends FieldProp {
    private boolean today;

    public DateProp() {
        setPropertyType(Date.class);
    }

    @Override
    public void setDefValue(Object defValue) {
        today = "today".equals(defValue);
        super.setDefValue(today ? null : defValue);
    }

    @Override
    protected Object typeDefault() {
        return today ? new Date() : null;
    }

    @Override
    public Object normalize(Object value) {
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        return value == null ? null : Conv.toDate(value);
    }
}
