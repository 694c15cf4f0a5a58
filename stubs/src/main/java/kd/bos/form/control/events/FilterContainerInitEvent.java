// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.FilterContainerInitEvent (written from this project's calls).
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns == null ? new ArrayList<>() : commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns == null ? new ArrayList<>() : schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** The common filter column of a field, or null. */
    public CommonFilterColumn getCommonFilterColumn(String fieldName) {
        for (FilterColumn c : commonFilterColumns) {
            if (c instanceof CommonFilterColumn && fieldName.equals(c.getFieldName())) {
                return (CommonFilterColumn) c;
            }
        }
        return null;
    }
}
