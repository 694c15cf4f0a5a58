// Stand-in support for the Kingdee Cosmic platform data layer: builds entity types from metadata/<id>.json.
package kd.bos.stub.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.stub.MetadataFiles;

/**
 * Entity types by id. Field types: text, multilang, long, integer, decimal, date, boolean, combo, mulcombo,
 * billstatus, basedata, mulbasedata, org, entry, subentry. Each field may have "name" (caption) and "default".
 * Every entity and entry row has "id" (long); entry rows also "seq" (integer).
 */
public final class MetadataLoader {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private MetadataLoader() {
    }

    public static MainEntityType getType(String id) {
        if (id == null) {
            return null;
        }
        MainEntityType t = TYPES.get(id);
        if (t == null) {
            synchronized (TYPES) {
                t = TYPES.get(id);
                if (t == null) {
                    t = build(id);
                    TYPES.put(id, t);
                }
            }
        }
        return t;
    }

    /** Forgets the types built so far (properties added by code on the fly go with them). */
    public static void clear() {
        TYPES.clear();
    }

    private static MainEntityType build(String id) {
        JSONObject file = MetadataFiles.read(id);
        MainEntityType type = new MainEntityType(id);
        if (file != null) {
            String entity = file.getString("entity");
            if (entity != null && !entity.equals(id) && file.getJSONObject("fields") == null) {
                return getType(entity);
            }
            if (file.getString("name") != null) {
                type.setDisplayName(new LocaleString(file.getString("name")));
            }
            type.setAppId(file.getString("app"));
        }
        type.addProperty(idProp());
        if (file != null && file.getJSONObject("fields") != null) {
            addFields(type, file.getJSONObject("fields"));
        }
        return type;
    }

    private static LongProp idProp() {
        LongProp p = new LongProp();
        p.setName("id");
        return p;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey();
            JSONObject f = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = f.getString("type") == null ? "text" : f.getString("type").toLowerCase();
            DynamicProperty p;
            switch (kind) {
                case "entry":
                case "subentry": {
                    EntityType item = new EntityType(name);
                    item.setParent(type);
                    if (f.getString("name") != null) {
                        item.setDisplayName(new LocaleString(f.getString("name")));
                    }
                    item.addProperty(idProp());
                    if (item.getProperty("seq") == null) {
                        IntegerProp seq = new IntegerProp();
                        seq.setName("seq");
                        item.addProperty(seq);
                    }
                    if (f.getJSONObject("fields") != null) {
                        addFields(item, f.getJSONObject("fields"));
                    }
                    EntryProp ep = "subentry".equals(kind) ? new SubEntryProp() : new EntryProp();
                    ep.setName(name);
                    ep.setItemType(item);
                    p = ep;
                    break;
                }
                case "mulbasedata": {
                    MulBasedataProp mp = new MulBasedataProp();
                    mp.setName(name);
                    mp.setBaseEntityId(f.getString("entity"));
                    EntityType item = new EntityType(name);
                    item.setParent(type);
                    LongProp pkid = new LongProp();
                    pkid.setName("pkid");
                    item.addProperty(pkid);
                    BasedataProp ref = new BasedataProp();
                    ref.setName("fbasedataid");
                    ref.setBaseEntityId(f.getString("entity"));
                    item.addProperty(ref);
                    mp.setItemType(item);
                    p = mp;
                    break;
                }
                case "basedata":
                case "org": {
                    BasedataProp bp = "org".equals(kind) ? new OrgProp() : new BasedataProp();
                    if (f.getString("entity") != null) {
                        bp.setBaseEntityId(f.getString("entity"));
                    }
                    bp.setName(name);
                    p = bp;
                    break;
                }
                default: {
                    FieldProp fp = simple(kind);
                    fp.setName(name);
                    if (fp instanceof ComboProp) {
                        ((ComboProp) fp).setComboItems(items(f.getJSONArray("items")));
                    }
                    if (f.containsKey("default")) {
                        fp.setDefValue(f.get("default"));
                    }
                    p = fp;
                }
            }
            if (f.getString("name") != null) {
                p.setDisplayName(new LocaleString(f.getString("name")));
            } else {
                p.setDisplayName(new LocaleString(name));
            }
            type.addProperty(p);
        }
    }

    private static FieldProp simple(String kind) {
        switch (kind) {
            case "long":
                return new LongProp();
            case "integer":
            case "int":
                return new IntegerProp();
            case "decimal":
            case "amount":
                return new DecimalProp();
            case "date":
            case "datetime":
                return new DateProp();
            case "boolean":
                return new BooleanProp();
            case "combo":
                return new ComboProp();
            case "mulcombo":
                return new MulComboProp();
            case "billstatus":
                return new BillStatusProp();
            case "multilang":
                return new MuliLangTextProp();
            case "text":
                return new TextProp();
            default:
                throw new IllegalArgumentException("unknown field type in metadata: " + kind);
        }
    }

    private static List<ValueMapItem> items(JSONArray arr) {
        List<ValueMapItem> list = new ArrayList<>();
        if (arr == null) {
            return list;
        }
        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            ValueMapItem item = new ValueMapItem(null, o.getString("value"), new LocaleString(o.getString("name")));
            if (o.containsKey("visible")) {
                item.setItemVisible(o.getBooleanValue("visible"));
            }
            list.add(item);
        }
        return list;
    }
}
