// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.EntityTypeUtil (written from this project's calls).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

/** The filter columns of an entity, as a filter dialog lists them. */
public class EntityTypeUtil {

    /**
     * One map per filterable field with keys type (text, basedata, enum, date, number, boolean), fieldName,
     * fieldCaption, compareTypes (List&lt;CompareTypeDto&gt;) and, for drop-down fields, items (List&lt;ValueMapItem&gt;).
     * A base-data field gives two columns, "field.number" and "field.name" (caption "Caption.编码" / "Caption.名称");
     * entry fields are named "entry.field" with caption "EntryCaption.FieldCaption".
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> list = new ArrayList<>();
        add(list, type, "", "");
        return list;
    }

    private void add(List<Map<String, Object>> list, DynamicObjectType type, String prefix, String capPrefix) {
        for (IDataEntityProperty p : new ArrayList<>(type.getProperties())) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name) || name == null) {
                continue;
            }
            String cap = caption(p);
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (item != null) {
                    add(list, item, prefix + name + ".", capPrefix + cap + ".");
                }
                continue;
            }
            if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
                list.add(column("basedata", prefix + name + ".number", capPrefix + cap + ".编码", textCompares(), null));
                list.add(column("basedata", prefix + name + ".name", capPrefix + cap + ".名称", textCompares(), null));
            } else if (p instanceof ComboProp) {
                list.add(column("enum", prefix + name, capPrefix + cap, compares(CompareTypeEnum.IN, CompareTypeEnum.NOTIN, CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL),
                        new ArrayList<>(((ComboProp) p).getComboItems())));
            } else if (p instanceof DateProp) {
                list.add(column("date", prefix + name, capPrefix + cap, compares(CompareTypeEnum.EQUAL, CompareTypeEnum.GREATER, CompareTypeEnum.GREATEROREQUAL,
                        CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL, CompareTypeEnum.LASTNDAYS), null));
            } else if (p instanceof DecimalProp || p instanceof IntegerProp || p instanceof LongProp) {
                list.add(column("number", prefix + name, capPrefix + cap, compares(CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.GREATER,
                        CompareTypeEnum.GREATEROREQUAL, CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL), null));
            } else if (p instanceof BooleanProp) {
                list.add(column("boolean", prefix + name, capPrefix + cap, compares(CompareTypeEnum.EQUAL), null));
            } else {
                list.add(column("text", prefix + name, capPrefix + cap, textCompares(), null));
            }
        }
    }

    private static String caption(IDataEntityProperty p) {
        String c = p.getDisplayName() == null ? null : p.getDisplayName().getLocaleValue();
        return c == null || c.isEmpty() ? p.getName() : c;
    }

    private static List<CompareTypeDto> textCompares() {
        return compares(CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.CONTAINS, CompareTypeEnum.NOTCONTAINS,
                CompareTypeEnum.STARTWITH, CompareTypeEnum.ENDWITH, CompareTypeEnum.IN, CompareTypeEnum.NOTIN, CompareTypeEnum.ISNULL);
    }

    private static List<CompareTypeDto> compares(CompareTypeEnum... types) {
        List<CompareTypeDto> l = new ArrayList<>();
        for (CompareTypeEnum t : Arrays.asList(types)) {
            l.add(new CompareTypeDto(t.getId(), t.getName()));
        }
        return l;
    }

    private static Map<String, Object> column(String type, String fieldName, String caption, List<CompareTypeDto> compareTypes, List<ValueMapItem> items) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("fieldName", fieldName);
        m.put("fieldCaption", caption);
        m.put("compareTypes", compareTypes);
        if (items != null) {
            m.put("items", items);
        }
        return m;
    }
}
