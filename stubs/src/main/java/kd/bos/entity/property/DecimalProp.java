// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.DecimalProp (written from this project's calls).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.stub.data.Conv;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    @Override
    protected Object typeDefault() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object normalize(Object value) {
        return value == null || value instanceof BigDecimal ? value : Conv.toBigDecimal(value);
    }
}
