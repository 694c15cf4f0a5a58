// Stand-in for the Kingdee Cosmic platform class kd.bos.mvc.bill.BillModel (written from this project's calls).
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The data model of an open form: one data entity of the form's entity type. A field is found in the header or in
 * an entry (or a sub-entry under the current row of its entry); without a row index, an entry field means the
 * entry's current row. setValue converts as the data entity does (base data by id or object, read from the store;
 * multi base data by ids, objects or a collection) and, when the value changes, marks the model changed and fires
 * propertyChanged to the view's plug-ins.
 */
public class BillModel implements IDataModel {
    private final BaseView view;
    private final String entityId;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Set<String> changedFields = new LinkedHashSet<>();
    private boolean changed;
    /** While the platform fills a new record (afterCreateNewData), set values fire no propertyChanged. */
    private boolean initializing;

    public BillModel(BaseView view, String entityId) {
        this.view = view;
        this.entityId = entityId;
        this.type = EntityMetadataCache.getDataEntityType(entityId);
        this.data = new DynamicObject(type);
    }

    public String getEntityId() {
        return entityId;
    }

    /** A new, empty data entity (defaults as the metadata gives them). */
    public void createNewData() {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject(entityId);
        this.data = d == null ? new DynamicObject(type) : d;
        currentRows.clear();
        clearChanges();
    }

    /** Loads the record with this primary key from the store; false when there is none. */
    public boolean load(Object pk) {
        DynamicObject d = BusinessDataServiceHelper.loadSingle(pk, entityId);
        if (d == null) {
            return false;
        }
        this.data = d;
        currentRows.clear();
        clearChanges();
        return true;
    }

