// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.IntegerProp (written from this project's calls).
package kd.bos.entity.property;

import kd.bos.stub.data.Conv;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        setPropertyType(Integer.class);
    }

    @Override
    protected Object typeDefault() {
        return 0;
    }

    @Override
    public Object normalize(Object value) {
        return value == null || value instanceof Integer ? value : Integer.valueOf(Conv.toInt(value));
    }
}
