// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.ComboProp (written from this project's calls).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.stub.data.Conv;

/** A drop-down field: its value is the item value (text). */
public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The caption of an item value, or null. */
    public String getItemByName(Object value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(Conv.toStr(value))) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return null;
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
