/*
 * Turns the JSON saved by a filter control into a FilterCondition, and then into a QFilter for a
 * given entity. buildFilter first parses the JSON through buildFilterCondition. It then hands the
 * rows, together with the entity's metadata, to the platform FilterBuilder. An empty condition at
 * either stage yields the always-true filter 1=1, so callers can combine the result without
 * checking for null.
 */
package kd.taxc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

import org.apache.commons.lang3.StringUtils;

/**
 * 过滤条件工具类：把过滤控件保存的条件JSON转为FilterCondition或QFilter
 */
public class FilterBuilderUtils {

    private FilterBuilderUtils() {
    }

    /**
     * 条件JSON（过滤控件序列化结果）转为FilterCondition，为空时返回空条件
     */
    public static FilterCondition buildFilterCondition(String conditionJson) {
        if (StringUtils.isBlank(conditionJson)) {
            return new FilterCondition();
        }
        Map<String, Object> filterConditionMap = (Map<String, Object>) SerializationUtils.fromJsonString(conditionJson,
                Map.class);
        // Both the condition type and its row type are registered, so the serializer can rebuild
        // the nested filter rows from the map.
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        return (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
    }

    /**
     * 条件JSON按实体元数据解析为QFilter，无条件时返回恒真条件 1=1
     */
    public static QFilter buildFilter(String conditionJson, String entityNumber) {
        FilterCondition filterCondition = buildFilterCondition(conditionJson);
        if (filterCondition.getFilterRow() == null || filterCondition.getFilterRow().isEmpty()) {
            return new QFilter("1", "=", 1);
        }
        // Field names in the rows are resolved against this entity's metadata when the filter is
        // built.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        QFilter qFilter = filterBuilder.getQFilter();
        return qFilter == null ? new QFilter("1", "=", 1) : qFilter;
    }
}
