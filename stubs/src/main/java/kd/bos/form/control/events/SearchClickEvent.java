// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.SearchClickEvent (written from this project's calls).
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterModel;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.data.Conv;

/**
 * Search click of a filter container. Filter values: "customfilter" / "schemefilter" -> list of
 * {"FieldName": [name], "Compare": [compare type id], "Value": [values...]}.
 */
public class SearchClickEvent extends EventObject {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final FilterModel filterModel;
    private final List<QFilter> fastQFilters = new ArrayList<>();

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues, FilterModel filterModel) {
        super(source);
        this.filterValues = filterValues == null ? new HashMap<>() : filterValues;
        this.filterModel = filterModel;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public FilterModel getFilterModel() {
        return filterModel;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    /** The value given for a field in the common or scheme filter (a list of them, ids as Long, when several), or null. */
    public Object getFilterValue(String fieldName) {
        Map<String, List<Object>> row = findRow(fieldName);
        List<Object> values = row == null ? null : row.get("Value");
        if (values == null || values.size() < 2) {
            return values == null || values.isEmpty() ? null : values.get(0);
        }
        List<Object> list = new ArrayList<>();
        values.forEach(v -> list.add(Conv.idValue(v)));
        return list;
    }

    /** The filter built from the rows given for one field, or null. */
    public QFilter getQFilter(String fieldName) {
        Map<String, List<Object>> row = findRow(fieldName);
        if (row == null) {
            return null;
        }
        List<Map<String, List<Object>>> one = new ArrayList<>();
        one.add(row);
        List<QFilter> fs = FilterModel.toQFilters(one);
        return fs.isEmpty() ? null : fs.get(0);
    }

    /** The first common or scheme filter row given for a field, or null. */
    private Map<String, List<Object>> findRow(String fieldName) {
        for (String part : new String[]{"customfilter", "schemefilter"}) {
            List<Map<String, List<Object>>> rows = filterValues.get(part);
            if (rows == null) {
                continue;
            }
            for (Map<String, List<Object>> row : rows) {
                List<Object> names = row.get("FieldName");
                if (names != null && names.contains(fieldName)) {
                    return row;
                }
            }
        }
        return null;
    }
}
