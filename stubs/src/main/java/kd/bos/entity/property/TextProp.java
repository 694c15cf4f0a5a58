// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.TextProp (written from this project's calls).
package kd.bos.entity.property;

import kd.bos.stub.data.Conv;

public class TextProp extends FieldProp {
    public TextProp() {
        setPropertyType(String.class);
    }

    @Override
    protected Object typeDefault() {
        return "";
    }

    @Override
    public Object normalize(Object value) {
        return value == null || value instanceof String ? value : Conv.toStr(value);
    }
}
