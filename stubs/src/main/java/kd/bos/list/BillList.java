// Stand-in for the Kingdee Cosmic platform class kd.bos.list.BillList (written from this project's calls).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.SetFilterListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A list of the records of an entity. refresh() reads the rows from the store under every filter in force: the
 * list filter (setFilter), the data-permission filters, the client and query filter parameters, and what the
 * set-filter listeners (and a list form's plug-ins) add. The person selects rows and clicks hyperlinks.
 */
public class BillList extends Control {
    private String entityId;
    private QFilter filter;
    private final List<QFilter> dataPermQFilters = new ArrayList<>();
    private FilterParameter clientQueryFilterParameter = new FilterParameter();
    private FilterParameter queryFilterParameter = new FilterParameter();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnListeners = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow current;
    private DynamicObject[] rows;
    private List<IListColumn> columns;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperListeners.add(l);
    }

    public void addSetFilterListener(SetFilterListener l) {
        setFilterListeners.add(l);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener l) {
        columnListeners.add(l);
    }

    /** The list filter (replaces the one set before). */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setClientQueryFilterParameter(FilterParameter p) {
        this.clientQueryFilterParameter = p == null ? new FilterParameter() : p;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter p) {
        this.queryFilterParameter = p == null ? new FilterParameter() : p;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selected);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current != null ? current : (selected.isEmpty() ? null : selected.get(0));
    }

    public void clearSelection() {
        selected.clear();
        current = null;
    }

    /** The columns (created once, from the entity's header fields; the column listeners may remove some). */
    public List<IListColumn> getListColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            MainEntityType t = EntityMetadataCache.getDataEntityType(entityId);
            for (IDataEntityProperty p : new ArrayList<>(t.getProperties())) {
                if (!DynamicObjectType.isEntry(p)) {
                    String cap = p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
                    columns.add(new AbstractListColumn(p.getName(), cap));
                }
            }
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
            for (CreateListColumnsListener l : new ArrayList<>(columnListeners)) {
                l.createListColumns(args);
            }
            if (host() instanceof ListView) {
                ((ListView) host()).fireBeforeCreateListColumns(args);
            }
        }
        return columns;
    }

    public void refresh() {
        getListColumns();
        List<QFilter> qFilters = new ArrayList<>();
        SetFilterEvent evt = new SetFilterEvent(this, qFilters, null);
        QFilter mainOrg = null;
        if (host() instanceof ListView) {
            mainOrg = ((ListView) host()).prepareSetFilter(evt);
        }
        evt = new SetFilterEvent(this, evt.getQFilters(), mainOrg);
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(evt);
        }
        if (host() instanceof ListView) {
            ((ListView) host()).fireSetFilter(evt);
        }
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        all.addAll(dataPermQFilters);
        all.addAll(clientQueryFilterParameter.getQFilters());
        all.addAll(queryFilterParameter.getQFilters());
        all.addAll(evt.getQFilters());
        all.addAll(evt.getCustomQFilters());
        if (evt.getMainOrgQFilter() != null) {
            all.add(evt.getMainOrgQFilter());
        }
        all.removeIf(q -> q == null || "1".equals(q.getProperty()));
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityId);
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : new ArrayList<>(t.getProperties())) {
            if (!DynamicObjectType.isEntry(p)) {
                names.add(p.getName());
            }
        }
        if (!names.contains("id")) {
            names.add(0, "id");
        }
        rows = BusinessDataServiceHelper.load(entityId, String.join(",", names), all.toArray(new QFilter[0]));
        List<Object> shown = new ArrayList<>();
        for (DynamicObject r : rows) {
            shown.add(r.getPkValue());
        }
        selected.removeIf(s -> !containsPk(shown, s.getPrimaryKeyValue()));
    }

    public void refreshData() {
        refresh();
    }

    private static boolean containsPk(List<Object> pks, Object pk) {
        for (Object p : pks) {
            if (Objects.equals(String.valueOf(p), String.valueOf(pk))) {
                return true;
            }
        }
        return false;
    }

    /** The rows shown (read when the list was last refreshed; refreshed now if never). */
    public DynamicObject[] getListRows() {
        if (rows == null) {
            refresh();
        }
        return rows;
    }

    /** A person selects rows by primary key (only rows the list shows). */
    public void selectRows(Object... pks) {
        selected.clear();
        DynamicObject[] shown = getListRows();
        for (Object pk : pks) {
            for (DynamicObject r : shown) {
                if (Objects.equals(String.valueOf(r.getPkValue()), String.valueOf(pk))) {
                    selected.add(rowOf(r));
                }
            }
        }
        current = selected.isEmpty() ? null : selected.get(0);
    }

    private static ListSelectedRow rowOf(DynamicObject r) {
        ListSelectedRow row = new ListSelectedRow(r.getPkValue());
        if (r.getDynamicObjectType().getProperty("number") != null) {
            row.setNumber(r.getString("number"));
        }
        if (r.getDynamicObjectType().getProperty("name") != null) {
            row.setName(r.getString("name"));
        }
        return row;
    }

    /** A person clicks the hyperlink of a field on the row of this primary key. */
    public void clickHyperlink(String fieldName, Object pk) {
        DynamicObject[] shown = getListRows();
        int index = -1;
        for (int i = 0; i < shown.length; i++) {
            if (Objects.equals(String.valueOf(shown[i].getPkValue()), String.valueOf(pk))) {
                index = i;
                current = rowOf(shown[i]);
            }
        }
        if (index < 0) {
            current = new ListSelectedRow(pk);
        }
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, index);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(evt);
        }
    }
}
