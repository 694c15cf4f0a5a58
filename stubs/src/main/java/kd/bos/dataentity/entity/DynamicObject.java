// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.entity.DynamicObject (written from this project's calls).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Store;
import kd.bos.stub.data.Conv;
import kd.bos.stub.data.Ref;

/**
 * A data entity: values kept by property name under a DynamicObjectType.
 * <ul>
 * <li>A base-data value may be set as the referenced DynamicObject or as its id; read back it is the referenced
 * object, read from the store (null when the store has no such object). {@code get("x_id")} gives the id.</li>
 * <li>{@code get("a.b.c")} follows references ("org.number"), when the type has no property of that exact name.</li>
 * <li>An entry ({@link #getDynamicObjectCollection(String)}) is live and created empty on first use.</li>
 * <li>Setting a property the type lacks adds it to the type.</li>
 * </ul>
 */
public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private boolean fromDatabase;
    private final java.util.Set<String> changed = new java.util.LinkedHashSet<>();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            set("id", pk);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(this);
    }

    java.util.Set<String> changedNames() {
        return changed;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The primary key value ("id"): 0L for a new object that was never saved. */
    public Object getPkValue() {
        Object v = values.get("id");
        if (v == null) {
            IDataEntityProperty p = type.getProperty("id");
            return p instanceof DynamicProperty ? ((DynamicProperty) p).getDefaultValue() : null;
        }
        return v;
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    // ------------------------------------------------------------------ get

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null && !values.containsKey(name)) {
            name = p.getName();
        }
        if (p != null || values.containsKey(name)) {
            return readProperty(name, p);
        }
        if (name == null) {
            return null;
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            IDataEntityProperty bp = type.getProperty(base);
            Object raw = values.get(base);
            if (bp instanceof DynamicComplexProperty || raw instanceof Ref || raw instanceof DynamicObject) {
                Object id = refId(raw);
                return id == null ? Long.valueOf(0L) : id;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if ("id".equals(rest) && head != null && !(head instanceof DynamicObjectCollection)) {
                return head;
            }
            return null;
        }
        return null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    private Object readProperty(String name, IDataEntityProperty p) {
        Object v = values.get(name);
        if (p instanceof DynamicCollectionProperty) {
            if (!(v instanceof DynamicObjectCollection)) {
                DynamicObjectCollection c = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
                values.put(name, c);
                return c;
            }
            return v;
        }
        if (v instanceof Ref) {
            DynamicObject target = Store.loadReference((Ref) v);
            if (target != null) {
                values.put(name, target);
            }
            return target;
        }
        if (v == null && p instanceof DynamicProperty) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        return v;
    }

    private static Object refId(Object raw) {
        if (raw instanceof Ref) {
            return ((Ref) raw).getId();
        }
        if (raw instanceof DynamicObject) {
            return ((DynamicObject) raw).getPkValue();
        }
        return raw;
    }

    /** The value as kept, without reading references from the store (a reference stays a Ref). */
    public Object getRaw(String name) {
        return values.get(name);
    }

    /** Names that hold a value in this object. */
    public java.util.Set<String> getValueNames() {
        return values.keySet();
    }

    public String getString(String name) {
        return Conv.toStr(get(name));
    }

    public long getLong(String name) {
        return Conv.toLong(get(name));
    }

    public int getInt(String name) {
        return Conv.toInt(get(name));
    }

    public boolean getBoolean(String name) {
        return Conv.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Conv.toBigDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return Conv.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(Conv.toStr(v));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        IDataEntityProperty p = type.getProperty(name);
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (p == null) {
            if (name.indexOf('.') > 0) {
                Object nested = get(name);
                if (nested instanceof DynamicObjectCollection) {
                    return (DynamicObjectCollection) nested;
                }
            }
            DynamicObjectType itemType = new DynamicObjectType(name);
            DynamicObjectCollection c = new DynamicObjectCollection(itemType, this);
            type.ensureProperty(name, c);
            values.put(name, c);
            return c;
        }
        Object r = readProperty(name, p);
        return r instanceof DynamicObjectCollection ? (DynamicObjectCollection) r : null;
    }

    // ------------------------------------------------------------------ set

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            if (name.endsWith("_id")) {
                String base = name.substring(0, name.length() - 3);
                IDataEntityProperty bp = type.getProperty(base);
                if (bp instanceof DynamicComplexProperty) {
                    set(base, value);
                    return;
                }
            }
            p = type.ensureProperty(name, value);
        }
        if (p instanceof DynamicProperty) {
            value = ((DynamicProperty) p).normalize(value);
        }
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject) && !(value instanceof Ref)) {
            String entity = ((BasedataProp) p).getBaseEntityId();
            if (Conv.isEmptyValue(value) || (value instanceof Number && ((Number) value).longValue() == 0L)) {
                value = null;
            } else if (entity != null && !entity.isEmpty()) {
                value = new Ref(entity, normalizeId(value));
            }
        }
        if (value instanceof DynamicObjectCollection && p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection given = (DynamicObjectCollection) value;
            DynamicObjectCollection live = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            for (DynamicObject row : given) {
                if (row != null) {
                    row.setParent(this);
                }
                live.add(row);
            }
            value = live;
        }
        Object old = values.get(name);
        if (!java.util.Objects.equals(Conv.plain(old), Conv.plain(value))) {
            changed.add(name);
        }
        values.put(name, value);
    }

    private static Object normalizeId(Object value) {
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.matches("-?\\d+")) {
                return Long.valueOf(s);
            }
            return s;
        }
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        return value;
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    /** Keeps the value as given, without conversion (used by the store when copying). */
    public void putRaw(String name, Object value) {
        if (type.getProperty(name) == null) {
            type.ensureProperty(name, value instanceof Ref ? null : value);
        }
        values.put(name, value);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
