/*
 * Holds an entity's id, display name and header field list as built by MetadataUtil.getEntityById,
 * and can join the field ids into a query field string.
 */
package kd.taxc.common.metadata.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 实体信息：实体标识、名称及表头字段
 */
public class EntityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityId;
    private String entityName;
    /**
     * Starts as an empty list, so getAllFields returns "" on a new instance; setting the list to
     * null makes getAllFields throw NullPointerException.
     */
    private List<EntityField> fieldList = new ArrayList<>();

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

    public List<EntityField> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<EntityField> fieldList) {
        this.fieldList = fieldList;
    }

    /**
     * 全部字段标识，逗号分隔，可直接作为查询字段
     */
    public String getAllFields() {
        // Joins the ids in list order, e.g. fields billno and org give "billno,org".
        return fieldList.stream().map(EntityField::getFieldId).collect(Collectors.joining(","));
    }
}
