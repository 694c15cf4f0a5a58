// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.EntryGrid (written from this project's calls).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.mvc.base.BaseView;

/** An entry grid: its focus row is the model's current row of the entry; selected rows are set by the person. */
public class EntryGrid extends Control {
    protected int[] selectRows;
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public class EntryState {
        public int getFocusRow() {
            BaseView v = host();
            return v == null ? -1 : v.getModel().getEntryCurrentRowIndex(key);
        }
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    /** The selected rows; when the person selected none, the focus row (if any). */
    public int[] getSelectRows() {
        if (selectRows != null) {
            return selectRows.clone();
        }
        int focus = getEntryState().getFocusRow();
        return focus >= 0 ? new int[]{focus} : new int[0];
    }

    /** A person selects rows (the first becomes the focus row; the row-click listeners get it). */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
        if (rows.length > 0 && host() != null) {
            host().getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
        if (rows.length > 0) {
            RowClickEvent evt = new RowClickEvent(this, rows[0], null);
            for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
                l.entryRowClick(evt);
            }
        }
    }

    public List<Integer> getSelectRowList() {
        List<Integer> l = new ArrayList<>();
        for (int r : getSelectRows()) {
            l.add(r);
        }
        return l;
    }
}
