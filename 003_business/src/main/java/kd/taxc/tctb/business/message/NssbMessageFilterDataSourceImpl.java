/*
 * Builds tax-filing reminder data from the rule entries of a message task. filterDataSource loads
 * each entry's data source with its saved condition, after parseNDayFilter turns any "last N days"
 * row into a dated upper bound. It then narrows each later source to the orgs found by the
 * previous one and groups the rows per org with mergeMap, keeping only orgs that have rows in
 * every source. getMessageReceiver gathers user ids for one org, and buildRemindTaskDto turns that
 * org's taxable-listing rows into DTOs whose combo captions come from the static allComboitems
 * map.
 */
package kd.taxc.tctb.business.message;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.metadata.MetadataUtil;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.FilterBuilderUtils;
import kd.taxc.tctb.business.org.OrgService;

/**
 * 纳税申报消息提醒的数据源过滤
 * 申报清单中对应的字段以及状态在此类中维护
 */
public class NssbMessageFilterDataSourceImpl implements IMessageFilterDataSource {

    // 申报清单数据表名
    public static final String BDTAXR_TAXABLE_LISTING = "bdtaxr_taxable_listing";
    // 申报清单各下拉字段的选项，key为字段名
    public static Map<String, List<ValueMapItem>> allComboitems = getAllComboitems();
    /**
     * Used only when the task's role type is "position", to look up person names for an org.
     */
    private OrgService orgService = new OrgService();

