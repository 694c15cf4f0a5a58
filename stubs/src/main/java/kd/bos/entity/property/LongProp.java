// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.LongProp (written from this project's calls).
package kd.bos.entity.property;

import kd.bos.stub.data.Conv;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
    }

    @Override
    protected Object typeDefault() {
        return 0L;
    }

    @Override
    public Object normalize(Object value) {
        return value == null || value instanceof Long ? value : Long.valueOf(Conv.toLong(value));
    }
}
