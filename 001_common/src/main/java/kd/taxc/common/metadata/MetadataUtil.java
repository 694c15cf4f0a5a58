/*
 * Reads entity metadata from EntityMetadataCache and reshapes it for callers. getEntityById builds
 * an EntityInfo with one EntityField per header property and classifies each one through
 * getFieldType. getAllSubFieldString builds a comma-separated list covering header and entry
 * properties for load or query calls. No state is kept, and each call reads the metadata cache
 * afresh.
 */
package kd.taxc.common.metadata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulComboProp;
import kd.taxc.common.metadata.domain.EntityField;
import kd.taxc.common.metadata.domain.EntityInfo;

/**
 * 元数据工具类：读取实体元数据（EntityMetadataCache）
 */
public class MetadataUtil {

    private MetadataUtil() {
    }

    /**
     * 读取实体的表头字段信息
     */
    public static EntityInfo getEntityById(String entityId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        EntityInfo entityInfo = new EntityInfo();
        entityInfo.setEntityId(entityId);
        // The display name falls back to the entity id when no localized value exists, and every
        // field reuses the resolved name as its entityName.
        entityInfo.setEntityName(localeValue(type.getDisplayName(), entityId));
        List<EntityField> fieldList = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            // Entry properties are skipped, so only header fields end up in the list; entry fields
            // are listed by getAllSubFieldString instead.
            if (property instanceof EntryProp) {
                continue;
            }
            EntityField field = new EntityField();
            field.setEntityId(entityId);
            field.setEntityName(entityInfo.getEntityName());
            field.setFieldId(property.getName());
            field.setFieldName(localeValue(property.getDisplayName(), property.getName()));
            field.setFieldType(getFieldType(property));
            // Every Decimal field gets the same fixed precision 23 and scale 2, whatever the
            // property's own settings are; other types keep 0 for both.
            if ("Decimal".equals(field.getFieldType())) {
                field.setPrecision(23);
                field.setScale(2);
            }
            // Combo items and the referenced base entity are copied only for those property kinds;
            // for other fields they stay null.
            if (property instanceof ComboProp) {
                field.setComboItems(((ComboProp) property).getComboItems());
            }
            if (property instanceof BasedataProp) {
                field.setBaseEntityId(((BasedataProp) property).getBaseEntityId());
            }
            fieldList.add(field);
        }
        entityInfo.setFieldList(fieldList);
        return entityInfo;
    }

    private static String localeValue(LocaleString localeString, String defaultValue) {
        if (localeString == null || localeString.getLocaleValue() == null) {
            return defaultValue;
        }
        return localeString.getLocaleValue();
    }

    private static String getFieldType(IDataEntityProperty property) {
        // Checks run from the specific kinds down: MulComboProp comes before ComboProp, so a
        // property matching both is reported as MulCombo; base data and boolean follow, and only
        // then the Java value type.
        if (property instanceof MulComboProp) {
            return "MulCombo";
        }
        if (property instanceof ComboProp) {
            return "Combo";
        }
        if (property instanceof BasedataProp) {
            return "Basedata";
        }
        if (property instanceof BooleanProp) {
            return "Boolean";
        }
        // A property with no value type, or with one not matched below (for example String), is
        // reported as Text.
        Class<?> type = property.getPropertyType();
        if (type == null) {
            return "Text";
        }
        if (BigDecimal.class.isAssignableFrom(type)) {
            return "Decimal";
        }
        if (Date.class.isAssignableFrom(type)) {
            // Date-valued properties are split by the property class's simple name: a name
            // containing "DateTime" gives DateTime, any other gives Date.
            return property.getClass().getSimpleName().contains("DateTime") ? "DateTime" : "Date";
        }
        // Both the boxed and the primitive int and long types are recognized.
        if (Integer.class == type || int.class == type) {
            return "Integer";
        }
        if (Long.class == type || long.class == type) {
            return "Long";
        }
        return "Text";
    }

    /**
     * 查找实体（含分录）中的字段
     */
    public static IDataEntityProperty findProp(String entityId, String fieldName) {
        return EntityMetadataCache.getDataEntityType(entityId).findProperty(fieldName);
    }

    /**
     * 实体全部字段（表头字段及“分录.字段”），逗号分隔，用于load/query
     */
    public static String getAllSubFieldString(String entityId) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, EntityType> entity : mainType.getAllEntities().entrySet()) {
            // getAllEntities includes the main entity under its own name, whose fields get no
            // prefix, while entry fields get the entry key as prefix; e.g. header billno plus
            // entry entryentity holding amount gives "billno,entryentity.amount".
            String prefix = entity.getKey().equals(mainType.getName()) ? "" : entity.getKey() + ".";
            for (IDataEntityProperty property : entity.getValue().getProperties()) {
                // The EntryProp on the parent is skipped; its fields are listed when the loop
                // reaches the entry's own entity type.
                if (!(property instanceof EntryProp)) {
                    fields.add(prefix + property.getName());
                }
            }
        }
        return String.join(",", fields);
    }

    /**
     * 查询用的全部字段，同getAllSubFieldString
     */
    public static String getAllFieldToQuery(String entityId) {
        return getAllSubFieldString(entityId);
    }
}