    /**
     * 过滤指定组织内符合过滤条件的数据源行
     *
     * @return 用于消息发送的过滤数据
     * key(key为组织id),value(value为组织下的数据源以及数据行)
     * 外层key表示组织id， 里层key表示数据源， 里层list<DynamicObject>为对应数据源的数据行
     **/
    @Override
    public Map<Long, Map<String, List<DynamicObject>>> filterDataSource(DynamicObject task) {
        //外层key表示组织id，里层key表示数据源，里层list<DynamicObject>为对应数据源的数据行
        Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(16);
        // The loop below only runs when there is at least one rule entry; with none, the empty
        // result is returned.
        DynamicObjectCollection ruleentryentity = task.getDynamicObjectCollection("ruleentryentity");
        if (ruleentryentity == null || ruleentryentity.isEmpty()) {
            return result;
        }

        Map<String, List<DynamicObject>> map = new HashMap<>(16);
        List<Long> lastOrgIds = new ArrayList<>();
        // Order matters: each entry after the first is limited to the org ids of the rows loaded
        // just before it, so the sources form a chain of org filters.
        for (int i = 0; i < ruleentryentity.size(); i++) {
            // 查询所有数据:跨表连接使用org作为关联
            DynamicObject dynamicObject = ruleentryentity.get(i);
            DynamicObject table = dynamicObject.getDynamicObject("table");
            String tableName = table.getString("name");
            String conditionjson = dynamicObject.getString("conditionjson");

            // 解析系统时间设置的动态日期
            QFilter qFilter = FilterBuilderUtils.buildFilter(parseNDayFilter(conditionjson),tableName);
            // 设置跨表连接过滤条件:当前数据源为第二个开始的数据源是进行过滤
            if (i > 0) {
                // lastOrgIds holds one id per loaded row, so it can repeat an org; the IN filter
                // is unaffected by repeats.
                QFilter orgFilter = new QFilter("org.id", QCP.in, lastOrgIds);
                qFilter = qFilter.and(orgFilter);
            }

            // Loads every field of the table via MetadataUtil.getAllSubFieldString, so the DTO
            // builder can later read org, tax category, dates and status fields from the rows.
            DynamicObject[] load = BusinessDataServiceHelper.load(tableName, MetadataUtil.getAllSubFieldString(tableName), new QFilter[]{qFilter});
            if (load != null && load.length > 0) {
                // 保存组织id
                lastOrgIds = Arrays.stream(load).map(s -> s.getDynamicObject("org").getLong("id")).collect(Collectors.toList());
                map.put(tableName, Arrays.stream(load).collect(Collectors.toList()));
            } else {
                // A source with no rows clears everything gathered so far, and lastOrgIds keeps
                // its old value. Later entries alone can never fill every source for an org, so
                // the size check below then removes every org.
                map = new HashMap<>(16);
            }
        }

        // Example with two entries: A gives rows for orgs 1 and 2, and B, filtered to those orgs,
        // gives a row for org 1. mergeMap yields {1:{A,B}, 2:{A}}. Org 2 has 1 source against 2
        // entries, so only org 1 is kept.
        result = mergeMap(map);
        // 只保留所有数据源都有数据的组织
        Iterator<Map.Entry<Long, Map<String, List<DynamicObject>>>> iterator = result.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Map<String, List<DynamicObject>>> entry = iterator.next();
            Map<String, List<DynamicObject>> value = entry.getValue();
            // Compares the number of distinct table names with the number of entries. If two
            // entries use the same table, their rows share one key, so no org can reach the count.
            if (value.size() != ruleentryentity.size()) {
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * Rewrites each LASTNDAYS row as LESSOREQUAL against the date DateUtils.addDay gives for now
     * and N. With N "7", a row passes when its date is no later than that date. Only the first
     * value of the row is read, and Integer.parseInt throws NumberFormatException if it is not a
     * whole number.
     */
    private String parseNDayFilter(String conditionjson) {
        FilterCondition filterCondition = FilterBuilderUtils.buildFilterCondition(conditionjson);
        boolean parse = false;
        for (SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
            if (CompareTypeEnum.LASTNDAYS.getId().equals(simpleFilterRow.getCompareType())) {
                // 最近N天的天数
                FilterValue value = simpleFilterRow.getValue().get(0);
                String nday = (String)value.getValue();
                // 转为小于等于比较
                simpleFilterRow.setCompareType(CompareTypeEnum.LESSOREQUAL.getId());

                // 设置date参数
                FilterValue lessOrEqualValue = new FilterValue();
                lessOrEqualValue.setValue(DateUtils.addDay(new Date(), Integer.parseInt(nday)));
                simpleFilterRow.setValue(Collections.singletonList(lessOrEqualValue));
                parse = true;
            }
        }

        // Re-serializes only when a row was rewritten; otherwise the stored JSON is passed on
        // untouched.
        return parse ? filterConditionToJson(filterCondition) : conditionjson;
    }

    /**
     * Turns the modified FilterCondition back into JSON for FilterBuilderUtils.buildFilter. It
     * uses a DcJsonSerializer bound to the DynamicFormModel domain model type, with the binder's
     * write-inherit flag set.
     */
    private String filterConditionToJson(FilterCondition filterCondition) {
        String modelType =  "DynamicFormModel";
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        binder.setWriteInheritFlag(true);

        Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
        return SerializationUtils.toJsonString(filterConditionMap);

    }

    /**
     * 对数据集进行根据组织为维度进行dto转换
     *
     * @return key为组织id
     **/
    private Map<Long, Map<String, List<DynamicObject>>> mergeMap(Map<String, List<DynamicObject>> map) {
        // Groups rows by the id of their org reference. A row's org must be set, or
        // getDynamicObject("org").getLong fails. Within one org, rows keep their table's load
        // order.
        Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            String tableName = entry.getKey();
            List<DynamicObject> values = entry.getValue();
            for (DynamicObject dynamicObject : values) {
                long orgId = dynamicObject.getDynamicObject("org").getLong("id");
                if (!result.containsKey(orgId)) {
                    Map<String, List<DynamicObject>> innerMap = new HashMap<>(16);
                    innerMap.put(tableName, Lists.newArrayList(dynamicObject));
                    result.put(orgId, innerMap);
                } else {
                    Map<String, List<DynamicObject>> innerMap = result.get(orgId);
                    List<DynamicObject> list = innerMap.get(tableName);
                    if (list == null) {
                        innerMap.put(tableName, Lists.newArrayList(dynamicObject));
                    } else {
                        list.add(dynamicObject);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 根据组织获取具有指定种类的角色的用户集合
     *
     * @return 具体角色的用户id
     **/
    @Override
    public Set<Long> getMessageReceiver(Long orgId, DynamicObject task) {
        // A set, so a user who is both a cc user and a role member is counted once.
        Set<Long> result = new HashSet<>();
        String roletype = task.getString("roletype");
        //根据抄送人添加消息提醒人
        DynamicObjectCollection ccusers = task.getDynamicObjectCollection("ccuser");
        if (!CollectionUtils.isEmpty(ccusers)) {
            // Cc users are added for every role type; an unrecognised role type yields only these.
            ccusers.stream().forEach(s -> result.add(s.getLong("fbasedataid_id")));
        }
        //根据角色添加消息提醒人
        if ("common".equals(roletype)) { //通用角色
            DynamicObjectCollection commsysrole = task.getDynamicObjectCollection("commsysrole");
            if (!CollectionUtils.isEmpty(commsysrole)) {
                // Common role ids are read as strings here, while business role ids below are read
                // as longs.
                List<String> commsysroleIds = commsysrole.stream().map(s -> s.getString("fbasedataid_id")).collect(Collectors.toList());
                DynamicObjectCollection userObjs = QueryServiceHelper.query("perm_userrole", "user.id as userId",
                        new QFilter[]{new QFilter("org", QCP.equals, orgId), new QFilter("role", QCP.in, commsysroleIds)});
                if (!CollectionUtils.isEmpty(userObjs)) {
                    userObjs.stream().forEach(s -> result.add(s.getLong("userId")));
                }
            }
        } else if ("biz".equals(roletype)) { //业务角色
            DynamicObjectCollection bizsysrole = task.getDynamicObjectCollection("bizsysrole");
            if (!CollectionUtils.isEmpty(bizsysrole)) {
                List<Long> bizsysroleIds = bizsysrole.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toList());
                // Narrows the task's business roles to those assigned to this org.
                DynamicObjectCollection bizRoleObjs = QueryServiceHelper.query("perm_bizrole", "id",
                        new QFilter[]{new QFilter("bizroleorg.org.id", QCP.equals, orgId), new QFilter("id", QCP.in, bizsysroleIds)});
                if (!CollectionUtils.isEmpty(bizRoleObjs)) {
                    // When the org query returns no roles, the task's own role ids are left in
                    // place and used as they are in the user query.
                    bizsysroleIds = bizRoleObjs.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                }

                DynamicObjectCollection userObjs = QueryServiceHelper.query("perm_userbizrole", "user.id as userId",
                        new QFilter[]{new QFilter("bizrole", QCP.in, bizsysroleIds)});
                if (!CollectionUtils.isEmpty(userObjs)) {
                    userObjs.stream().forEach(s -> result.add(s.getLong("userId")));
                }
            }
        } else if ("position".equals(roletype)) { // 岗位
            // Position recipients are matched to users by name via the names OrgService returns
            // for the org.
            List<String> names = orgService.getPersonNames(orgId, roletype);
            DynamicObjectCollection userObjs = QueryServiceHelper.query("bos_user", "id",
                    new QFilter[]{new QFilter("name", QCP.in, names)});
            if (!CollectionUtils.isEmpty(userObjs)) {
                userObjs.stream().forEach(s -> result.add(s.getLong("id")));
            }
        }
        return result;
    }

    /**
     * 构建提醒 dto信息
     *
     * @return dto实例集合
     **/
    @Override
    public List<? super RemindTaskRequest> buildRemindTaskDto(Long orgId, DynamicObject task, Map<String, List<DynamicObject>> values) {
        List<? super RemindTaskRequest> list = new ArrayList<>(16);
        // Only taxable-listing rows produce reminders; values holding only other sources give an
        // empty list.
        if (!values.containsKey(BDTAXR_TAXABLE_LISTING)) {
            return list;
        }
        List<DynamicObject> dynamicObjects = values.get(BDTAXR_TAXABLE_LISTING);
        for (DynamicObject dynamicObject : dynamicObjects) {
            RemindTaskDto remindTaskDto = new RemindTaskDto();
            remindTaskDto.setTaskId(task.getLong("id"));
            remindTaskDto.setOrgId(String.valueOf(orgId));
            //提醒类型
            remindTaskDto.setRemindType(task.getString("remindtype"));
            // Null references such as org, tax category, tax authority or template become empty
            // strings instead of throwing.
            remindTaskDto.setOrgName(Optional.ofNullable(dynamicObject.getDynamicObject("org")).map(s -> s.getString("name")).orElse(""));
            remindTaskDto.setOrgNumber(Optional.ofNullable(dynamicObject.getDynamicObject("org")).map(s -> s.getString("number")).orElse(""));
            //税种
            remindTaskDto.setTaxtype(Optional.ofNullable(dynamicObject.getDynamicObject("taxcatetory")).map(s -> s.getString("name")).orElse(""));
            //属期信息
            remindTaskDto.setSkssqq(DateUtils.format(dynamicObject.getDate("skssqq")));
            remindTaskDto.setSkssqz(DateUtils.format(dynamicObject.getDate("skssqz")));
            //税务机关名称
            remindTaskDto.setTaxofficeName(Optional.ofNullable(dynamicObject.getDynamicObject("taxauthority")).map(s -> s.getString("name")).orElse(""));
            //申报表信息
            remindTaskDto.setSbbBillno(dynamicObject.getString("sbbno"));
            //草稿状态名称
            remindTaskDto.setDraftStatusName(getItemName(dynamicObject, "draftstatus"));
            //申报表状态
            remindTaskDto.setSbbStatusName(getItemName(dynamicObject, "declarestatus"));
            //缴款状态名称
            remindTaskDto.setPayStatusName(getItemName(dynamicObject, "paystatus"));
            //草稿类型名称
            remindTaskDto.setDraftTypeName(getItemName(dynamicObject, "dgcategory"));
            //申报表类型名称
            remindTaskDto.setSbbTypeName(getItemName(dynamicObject, "sbbcategory"));
            //模板名称
            remindTaskDto.setTemplateName(Optional.ofNullable(dynamicObject.getDynamicObject("templatetype")).map(s -> s.getString("name")).orElseGet(() -> ""));
            // One DTO per listing row, so an org with several pending filings gets several
            // entries.
            list.add(remindTaskDto);
        }
        return list;
    }

    /**
     * Runs once when the class is initialised, through the static field, so a metadata lookup
     * failure surfaces at class load. Keys are field names, values the option lists of bill-status
     * and combo fields.
     */
    private static Map<String, List<ValueMapItem>> getAllComboitems() {
        Map<String, List<ValueMapItem>> map = new HashMap<>(16);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(BDTAXR_TAXABLE_LISTING);
        for (IDataEntityProperty property : mainEntityType.getProperties()) {
            if (property instanceof BillStatusProp) {
                map.put(property.getName(), ((BillStatusProp) property).getComboItems());
            }
            if (property instanceof ComboProp) {
                map.put(property.getName(), ((ComboProp) property).getComboItems());
            }
        }
        return map;
    }

    private String getItemName(DynamicObject dynamicObject, String property) {
        // Compares each option's value with the field's stored string and returns the first
        // matching caption. A field with no option list or no matching value gives "".
        Optional<ValueMapItem> optional = Optional.ofNullable(allComboitems.get(property)).flatMap(s -> s.stream().filter(a -> a.getValue().equals(dynamicObject.getString(property))).findFirst());
        return optional.isPresent() ? optional.get().getName().toString() : "";
    }
}
