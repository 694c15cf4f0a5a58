// Stand-in for the Kingdee Cosmic platform class kd.bos.form.cardentry.CardEntry (written from this project's calls).
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

/** A card entry: rows shown as cards; selecting a card fires selectRowsChange to the listeners. */
public class CardEntry extends EntryGrid {
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final Map<String, Boolean> childVisible = new HashMap<>();
    private int selectedCard = -1;

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        if (!selectRowsListeners.contains(listener)) {
            selectRowsListeners.add(listener);
        }
    }

    /** Selects rows and fires selectRowsChange. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        if (newRows != null && !newRows.isEmpty() && newRows.get(0) != null && newRows.get(0) >= 0 && host() != null) {
            host().getModel().setEntryCurrentRowIndex(key, newRows.get(0));
            int[] rows = new int[newRows.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = newRows.get(i);
            }
            this.selectRows = rows;
        }
        SelectRowsEvent evt = new SelectRowsEvent(this, newRows, oldRows);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(evt);
        }
    }

    /** A person selects a card: the row becomes current and listeners get selectRowsChange. */
    public void clickCard(int row) {
        List<Integer> old = getSelectRowList();
        List<Integer> now = new ArrayList<>();
        now.add(row);
        selectedCard = row;
        selectRowsChanged(now, old);
    }

    public void selectCard(int row) {
        this.selectedCard = row;
    }

    public int getSelectedCard() {
        return selectedCard;
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            childVisible.put(k + "#" + row, visible);
        }
    }

    /** Whether a child control of a card row was made visible (null when never set). */
    public Boolean isChildVisible(String childKey, int row) {
        return childVisible.get(childKey + "#" + row);
    }
}
