// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.MuliLangTextProp (written from this project's calls).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.stub.data.Conv;

/** A multi-language text field: its value is an OrmLocaleValue. */
public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(OrmLocaleValue.class);
    }

    @Override
    protected Object typeDefault() {
        return null;
    }

    @Override
    public Object normalize(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        if (value instanceof LocaleString) {
            OrmLocaleValue v = new OrmLocaleValue();
            v.putAll((LocaleString) value);
            return v;
        }
        return new OrmLocaleValue(Conv.toStr(value));
    }
}
