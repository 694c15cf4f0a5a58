/*
 * Serializable description of one entity field: the owning entity, the identifier and display
 * name, a type label, and type-specific details such as size, combo items and the referenced base
 * entity. MetadataUtil.getEntityById fills the entity, identity, type, Decimal precision and
 * scale, combo items and base entity id, and leaves the other properties for other callers to set.
 * It is a plain bean with no validation.
 */
package kd.taxc.common.metadata.domain;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * 实体字段信息
 */
public class EntityField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 所属实体标识
     */
    private String entityId;
    /**
     * 所属实体名称
     */
    private String entityName;
    /**
     * 字段标识
     */
    private String fieldId;
    /**
     * 字段名称
     */
    private String fieldName;
    /**
     * 字段类型：Text、Decimal、Integer、Long、Date、DateTime、Boolean、Combo、MulCombo、Basedata、MulBasedata等
     */
    private String fieldType;
    /**
     * The numeric size properties default to 0 when not set, and MetadataUtil never sets
     * maxLength.
     */
    private int maxLength;
    /**
     * For Decimal fields MetadataUtil sets precision 23 and scale 2; other field types keep 0.
     */
    private int precision;
    private int scale;
    /**
     * 下拉项
     */
    private List<ValueMapItem> comboItems;
    /**
     * 基础资料字段引用的实体标识
     */
    private String baseEntityId;
    /**
     * 基础资料显示属性
     */
    private String displayProp;
    /**
     * 二维表类型序号及名称
     */
    private String ewblxh;
    private String ewblName;
    /**
     * 显示格式
     */
    private String format;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * MetadataUtil compares this label as an exact string, as it does with "Decimal" when choosing
     * precision and scale.
     */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Returns the list held by the field, which for combo fields is whatever
     * ComboProp.getComboItems returned.
     */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEwblxh() {
        return ewblxh;
    }

    public void setEwblxh(String ewblxh) {
        this.ewblxh = ewblxh;
    }

    public String getEwblName() {
        return ewblName;
    }

    public void setEwblName(String ewblName) {
        this.ewblName = ewblName;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
