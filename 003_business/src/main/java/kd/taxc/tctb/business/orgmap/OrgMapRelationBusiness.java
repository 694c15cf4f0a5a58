/*
 * Static lookups around the tax organization mapping: tax categories keyed by a chosen field,
 * mapping relations loaded by group, and rows of the business object that a mapping points at.
 * queryBusinessObject first resolves the mapping object id to an entity number through
 * getEntityNumber and then queries that entity.
 */
package kd.taxc.tctb.business.orgmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 税务组织映射关系 业务类
 */
public class OrgMapRelationBusiness {

    // 税务组织映射关系
    private static final String TCTB_ORGMAPRELATION = "tctb_orgmaprelation";

    // 税种
    private static final String BD_TAXCATEGORY = "bd_taxcategory";

    // 业务对象（实体）
    private static final String BOS_ENTITYOBJECT = "bos_entityobject";

    /**
     * Includes the entry fields so that each loaded relation carries its entry rows with dates,
     * tax category and default flag.
     */
    private static final String ORGMAPRELATION_FIELDS = "id,number,name,useorg,useorg.id,useorg.number,useorg.name,group,group.id,"
            + "entryentity,entryentity.seq,entryentity.businessid,entryentity.businessnumber,entryentity.businessname,"
            + "entryentity.startdate,entryentity.enddate,entryentity.taxcategory,entryentity.isdefault";

    /**
     * 获取税种，以指定字段的值为key
     *
     * @param keyField  作为key的字段，如id、number
     * @param fromCache 是否从缓存读取
     * @return key - 税种（含id、number、name）
     */
    public static Map<String, DynamicObject> getTaxCategoryMap(String keyField, boolean fromCache) {
        Map<String, DynamicObject> taxCategoryMap = new HashMap<>(64);
        String selectFields = "id,number,name";
        // The contains check is a plain substring test. "number" is already present and is not
        // added, while "description" gives "id,number,name,description". A key such as "num" is
        // also seen as present and is not added.
        if (StringUtils.isNotBlank(keyField) && !selectFields.contains(keyField)) {
            selectFields = selectFields + "," + keyField;
        }
        Iterable<DynamicObject> taxCategorys;
        if (fromCache) {
            // A cached read returns a map keyed by primary key, and only its values are used.
            taxCategorys = BusinessDataServiceHelper.loadFromCache(BD_TAXCATEGORY, selectFields, null).values();
        } else {
            taxCategorys = QueryServiceHelper.query(BD_TAXCATEGORY, selectFields, null);
        }
        // A blank key field falls back to id, which is always among the selected fields.
        String key = StringUtils.isBlank(keyField) ? "id" : keyField;
        for (DynamicObject taxCategory : taxCategorys) {
            // Records that share a key value overwrite each other, so the last one read wins. For
            // example, two categories with the same name, keyed by name, leave one entry.
            taxCategoryMap.put(taxCategory.getString(key), taxCategory);
        }
        return taxCategoryMap;
    }

    /**
     * 查询映射组别所映射的业务对象数据
     *
     * @param mapObjectId  映射对象（业务对象）id
     * @param selectFields 查询字段
     * @param filters      过滤条件
     * @return 业务对象数据
     */
    public static DynamicObjectCollection queryBusinessObject(String mapObjectId, String selectFields, QFilter[] filters) {
        // A blank id returns an empty collection instead of running a query.
        if (StringUtils.isBlank(mapObjectId)) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(getEntityNumber(mapObjectId), selectFields, filters);
    }

    /**
     * 根据组别id查询映射关系
     *
     * @param groupIds 组别id
     * @return 映射关系
     */
    public static DynamicObject[] queryOrgMapRelationByGroupIds(List<Long> groupIds) {
        // groupIds goes straight into an "in" filter, and the loaded relations include the entry
        // fields listed above.
        return BusinessDataServiceHelper.load(TCTB_ORGMAPRELATION, ORGMAPRELATION_FIELDS,
                new QFilter[]{new QFilter("group", "in", groupIds)});
    }

    // 业务对象的实体标识：映射对象记录的编码，无记录时映射对象id即为实体标识
    private static String getEntityNumber(String mapObjectId) {
        DynamicObject entityObject = QueryServiceHelper.queryOne(BOS_ENTITYOBJECT, "id,number",
                new QFilter[]{new QFilter("id", "=", mapObjectId)});
        if (entityObject != null && StringUtils.isNotBlank(entityObject.getString("number"))) {
            return entityObject.getString("number");
        }
        // With no entity-object record, or one with a blank number, the id itself is used as the
        // entity number.
        return mapObjectId;
    }
}
