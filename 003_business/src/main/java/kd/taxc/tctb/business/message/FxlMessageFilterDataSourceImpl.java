/*
 * Builds reminder data from risk run results. For each rule entry of a task it loads the matching
 * rows and keeps those whose period lies within one calendar year and whose result is empty or not
 * above zero. It then groups them by organisation and table and drops organisations that lack a
 * list for every entry. For each remaining list with fewer than five rows, it keeps only rows that
 * form runs of consecutive monthly start dates. getMessageReceiver resolves which users receive a
 * message for an organisation, and buildRemindTaskDto turns that organisation's risk-result rows
 * into reminder DTOs.
 */
package kd.taxc.tctb.business.message;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.metadata.MetadataUtil;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.FilterBuilderUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.org.OrgService;

/**
 * 风险运行结果中自然年内0申报或负申报的消息过滤数据源
 */
public class FxlMessageFilterDataSourceImpl implements IMessageFilterDataSource {
    private static final Log logger = LogFactory.getLog(FxlMessageFilterDataSourceImpl.class);
    /**
     * buildRemindTaskDto reads only the list stored under this table name, so rows from other
     * tables never become reminders.
     */
    public static final String TCTRC_RISK_RUN_RESULT = "tctrc_risk_run_result";
    private OrgService orgService=new OrgService();

    @Override
    public Map<Long, Map<String,List<DynamicObject>>> filterDataSource(DynamicObject task) {
        Map<Long, Map<String,List<DynamicObject>>> result=new HashMap<>(16);
        // A task with no rule entries yields an empty map, so no organisation gets a message.
        DynamicObjectCollection ruleentryentity = task.getDynamicObjectCollection("ruleentryentity");
        if(ruleentryentity==null||ruleentryentity.isEmpty()){
            return result;
        }

        //Map<table,List<DynamicObject>>
        Map<String,List<DynamicObject>> map=new HashMap<>(16);
        for(int i=0;i<ruleentryentity.size();i++){
            DynamicObject dynamicObject = ruleentryentity.get(i);
            DynamicObject table = dynamicObject.getDynamicObject("table");
            String tableName = table.getString("name");
            String conditionjson = dynamicObject.getString("conditionjson");
            // Last-N-days conditions are turned into a fixed date bound before the filter is
            // built, and only risks of type "1" are loaded.
            QFilter qFilter = FilterBuilderUtils.buildFilter(parseNDayFilter(conditionjson), tableName);
            qFilter.and(new QFilter("risk.risktype","=","1"));
            // Rows come sorted by startdate ascending, with all subfields loaded, so the later
            // checks can read runorg, risk, result and the period dates.
            DynamicObject[] load = BusinessDataServiceHelper.load(tableName, MetadataUtil.getAllSubFieldString(tableName), new QFilter[]{qFilter}, "startdate asc");
            logger.info("最初始数据总条数为: "+load.length );
            if(EmptyCheckUtils.isNotEmpty(load)){
                List<DynamicObject> dynamicObjects = Arrays.stream(load).filter(this::checkZeroAndLessthanZero).collect(Collectors.toList());
                logger.info("自然年内0申报或者负申报数据条数为: "+dynamicObjects.size() );
                // The list is stored as an ArrayList because the continuity step clears and
                // refills these lists in place.
                map.put(tableName,new ArrayList<>(dynamicObjects));
            }else{
                map=new HashMap<>(16);
            }
        }
        //合并map
        result = mergeMap(map);
        //删除不符合数据
        removeNoData(result,ruleentryentity);

        //检查连续性
        for(Map.Entry<Long, Map<String, List<DynamicObject>>> entry : result.entrySet()){
            Map<String, List<DynamicObject>> values = entry.getValue();
            for(Map.Entry<String, List<DynamicObject>> entry1 : values.entrySet()){
                List<DynamicObject> resultList = entry1.getValue();
                //>=5条,数据全部保留
                if(resultList.size()>=5){
                    logger.info("自然年内0申报或者负申报数据条数大于等于5条，为 "+resultList.size());
                    continue;
                }
                logger.info("自然年内0申报或者负申报数据条数小于5条，为 "+resultList.size());
                // Indexes rows by start date so the following month can be found directly. Two
                // rows with the same startdate share one key, and the later one wins.
                Map<Date, DynamicObject> tempMap=new HashMap<>(16);
                for (DynamicObject dynamic:resultList){
                    tempMap.put(dynamic.getDate("startdate"),dynamic);
                }
                //若有连续2个月及以上满足条件
                boolean isflag=false;
                List<DynamicObject> allList=new ArrayList<>(16);
                for (DynamicObject dynamic:resultList){
                    // A row counts only when another row's startdate equals this startdate plus
                    // exactly one month. For starts in Jan, Feb, Mar and May, Jan finds Feb and
                    // Mar but not Apr. Feb then finds Mar, while Mar and May find no next month.
                    // The list collects Jan, Feb, Mar, Feb, Mar.
                    DynamicObject dy = tempMap.get(DateUtils.addMonth(dynamic.getDate("startdate"), 1));
                    if (EmptyCheckUtils.isNotEmpty(dy)){
                        isflag=true;
                        allList.add(dynamic);
                        allList.add(dy);
                        DynamicObject dy3 = tempMap.get(DateUtils.addMonth(dynamic.getDate("startdate"), 2));
                        if (EmptyCheckUtils.isNotEmpty(dy3)){
                            allList.add(dy3);
                            DynamicObject dy4 = tempMap.get(DateUtils.addMonth(dynamic.getDate("startdate"), 3));
                            if (EmptyCheckUtils.isNotEmpty(dy4)){
                                allList.add(dy4);
                                // Once a four-month run is found, scanning stops, since the list
                                // holds at most four rows here.
                                break;
                            }
                        }
                    }
                }
                if (isflag){
                    logger.info("自然年内0申报或者负申报数据存在两个或者以上连续,时间分别为:"+allList.stream().distinct().map(s -> s.getDate("startdate")).collect(Collectors.toList()));
                    resultList.clear();
                    // distinct removes the same row objects added twice by overlapping runs, so
                    // the example above keeps Jan, Feb and Mar.
                    resultList.addAll(allList.stream().distinct().collect(Collectors.toList()));
                }else {
                    logger.info("自然年内0申报或者负申报数据不存在两个或者以上连续");
                    // The organisation keeps its table key but now has an empty list, so
                    // buildRemindTaskDto builds nothing for it.
                    resultList.clear();
                }
            }
        }
        return result;
    }

