// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.ListboxEvent (written from this project's calls).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ListboxEvent extends EventObject {
    private final String itemId;

    public ListboxEvent(Object source, String itemId) {
        super(source);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
