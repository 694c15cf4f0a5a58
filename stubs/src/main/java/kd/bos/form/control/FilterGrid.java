// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.FilterGrid (written from this project's calls).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/** A filter grid: the columns offered, the entity, and the condition the person builds (its rows). */
public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;

    public class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns == null ? new ArrayList<>() : filterColumns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** Shows this condition in the grid (it becomes the grid's condition). */
    public void SetValue(FilterCondition condition) {
        state.filterCondition = condition == null ? new FilterCondition() : condition;
    }

    /**
     * A person opens the F7 of a filter row: the listeners get the event (they may change the referenced entity,
     * add filters, preselect ids or cancel); the event is returned.
     */
    public BeforeFilterF7SelectEvent f7Select(int rowIndex, String fieldName, String refEntityId, String refPropKey) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName, refEntityId, refPropKey, rowIndex);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                break;
            }
        }
        return evt;
    }
}