    /** Copies the loaded record into a new one (no id; entry rows without ids). */
    public void copyFrom(DynamicObject source) {
        createNewData();
        for (IDataEntityProperty p : new ArrayList<>(source.getDynamicObjectType().getProperties())) {
            String n = p.getName();
            if ("id".equals(n) || "number".equals(n) || "billno".equals(n)) {
                continue;
            }
            Object v = source.get(n);
            if (v instanceof DynamicObjectCollection && EntryPropCheck.isEntry(p)) {
                DynamicObjectCollection to = data.getDynamicObjectCollection(n);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject nr = to.addNew();
                    for (String rn : row.getValueNames()) {
                        if (!"id".equals(rn)) {
                            nr.set(rn, row.get(rn));
                        }
                    }
                }
            } else if (v != null) {
                data.set(n, v);
            }
        }
        clearChanges();
    }

    private static final class EntryPropCheck {
        static boolean isEntry(IDataEntityProperty p) {
            return DynamicObjectType.isEntry(p);
        }
    }

    public void clearChanges() {
        changed = false;
        changedFields.clear();
    }

    // ------------------------------------------------------------------ metadata

    /** Starts filling a new record: values set until {@link #endInit()} fire no propertyChanged. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = data.getDynamicObjectType().findProperty(key);
        return p != null ? p : type.findProperty(key);
    }

    /** The entry holding this field, or null for a header field (or an unknown one). */
    public String entryOf(String fieldKey) {
        return entryOf(data.getDynamicObjectType(), fieldKey);
    }

    private static String entryOf(DynamicObjectType t, String fieldKey) {
        if (t == null || t.getProperty(fieldKey) != null) {
            return null;
        }
        for (IDataEntityProperty p : new ArrayList<>(t.getProperties())) {
            if (DynamicObjectType.isEntry(p)) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (item == null) {
                    continue;
                }
                if (item.getProperty(fieldKey) != null) {
                    return p.getName();
                }
                String inner = entryOf(item, fieldKey);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The entry that holds this (sub-)entry, or null when it is an entry of the header. */
    public String parentEntryOf(String entryKey) {
        if (data.getDynamicObjectType().getProperty(entryKey) != null) {
            return null;
        }
        return entryOf(entryKey);
    }

    /** True when the key names an entry (or sub-entry) of the form's entity. */
    public boolean isEntry(String key) {
        IDataEntityProperty p = getProperty(key);
        return p instanceof EntryProp || (p != null && DynamicObjectType.isEntry(p));
    }

    // ------------------------------------------------------------------ data

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject row = getEntryRowEntity(entry, getEntryCurrentRowIndex(entry));
        return row == null ? null : row.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        return r == null ? null : r.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        IDataEntityProperty p = target.getDynamicObjectType().getProperty(key);
        if (p instanceof MulBasedataProp) {
            value = toMulValue((MulBasedataProp) p, target, value);
        }
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now)) {
            return;
        }
        changed = true;
        changedFields.add(key);
        IDataEntityProperty prop = target.getDynamicObjectType().getProperty(key);
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(entry == null ? 0 : row, target, old, now)});
        if (view != null && !initializing) {
            for (IFormPlugin plugin : view.getPlugIns()) {
                plugin.propertyChanged(args);
            }
        }
    }

    private DynamicObjectCollection toMulValue(MulBasedataProp p, DynamicObject target, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(p.getItemType(), target);
        List<Object> items = new ArrayList<>();
        if (value instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && !"".equals(value)) {
            items.add(value);
        }
        for (Object item : items) {
            if (item == null) {
                continue;
            }
            DynamicObject row = c.addNew();
            row.set("fbasedataid", item);
        }
        return c;
    }

    private static boolean same(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return isBlank(a) && isBlank(b);
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a.equals(b);
    }

    private static boolean isBlank(Object o) {
        return o == null || "".equals(o) || (o instanceof Collection && ((Collection<?>) o).isEmpty());
    }

    private static List<Object> ids(DynamicObjectCollection c) {
        List<Object> l = new ArrayList<>();
        for (DynamicObject r : c) {
            Object ref = r.get("fbasedataid");
            l.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : r.getPkValue());
        }
        return l;
    }

    // ------------------------------------------------------------------ entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject prow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        if (prow == null) {
            IDataEntityProperty p = getProperty(entryKey);
            DynamicObjectType item = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : null;
            return new DynamicObjectCollection(item, null);
        }
        return prow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection c = getEntryEntity(entryKey);
        List<DynamicObject> l = new ArrayList<>();
        for (int i = Math.max(0, start); i < Math.min(end, c.size()); i++) {
            l.add(c.get(i));
        }
        return l.toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection c = getEntryEntity(entryKey);
        return row >= 0 && row < c.size() ? c.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer cur = currentRows.get(entryKey);
        if (cur != null && cur >= 0 && cur < size) {
            return cur;
        }
        return size > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection c = getEntryEntity(entryKey);
        DynamicObject row = c.addNew();
        if (row.getDynamicObjectType().getProperty("seq") != null) {
            row.set("seq", c.size());
        }
        changed = true;
        int index = c.size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection c = getEntryEntity(entryKey);
        c.add(row);
        changed = true;
        int index = c.size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[Math.max(0, count)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection c = getEntryEntity(entryKey);
        if (!c.isEmpty()) {
            changed = true;
        }
        c.clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        if (rows == null || rows.length == 0) {
            return;
        }
        DynamicObjectCollection c = getEntryEntity(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryKey, rows.clone(), c);
        if (view != null) {
            for (IFormPlugin plugin : view.getPlugIns()) {
                plugin.beforeDeleteRow(before);
                if (before.isCancel()) {
                    return;
                }
            }
        }
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < c.size()) {
                c.remove(sorted[i]);
            }
        }
        for (int i = 0; i < c.size(); i++) {
            if (c.get(i).getDynamicObjectType().getProperty("seq") != null) {
                c.get(i).set("seq", i + 1);
            }
        }
        changed = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryKey, rows.clone());
        if (view != null) {
            for (IFormPlugin plugin : view.getPlugIns()) {
                plugin.afterDeleteRow(after);
            }
        }
    }

    // ------------------------------------------------------------------ change state

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public boolean isDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changedFields.clear();
        }
    }

    /** The names of the fields changed since the data was loaded or last marked unchanged, or null. */
    @Override
    public String getChangeDesc() {
        return changedFields.isEmpty() ? null : String.join(",", changedFields);
    }

    /** Model event source for hooks such as afterCopyData. */
    public EventObject event() {
        return new EventObject(this);
    }
}