    /**
     * Compares the number of table keys with the number of rule entries, so an organisation stays
     * only when it has rows in as many distinct tables as there are entries.
     */
    private void removeNoData(Map<Long, Map<String, List<DynamicObject>>> result,DynamicObjectCollection ruleentryentity) {
        Iterator<Map.Entry<Long, Map<String, List<DynamicObject>>>> iterator = result.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Long, Map<String, List<DynamicObject>>> entry = iterator.next();
            Map<String, List<DynamicObject>> value = entry.getValue();
            if(value.size()!=ruleentryentity.size()){
                iterator.remove();
            }
        }
    }

    /**
     * A row qualifies when startdate and enddate fall in the same year and its result is either
     * empty or numeric and at most zero. For example, "0" qualifies, while "abc" and the text
     * "null" do not.
     */
    private boolean checkZeroAndLessthanZero(DynamicObject s) {
            Date startDate = s.getDate("startdate");
            Date endDate = s.getDate("enddate");
            int startYear = DateUtils.getYearOfDate(startDate);
            int endYear = DateUtils.getYearOfDate(endDate);
            //同一年
           return  startYear==endYear&&(EmptyCheckUtils.isEmpty(s.getString("result"))||(isNotNullNumber(s)&&s.getBigDecimal("result").compareTo(BigDecimal.ZERO)<=0));

    }


    private boolean isNotNullNumber(DynamicObject s) {
        // Guards the getBigDecimal call in checkZeroAndLessthanZero, so it runs only on a
        // non-empty, non-"null", numeric result string.
        return EmptyCheckUtils.isNotEmpty(s.getString("result")) && !"null".equals(s.getString("result")) && StringUtil.isNumeric(s.getString("result"));
    }

    /**
     * Every LASTNDAYS row becomes a less-or-equal comparison against the current date plus N days.
     * For example, N = "30" yields a bound of today + 30 days. A non-integer N makes
     * Integer.parseInt throw. If no row was rewritten, the original JSON is returned untouched.
     */
    private String parseNDayFilter(String conditionjson) {
        FilterCondition filterCondition = FilterBuilderUtils.buildFilterCondition(conditionjson);
        boolean parse = false;
        for (SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
            if (CompareTypeEnum.LASTNDAYS.getId().equals(simpleFilterRow.getCompareType())) {
                String nday = (String) simpleFilterRow.getValue().get(0).getValue();
                simpleFilterRow.setCompareType(CompareTypeEnum.LESSOREQUAL.getId());
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(DateUtils.addDay(new Date(), Integer.parseInt(nday)));
                simpleFilterRow.setValue(Collections.singletonList(filterValue));
                parse = true;
            }
        }
        return parse ? filterConditionToJson(filterCondition) : conditionjson;
    }

    /**
     * Serialises the changed condition back to JSON through a DynamicFormModel binder, so
     * FilterBuilderUtils.buildFilter can read it the same way it reads the stored conditionjson.
     */
    private String filterConditionToJson(FilterCondition filterCondition) {
        String modelType = "DynamicFormModel";
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        binder.setWriteInheritFlag(true);
        Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
        return SerializationUtils.toJsonString(filterConditionMap);
    }

    /**
     * Each row must carry a runorg, because its id becomes the outer key. The first row of an
     * organisation creates its inner map, and later rows append to the list for their table or
     * create it. Rows from tables t1 and t2 for org 7 end up under result[7][t1] and
     * result[7][t2].
     */
    private Map<Long, Map<String,List<DynamicObject>>> mergeMap(Map<String,List<DynamicObject>> map) {
        //Map<key=组织id,Map<key=表,List<value>>
        Map<Long, Map<String,List<DynamicObject>>> result=new HashMap<>(16);
        for(Map.Entry<String, List<DynamicObject>>entry : map.entrySet()){
            String tableName = entry.getKey();
            List<DynamicObject> values = entry.getValue();
            for (DynamicObject dynamicObject:values){
                long orgId = dynamicObject.getDynamicObject("runorg").getLong("id");
                if(!result.containsKey(orgId)){
                    Map<String,List<DynamicObject>> innerMap=new HashMap<>(16);
                    innerMap.put(tableName, Lists.newArrayList(dynamicObject));
                    result.put(orgId,innerMap);
                }else{
                    Map<String,List<DynamicObject>> innerMap = result.get(orgId);
                    List<DynamicObject> list = innerMap.get(tableName);
                    if(list==null){
                        innerMap.put(tableName,Lists.newArrayList(dynamicObject));
                    }else{
                        list.add(dynamicObject);
                    }
                }

            }
        }

        return result;
    }

    @Override
    public Set<Long> getMessageReceiver(Long orgId, DynamicObject task) {
        Set<Long> result=new HashSet<>();
        String roletype = task.getString("roletype");
        //抄送人
        DynamicObjectCollection ccusers = task.getDynamicObjectCollection("ccuser");
        if(!CollectionUtils.isEmpty(ccusers)){
            ccusers.stream().forEach(s->result.add(s.getLong("fbasedataid_id")));
        }
        if ("common".equals(roletype)){
            //通用角色
            DynamicObjectCollection  commsysrole = task.getDynamicObjectCollection("commsysrole");
            if (!CollectionUtils.isEmpty(commsysrole)){
                List<String> commsysroleIds = commsysrole.stream().map(s -> s.getString("fbasedataid_id")).collect(Collectors.toList());
                // For common roles, only user-role assignments made for this organisation count.
                DynamicObjectCollection userObjs = QueryServiceHelper.query("perm_userrole", "user.id as userId", new QFilter[]{new QFilter("org", "=", orgId),new QFilter("role", "in", commsysroleIds)});
                if(!CollectionUtils.isEmpty(userObjs)){
                    userObjs.stream().forEach(s->result.add(s.getLong("userId")));
                }
            }
        }else if ("biz".equals(roletype)){
            //业务角色
            DynamicObjectCollection bizsysrole = task.getDynamicObjectCollection("bizsysrole");
            if (!CollectionUtils.isEmpty(bizsysrole)){
                List<Long> bizsysroleIds = bizsysrole.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toList());
                //按组织过滤业务角色,查到时以查询结果为准
                DynamicObjectCollection bizRoleObjs = QueryServiceHelper.query("perm_bizrole", "id", new QFilter[]{new QFilter("bizroleorg.org.id", "=", orgId),new QFilter("id", "in", bizsysroleIds)});
                if(!CollectionUtils.isEmpty(bizRoleObjs)){
                    bizsysroleIds=bizRoleObjs.stream().map(s->s.getLong("id")).collect(Collectors.toList());
                }
                DynamicObjectCollection userObjs = QueryServiceHelper.query("perm_userbizrole", "user.id as userId", new QFilter[]{new QFilter("bizrole", "in", bizsysroleIds)});
                if(!CollectionUtils.isEmpty(userObjs)){
                    userObjs.stream().forEach(s->result.add(s.getLong("userId")));
                }
            }
        }else if ("position".equals(roletype)){
             //岗位
             List<String> names = orgService.getPersonNames(orgId, roletype);
             DynamicObjectCollection  userObjs = QueryServiceHelper.query("bos_user", "id", new QFilter[]{new QFilter("name", "in", names)});
            if(!CollectionUtils.isEmpty(userObjs)){
                userObjs.stream().forEach(s->result.add(s.getLong("id")));
            }

        }
        return result;
    }

    @Override
    public List<? super RemindTaskRequest>  buildRemindTaskDto(Long orgId, DynamicObject task, Map<String, List<DynamicObject>> values) {
        logger.info("进入发送通知组装数据阶段开始前: 组织为:"+orgId);
        List<? super RemindTaskRequest> list=new ArrayList<>(16);
        if(!values.containsKey(TCTRC_RISK_RUN_RESULT)){
            return list;
        }
        List<DynamicObject> dynamicObjects = values.get(TCTRC_RISK_RUN_RESULT);
        for(DynamicObject dynamicObject:dynamicObjects){
            RiskReminderTaskDto remindTaskDto=new RiskReminderTaskDto();
            remindTaskDto.setTaskId(task.getLong("id"));
            remindTaskDto.setOrgId(String.valueOf(orgId));
            remindTaskDto.setRemindType(task.getString("remindtype"));
            remindTaskDto.setOrgName(Optional.ofNullable(dynamicObject.getDynamicObject("runorg")).map(s->s.getString("name")).orElse(""));
            remindTaskDto.setOrgNumber(Optional.ofNullable(dynamicObject.getDynamicObject("runorg")).map(s->s.getString("number")).orElse(""));
            remindTaskDto.setSkssqq(DateUtils.format(dynamicObject.getDate("startdate")));
            remindTaskDto.setSkssqz(DateUtils.format(dynamicObject.getDate("enddate")));
            remindTaskDto.setRiskName(Optional.ofNullable(dynamicObject.getDynamicObject("risk")).map(s->s.getString("name")).orElse(""));
            remindTaskDto.setRiskNumber(Optional.ofNullable(dynamicObject.getDynamicObject("risk")).map(s->s.getString("number")).orElse(""));
            list.add(remindTaskDto);
            logger.info("发送通知组装数据阶段进行中: 组织为:"+orgId+",taskid:"+task.getLong("id")+",remindType:"+task.getString("remindtype")+",startdate:"+DateUtils.format(dynamicObject.getDate("startdate"))+",enddate:"+DateUtils.format(dynamicObject.getDate("enddate"))+",riskName:"+Optional.ofNullable(dynamicObject.getDynamicObject("risk")).map(s->s.getString("name")).orElse("")+",riskNumber:"+Optional.ofNullable(dynamicObject.getDynamicObject("risk")).map(s->s.getString("number")).orElse(""));

        }
        logger.info("进入发送通知组装数据阶段结束后: "+"累计需要发送的数据条数为:"+list.size());
        return list;
    }

    /**
     * 获取风险运行结果的所有单据状态及下拉字段选项
     */
    private static Map<String, List<ValueMapItem>> getAllComboitems() {
        Map<String, List<ValueMapItem>> map = new HashMap<>(16);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(TCTRC_RISK_RUN_RESULT);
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


}
