// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.FilterObject (written from this project's calls).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** A built filter: its rows, the description text and the QFilter. */
public class FilterObject {
    private final List<FilterRow> filterRows = new ArrayList<>();
    private String filter = "";
    private QFilter qFilter;

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }

    /** The filter as a person reads it (field caption, compare type, values; "并且"/"或者" between rows). */
    public String getFilter() {
        return filter;
    }

    void setFilter(String filter) {
        this.filter = filter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
