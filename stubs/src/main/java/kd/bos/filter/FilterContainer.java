// Stand-in for the Kingdee Cosmic platform class kd.bos.filter.FilterContainer (written from this project's calls).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;

/** The filter panel above a list: init, search and after-bind listeners; the query filter it last produced. */
public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> searchListeners = new ArrayList<>();
    private final List<AfterBindDataListener> bindListeners = new ArrayList<>();
    private final Context context = new Context();
    private String entityId;
    private String billFormId;
    private List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public class Context {
        private FilterParameter clientQueryFilterParameter = new FilterParameter();

        public FilterParameter getClientQueryFilterParameter() {
            return clientQueryFilterParameter;
        }

        public void setClientQueryFilterParameter(FilterParameter p) {
            this.clientQueryFilterParameter = p == null ? new FilterParameter() : p;
        }
    }

    public Context getContext() {
        return context;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener l) {
        initListeners.add(l);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener l) {
        searchListeners.add(l);
    }

    public void addAfterBindDataListener(AfterBindDataListener l) {
        bindListeners.add(l);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** Fires filterContainerInit to the listeners (the host does this when the form opens). */
    public void fireInit() {
        FilterContainerInitEvent evt = new FilterContainerInitEvent(this, commonFilterColumns, schemeFilterColumns);
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(evt);
        }
    }

    /** Fires afterBindData to the listeners (the host does this after the form's own afterBindData). */
    public void fireAfterBindData() {
        AfterBindDataEvent evt = new AfterBindDataEvent(this);
        for (AfterBindDataListener l : new ArrayList<>(bindListeners)) {
            l.afterBindData(evt);
        }
    }

    /**
     * A person searches with these rows ("customfilter" and/or "schemefilter" -> rows of FieldName/Compare/Value):
     * the container's query filter becomes those rows' filters and the search listeners get the event.
     */
    public SearchClickEvent search(Map<String, List<Map<String, List<Object>>>> filterValues) {
        Map<String, List<Map<String, List<Object>>>> values = filterValues == null ? new HashMap<>() : filterValues;
        FilterModel model = new FilterModel();
        SearchClickEvent evt = new SearchClickEvent(this, values, model);
        List<kd.bos.orm.query.QFilter> all = new ArrayList<>();
        all.addAll(FilterModel.toQFilters(values.get("customfilter")));
        all.addAll(FilterModel.toQFilters(values.get("schemefilter")));
        context.setClientQueryFilterParameter(new FilterParameter(all, null));
        for (AfterSearchClickListener l : new ArrayList<>(searchListeners)) {
            l.click(evt);
        }
        return evt;
    }
}
