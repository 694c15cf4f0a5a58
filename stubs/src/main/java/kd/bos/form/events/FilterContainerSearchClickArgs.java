// Stand-in for the Kingdee Cosmic platform class kd.bos.form.events.FilterContainerSearchClickArgs (written from this project's calls).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(SearchClickEvent event) {
        super(event.getSource());
        this.event = event;
    }

    public SearchClickEvent getSearchClickEvent() {
        return event;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return event.getFilterValues();
    }

    public QFilter getQFilter(String fieldName) {
        return event.getQFilter(fieldName);
    }
}
