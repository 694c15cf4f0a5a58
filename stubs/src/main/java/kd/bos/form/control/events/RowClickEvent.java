// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.RowClickEvent (written from this project's calls).
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private final int row;
    private final String fieldKey;

    public RowClickEvent(Object source, int row, String fieldKey) {
        super(source);
        this.row = row;
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
