// Stand-in for the Kingdee Cosmic platform class kd.bos.ext.form.control.Listbox (written from this project's calls).
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

/** A tab strip: the items the code gave, the active item, and item clicks fired to listeners. */
public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();
    private final List<ListboxClickListener> listeners = new ArrayList<>();
    private String activeItemId;

    public void addListboxClickListener(ListboxClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Shows these items (the strip is drawn anew with them). */
    public void addItems(List<ListboxItem> list) {
        items.clear();
        items.addAll(list);
    }

    /** Activates a shown item (an id not on the strip changes nothing). */
    public void activeItem(String itemId) {
        if (hasItem(itemId)) {
            this.activeItemId = itemId;
        }
    }

    /** An item click: fires every listener with the item id (only a shown item can be clicked). */
    public void listboxClick(String itemId) {
        if (!hasItem(itemId)) {
            return;
        }
        ListboxEvent evt = new ListboxEvent(this, itemId);
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(evt);
        }
    }

    private boolean hasItem(String itemId) {
        for (ListboxItem item : items) {
            if (itemId != null && itemId.equals(item.getId())) {
                return true;
            }
        }
        return false;
    }

    public List<ListboxItem> getItems() {
        return items;
    }

    public String getActiveItemId() {
        return activeItemId;
    }
}
