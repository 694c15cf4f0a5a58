// Stand-in host support for the Kingdee Cosmic platform: the in-memory store behind the data services.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.data.Conv;
import kd.bos.stub.data.MetadataLoader;
import kd.bos.stub.data.Ref;
import kd.bos.stub.data.SqlDatabase;

/**
 * The one in-memory store of entity objects used by BusinessDataServiceHelper, QueryServiceHelper,
 * SaveServiceHelper, DeleteServiceHelper and the organisation, user and permission services.
 * <p>
 * Host API: {@link #reset()} empties the store, forgets entity types built so far, drops the data locks and resets
 * the H2 database (its db/schema.sql files run again at next use). Seed data through the platform API
 * ({@code BusinessDataServiceHelper.newDynamicObject}, {@code SaveServiceHelper.save}, {@code DB.execute}).
 * <p>
 * Saving gives new objects and entry rows ids ({@link #newId()}), keeps a copy, and keeps each reference as the
 * referenced entity and id. Loading returns copies; references are read from the store when first read.
 */
public final class Store {
    /**
     * Keeps each entity's saved objects in memory, keyed by a normalized primary key (after
     * Conv.plain, a number or all-digit string becomes a Long, so 42 and "42" reach the same
     * object). Saving assigns ids, then stores a copy in which each reference becomes a Ref of
     * entity and id. Loading copies back out under the entity type currently cached. Queries and
     * filters walk dotted paths through Refs and entry rows, with a Scope binding each entry
     * collection to one row, so an object matches when some choice of rows satisfies every filter.
     * Most public members synchronize on the class.
     */
    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final long FIRST_ID = 1_000_000_000_000L;
    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);
    private static final Object NO_ROW = new Object();

    private Store() {
    }

    /** Empties the store and the message queues and resets the SQL database. */
    public static synchronized void reset() {
        DATA.clear();
        MetadataLoader.clear();
        SqlDatabase.reset();
        kd.bos.mutex.impl.DataMutexImpl.clearAll();
        MessageQueues.reset();
    }

    /** The store's content at this moment (used by TX to roll back). */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> e : DATA.entrySet()) {
            copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return copy;
    }

    /** Puts back a content taken by {@link #snapshot()}. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        DATA.clear();
        DATA.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
    }

    /** A new id: a 64-bit number beyond the int range. */
    public static long newId() {
        return NEXT_ID.incrementAndGet();
    }

    private static Object key(Object pk) {
        Object p = Conv.plain(pk);
        if (p == null) {
            return null;
        }
        if (p instanceof Number) {
            return ((Number) p).longValue();
        }
        String s = p.toString().trim();
        if (s.matches("-?\\d+")) {
            return Long.valueOf(s);
        }
        return s;
    }

    private static boolean emptyPk(Object pk) {
        Object k = key(pk);
        return k == null || (k instanceof Long && (Long) k == 0L) || "".equals(k);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    // ------------------------------------------------------------------ save / delete

    /** Saves the objects (insert or replace by id) and returns them, ids filled in. */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject o : objs) {
            if (o == null) {
                continue;
            }
            assignIds(o);
            String entity = o.getDataEntityType().getName();
            table(entity).put(key(o.getPkValue()), storeCopy(o, o.getDataEntityType()));
            o.setFromDatabase(true);
        }
        return objs;
    }

    /** Gives the object and its entry rows ids where they have none (as a save does when it starts). */
    static void assignIds(DynamicObject o) {
        if (emptyPk(o.getPkValue())) {
            o.set("id", newId());
        }
        for (String name : new ArrayList<>(o.getValueNames())) {
            Object v = o.getRaw(name);
            if (v instanceof DynamicObjectCollection) {
                IDataEntityProperty p = o.getDynamicObjectType().getProperty(name);
                boolean refRows = p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).isReferenceCollection();
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row == null) {
                        continue;
                    }
                    if (refRows) {
                        if (emptyPk(row.getRaw("pkid"))) {
                            row.set("pkid", newId());
                        }
                    } else {
                        assignIds(row);
                        if (row.getDynamicObjectType().getProperty("seq") != null && Conv.toLong(row.getRaw("seq")) == 0L) {
                            row.set("seq", seq);
                        }
                    }
                    seq++;
                }
            }
        }
    }

    private static DynamicObject storeCopy(DynamicObject src, DynamicObjectType type) {
        DynamicObject c = new DynamicObject(type);
        for (String name : new ArrayList<>(src.getValueNames())) {
            Object v = src.getRaw(name);
            c.putRaw(name, storeValue(v, type.getProperty(name)));
        }
        return c;
    }

    private static Object storeValue(Object v, IDataEntityProperty p) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            for (DynamicObject row : rows) {
                if (row != null) {
                    copy.add(storeCopy(row, row.getDynamicObjectType()));
                }
            }
            return copy;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (emptyPk(d.getPkValue())) {
                return null;
            }
            // a reference field loads what it keeps from the entity it names, whatever the object's own type
            String base = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
            return new Ref(base == null || base.isEmpty() ? rootName(d.getDynamicObjectType()) : base, key(d.getPkValue()));
        }
        return copyPlain(v);
    }

    private static String rootName(DynamicObjectType t) {
        return t.getName();
    }

    private static Object copyPlain(Object v) {
        if (v instanceof OrmLocaleValue) {
            OrmLocaleValue l = new OrmLocaleValue();
            l.putAll((OrmLocaleValue) v);
            return l;
        }
        if (v instanceof LocaleString) {
            LocaleString l = new LocaleString();
            l.putAll((LocaleString) v);
            return l;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** Removes the objects with these ids; returns how many were there. */
    public static synchronized int delete(String entity, Collection<?> pks) {
        Map<Object, DynamicObject> t = table(entity);
        int n = 0;
        for (Object pk : pks) {
            if (t.remove(key(pk)) != null) {
                n++;
            }
        }
        return n;
    }

    /** Removes the objects matching the filters; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : find(entity, filters)) {
            pks.add(o.getPkValue());
        }
        return delete(entity, pks);
    }

    // ------------------------------------------------------------------ load

    /** A copy of the referenced object, or null when the store has none. */
    public static synchronized DynamicObject loadReference(Ref ref) {
        DynamicObject s = stored(ref.getEntity(), ref.getId());
        return s == null ? null : loadCopy(s);
    }

    private static DynamicObject stored(String entity, Object pk) {
        Map<Object, DynamicObject> t = DATA.get(entity);
        return t == null ? null : t.get(key(pk));
    }

    /** True when an object of the entity has this id. */
    public static synchronized boolean contains(String entity, Object pk) {
        return stored(entity, pk) != null;
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject loadSingle(String entity, Object pk) {
        DynamicObject s = stored(entity, pk);
        return s == null ? null : loadCopy(s);
    }

    /** Copies of the stored objects with these ids, in the order of the ids; missing ids are left out. */
    public static synchronized List<DynamicObject> load(String entity, Collection<?> pks) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject s = stored(entity, pk);
            if (s != null) {
                list.add(loadCopy(s));
            }
        }
        return list;
    }

    /** Copies of the objects matching the filters, ordered by the order-by string, at most top (top &lt; 0: all). */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = find(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String[]> order = parseOrder(orderBy);
            found.sort((a, b) -> {
                for (String[] o : order) {
                    int c = Conv.compare(first(a, o[0]), first(b, o[0]));
                    if (c != 0) {
                        return o[1] != null ? -c : c;
                    }
                }
                return 0;
            });
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject s : found) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add(loadCopy(s));
        }
        return out;
    }

    /** True when some object of the entity matches the filters. */
    public static synchronized boolean exists(String entity, QFilter[] filters) {
        return !find(entity, filters).isEmpty();
    }

    private static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        Map<Object, DynamicObject> t = DATA.get(entity);
        if (t == null) {
            return out;
        }
        for (DynamicObject o : t.values()) {
            if (matches(o, filters, new Scope())) {
                out.add(o);
            }
        }
        return out;
    }

    private static DynamicObject loadCopy(DynamicObject s) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(s.getDynamicObjectType().getName());
        DynamicObject c = copy(s, type == null ? s.getDynamicObjectType() : type, null);
        c.setFromDatabase(true);
        return c;
    }

    private static DynamicObject copy(DynamicObject s, DynamicObjectType type, Object parent) {
        DynamicObject c = new DynamicObject(type);
        c.setParent(parent);
        for (String name : new ArrayList<>(s.getValueNames())) {
            Object v = s.getRaw(name);
            if (v instanceof DynamicObjectCollection) {
                IDataEntityProperty p = type.getProperty(name);
                DynamicObjectType itemType = p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null
                        ? ((DynamicCollectionProperty) p).getItemType() : ((DynamicObjectCollection) v).getDynamicObjectType();
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = copy(row, itemType == null ? row.getDynamicObjectType() : itemType, c);
                    r.setFromDatabase(true);
                    rows.add(r);
                }
                c.putRaw(name, rows);
            } else {
                c.putRaw(name, copyPlain(v));
            }
        }
        return c;
    }

    /** A new object of the entity: id 0 until saved. */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    // ------------------------------------------------------------------ query

    /**
     * Flat rows of the select list ("a, b.c, x as y"; keys are the aliases or the paths as written), one row per
     * entry row when entry fields are selected, filtered, ordered ("a desc, b") and cut to top (top &lt; 0: all).
     */
    public static synchronized DynamicObjectCollection query(String entity, String select, QFilter[] filters,
                                                             String orderBy, int top) {
        List<String[]> fields = parseSelect(entity, select);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            rowType.addProperty(new DynamicProperty(f[1], Object.class));
        }
        List<Object[]> rows = new ArrayList<>();
        Map<Object, DynamicObject> t = DATA.get(entity);
        if (t != null) {
            List<String> paths = new ArrayList<>();
            for (String[] f : fields) {
                paths.add(f[0]);
            }
            for (DynamicObject o : t.values()) {
                for (Scope sc : expand(o, paths, new Scope())) {
                    if (!matches(o, filters, sc)) {
                        continue;
                    }
                    Object[] vals = new Object[fields.size()];
                    for (int i = 0; i < fields.size(); i++) {
                        vals[i] = project(value(o, fields.get(i)[0], sc));
                    }
                    rows.add(new Object[]{vals, o, sc});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String[]> order = parseOrder(orderBy);
            Comparator<Object[]> cmp = (a, b) -> {
                for (String[] o : order) {
                    int c = Conv.compare(orderValue(a, o[0], fields), orderValue(b, o[0], fields));
                    if (c != 0) {
                        return o[1] != null ? -c : c;
                    }
                }
                return 0;
            };
            rows.sort(cmp);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] r : rows) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            DynamicObject d = new DynamicObject(rowType);
            Object[] vals = (Object[]) r[0];
            for (int i = 0; i < fields.size(); i++) {
                d.putRaw(fields.get(i)[1], vals[i]);
            }
            out.add(d);
        }
        return out;
    }

    private static Object orderValue(Object[] row, String path, List<String[]> fields) {
        Object[] vals = (Object[]) row[0];
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i)[1].equalsIgnoreCase(path) || fields.get(i)[0].equalsIgnoreCase(path)) {
                return vals[i];
            }
        }
        return project(value((DynamicObject) row[1], path, (Scope) row[2]));
    }

    private static Object project(Object v) {
        if (v instanceof Ref) {
            return ((Ref) v).getId();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return copyPlain(v);
    }

    private static final Pattern AS = Pattern.compile("\\s+as\\s+", Pattern.CASE_INSENSITIVE);

    /** [path, key] per select item; "*" or an empty list selects every property of the entity. */
    private static List<String[]> parseSelect(String entity, String select) {
        List<String[]> list = new ArrayList<>();
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    list.add(new String[]{p.getName(), p.getName()});
                }
            }
            return list;
        }
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = AS.split(s, 2);
            String path = parts[0].trim();
            String alias = parts.length > 1 ? parts[1].trim() : path;
            list.add(new String[]{path, alias});
        }
        return list;
    }

    /** [path, "desc" or null] per order item. */
    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> list = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts.length == 0 || parts[0].isEmpty()) {
                continue;
            }
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            list.add(new String[]{parts[0], desc ? "desc" : null});
        }
        return list;
    }

    // ------------------------------------------------------------------ paths and filters

    /** Entry rows bound by path prefix ("entryentity" -> the row); a prefix bound to NO_ROW stands for an empty entry. */
    private static final class Scope {
        final Map<String, Object> rows;

        Scope() {
            rows = new HashMap<>();
        }

        Scope(Scope base, String prefix, Object row) {
            rows = new HashMap<>(base.rows);
            rows.put(prefix, row);
        }
    }

    private static final class Hit {
        final Object value;
        final Scope scope;

        Hit(Object value, Scope scope) {
            this.value = value;
            this.scope = scope;
        }
    }

    private static List<Hit> walk(Object cur, String[] segs, int i, String prefix, Scope scope) {
        List<Hit> out = new ArrayList<>();
        if (i == segs.length) {
            out.add(new Hit(cur, scope));
            return out;
        }
        if (cur == NO_ROW || cur == null) {
            out.add(new Hit(null, scope));
            return out;
        }
        if (cur instanceof Ref) {
            Ref r = (Ref) cur;
            if ("id".equals(segs[i]) && i == segs.length - 1) {
                out.add(new Hit(r.getId(), scope));
                return out;
            }
            return walk(stored(r.getEntity(), r.getId()), segs, i, prefix, scope);
        }
        if (!(cur instanceof DynamicObject)) {
            // an id kept without its entity: only ".id" can be read from it
            out.add(new Hit("id".equals(segs[i]) && i == segs.length - 1 ? cur : null, scope));
            return out;
        }
        DynamicObject d = (DynamicObject) cur;
        String name = segs[i];
        String path = prefix.isEmpty() ? name : prefix + "." + name;
        IDataEntityProperty p = d.getDynamicObjectType().getProperty(name);
        Object raw = d.getRaw(name);
        if (raw == null && p == null && name.endsWith("_id")) {
            Object base = d.getRaw(name.substring(0, name.length() - 3));
            if (base != null) {
                out.add(new Hit(base instanceof Ref ? ((Ref) base).getId() : Conv.plain(base), scope));
                return out;
            }
        }
        if (raw instanceof DynamicObjectCollection || p instanceof DynamicCollectionProperty) {
            List<DynamicObject> rows = raw instanceof DynamicObjectCollection ? (DynamicObjectCollection) raw : new ArrayList<>();
            if (scope.rows.containsKey(path)) {
                return walk(scope.rows.get(path), segs, i + 1, path, scope);
            }
            if (rows.isEmpty()) {
                return walk(NO_ROW, segs, i + 1, path, new Scope(scope, path, NO_ROW));
            }
            for (DynamicObject row : rows) {
                out.addAll(walk(row, segs, i + 1, path, new Scope(scope, path, row)));
            }
            return out;
        }
        if (raw == null && p instanceof BasedataProp) {
            // an empty reference reads as id 0, as the platform stores it
            return walk(i + 2 == segs.length && "id".equals(segs[i + 1]) ? 0L : null, segs, i + 1, path, scope);
        }
        if (raw == null && p instanceof DynamicProperty && i == segs.length - 1) {
            out.add(new Hit(((DynamicProperty) p).getDefaultValue(), scope));
            return out;
        }
        return walk(raw, segs, i + 1, path, scope);
    }

    private static Object value(DynamicObject o, String path, Scope scope) {
        List<Hit> hits = walk(o, path.trim().split("\\."), 0, "", scope);
        return hits.isEmpty() ? null : hits.get(0).value;
    }

    private static Object first(DynamicObject o, String path) {
        return value(o, path, new Scope());
    }

    private static List<Scope> expand(DynamicObject o, List<String> paths, Scope base) {
        List<Scope> scopes = new ArrayList<>();
        scopes.add(base);
        for (String path : paths) {
            if (isLiteral(path)) {
                continue;
            }
            List<Scope> next = new ArrayList<>();
            for (Scope sc : scopes) {
                for (Hit h : walk(o, path.trim().split("\\."), 0, "", sc)) {
                    next.add(h.scope);
                }
            }
            scopes = next;
        }
        return scopes;
    }

    private static boolean isLiteral(String path) {
        return path == null || path.trim().matches("-?\\d+");
    }

    private static void collectPaths(QFilter f, List<String> paths) {
        if (f == null) {
            return;
        }
        paths.add(f.getProperty());
        for (QFilter.QFilterNest n : f.getNests(false)) {
            collectPaths(n.getFilter(), paths);
        }
    }

    /** True when the object (with the bound entry rows) satisfies all filters for some choice of the other entry rows. */
    private static boolean matches(DynamicObject o, QFilter[] filters, Scope base) {
        if (filters == null || filters.length == 0) {
            return true;
        }
        List<String> paths = new ArrayList<>();
        for (QFilter f : filters) {
            collectPaths(f, paths);
        }
        for (Scope sc : expand(o, paths, base)) {
            boolean all = true;
            for (QFilter f : filters) {
                if (f != null && !eval(o, f, sc)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Evaluates a filter and its nests, "and" binding tighter than "or". */
    private static boolean eval(DynamicObject o, QFilter f, Scope sc) {
        boolean result = false;
        boolean group = test(o, f, sc);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            if (n.isAnd()) {
                group = group && eval(o, n.getFilter(), sc);
            } else {
                result = result || group;
                group = eval(o, n.getFilter(), sc);
            }
        }
        return result || group;
    }

    private static boolean test(DynamicObject o, QFilter f, Scope sc) {
        String prop = f.getProperty();
        Object left = isLiteral(prop) ? Long.valueOf(prop.trim()) : value(o, prop, sc);
        if (left == null && emptyReference(o, prop)) {
            left = 0L; // an empty base-data field reads as id 0 in filters, as its column does
        }
        return compare(left, f.getCP(), f.getValue());
    }

    private static boolean emptyReference(DynamicObject o, String prop) {
        String name = prop == null ? "" : prop.trim();
        name = name.endsWith(".id") ? name.substring(0, name.length() - 3) : name;
        return name.indexOf('.') < 0 && o.getDynamicObjectType().getProperty(name) instanceof BasedataProp;
    }

    /** Applies one compare type. */
    public static boolean compare(Object left, String cp, Object right) {
        switch (cp.replaceAll("\\s+", " ")) {
            case "=":
                return Conv.same(left, single(right));
            case "!=":
            case "<>":
                return !Conv.same(left, single(right));
            case ">":
                return !Conv.isEmptyValue(left) && Conv.compare(left, single(right)) > 0;
            case "<":
                return !Conv.isEmptyValue(left) && Conv.compare(left, single(right)) < 0;
            case ">=":
                return !Conv.isEmptyValue(left) && Conv.compare(left, single(right)) >= 0;
            case "<=":
                return !Conv.isEmptyValue(left) && Conv.compare(left, single(right)) <= 0;
            case "in":
                for (Object r : many(right)) {
                    if (Conv.same(left, r)) {
                        return true;
                    }
                }
                return false;
            case "not in":
                for (Object r : many(right)) {
                    if (Conv.same(left, r)) {
                        return false;
                    }
                }
                return true;
            case "like":
                return left != null && like(Conv.toStr(Conv.plain(left)), Conv.toStr(single(right)));
            case "not like":
                return left == null || !like(Conv.toStr(Conv.plain(left)), Conv.toStr(single(right)));
            case "is null":
                return Conv.isEmptyValue(left);
            case "is not null":
                return !Conv.isEmptyValue(left);
            default:
                throw new IllegalArgumentException("compare type not supported: " + cp);
        }
    }

    private static Object single(Object v) {
        List<Object> l = many(v);
        return l.size() == 1 && (v instanceof Collection || (v != null && v.getClass().isArray())) ? l.get(0) : v;
    }

    private static List<Object> many(Object v) {
        List<Object> list = new ArrayList<>();
        if (v == null) {
            return list;
        }
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static boolean like(String text, String pattern) {
        if (text == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** Every stored object of the entity (the store's own objects: read only). */
    public static synchronized List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> t = DATA.get(entity);
        return t == null ? new ArrayList<>() : new ArrayList<>(t.values());
    }
}
