// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.ComboEdit (written from this project's calls).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? null : new ArrayList<>(items);
    }

    /** The items the code set (null when it set none: the field's own items apply). */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
