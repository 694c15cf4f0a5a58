// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.FilterCondition (written from this project's calls).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A filter condition: its rows. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : new ArrayList<>(filterRow);
    }
}
