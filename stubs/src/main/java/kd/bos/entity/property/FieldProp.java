// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.FieldProp (written from this project's calls).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A plain field of an entity; a default may be given in the metadata file. */
public class FieldProp extends DynamicProperty {
    private Object defValue;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type) {
        super(name, type);
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue == null ? null : normalize(defValue);
    }

    protected Object typeDefault() {
        return null;
    }

    @Override
    public Object getDefaultValue() {
        return defValue != null ? defValue : typeDefault();
    }
}
