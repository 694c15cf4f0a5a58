// Stand-in for the Kingdee Cosmic platform class kd.bos.form.ControlFilters (written from this project's calls).
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values of the filter container of a list, by field name (values as the person entered them, as text). */
public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public void setFilter(String fieldName, List<Object> values) {
        if (values == null) {
            filters.remove(fieldName);
        } else {
            filters.put(fieldName, new ArrayList<>(values));
        }
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}
