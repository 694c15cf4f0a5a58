// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.FilterRow (written from this project's calls).
package kd.bos.entity.filter;

/** A filter row resolved against the entity: its field, compare type and the row it came from. */
public class FilterRow {
    private final FilterField filterField;
    private final SimpleFilterRow row;

    public FilterRow(FilterField filterField, SimpleFilterRow row) {
        this.filterField = filterField;
        this.row = row;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public SimpleFilterRow getSimpleFilterRow() {
        return row;
    }
}
