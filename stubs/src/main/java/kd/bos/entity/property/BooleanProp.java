// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.BooleanProp (written from this project's calls).
package kd.bos.entity.property;

import kd.bos.stub.data.Conv;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    @Override
    protected Object typeDefault() {
        return Boolean.FALSE;
    }

    @Override
    public Object normalize(Object value) {
        return value == null || value instanceof Boolean ? value : Boolean.valueOf(Conv.toBoolean(value));
    }
}
