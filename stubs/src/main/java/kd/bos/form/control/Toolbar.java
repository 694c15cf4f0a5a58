// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.Toolbar (written from this project's calls).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public boolean hasItemClickListeners() {
        return !itemClickListeners.isEmpty();
    }

    /** Fires beforeItemClick to every listener; false when one of them cancels. */
    public boolean fireBeforeItemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent evt = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(evt);
            if (evt.isCancel()) {
                return false;
            }
        }
        return true;
    }

    public void fireItemClick(String itemKey, String operationKey) {
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
    }
}
