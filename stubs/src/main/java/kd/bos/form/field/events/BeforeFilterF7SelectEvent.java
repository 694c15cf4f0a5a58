// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.events.BeforeFilterF7SelectEvent (written from this project's calls).
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** F7 of a filter row (filter grid or filter container). */
public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private String refEntityId;
    private final String refPropKey;
    private final int rowIndex;
    private Map<String, Object> customParams = new HashMap<>();
    private final List<QFilter> customQFilters = new ArrayList<>();
    private final List<QFilter> qfilters = new ArrayList<>();
    private Object[] selectedIds;
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId, String refPropKey, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
        this.refPropKey = refPropKey;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefPropKey() {
        return refPropKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** The list filters of the F7 (the same list the code adds to). */
    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public Object[] getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(Object[] selectedIds) {
        this.selectedIds = selectedIds;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
