/*
 * Builds and converts flat string-keyed maps for tax report templates, where each key joins an
 * entity id, an ewblxh row value and a field id with "#" for storage or "_" for display. Field
 * metadata from MetadataUtil drives key generation, using the ewblxh field's combo items as rows
 * and skipping the fields in BASE_FIELD_LAST. Template records are chosen by type, period and
 * organisation conditions, with address conditions widened to every lower administrative division.
 * Report data can be deleted, or partly zeroed, across every entity listed on a template type.
 * Values are formatted from field scale and type, and rate cells are multiplied by 100 for display
 * and divided back before saving.
 */
package kd.taxc.common.template;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.common.helper.LocalMemoryCacheHelper;
import kd.taxc.common.metadata.MetadataUtil;
import kd.taxc.common.metadata.domain.EntityField;
import kd.taxc.common.metadata.domain.EntityInfo;
import kd.taxc.common.util.BigDecimalUtil;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.FilterBuilderUtils;
import kd.taxc.common.util.StringUtil;

/**
 * 模板相关工具类
 *
 */
public class TemplateUtils {

    /**
     * Field id whose combo items are read by the key builders below; each item value becomes the
     * middle row segment of a generated key.
     */
    public static final String EWBLXH = "ewblxh";

    /**
     * 保存用key的分隔符
     */
    public static final String SPLIT_STRING_SAVE = "#";

    /**
     * 前端展示用key的分隔符
     */
    public static final String SPLIT_STRING_SHOW = "_";

    /**
     * 税率文本框金额
     */
    public static final BigDecimal DEFAULT_VALUE = new BigDecimal("0.00");

    /**
     * Factor for rate cells: values not above 1 are multiplied by it for display, and values above
     * 1 are divided by it before saving.
     */
    public static final int TAXRATE_EXPANDED_TIMES = 100 ;

    /**
     * 比较特征值 1.00
     */
    public static final BigDecimal COMPARE_STANDARD_VALUE = new BigDecimal("1.00");

    /**
     * 不能存在的字段名
     */
    public static final Pattern FIELDNAME_Pattern = Pattern.compile("[\\[\\]\\(\\)（）\"“”/]");

    /**
     * 默认的金额格式
     */
    public static final String DEFAULT_DECIMAL_FORMAT = "#####0.00";
    /**
     * 整数格式，无小数点
     */
    public static final String DECIMAL_INIT_FORMAT = "#####0";

    /**
     * 逗号分隔的整数格式，无小数点
     */
    public static final String MICROMETER_DECIMAL_INIT_FORMAT = "###,##0";


    /**
     * 按开始日期取模板
     */
    public static final int GET_TEMPLATE_MODEL_START = 1;

    /**
     * 按结束日期取模板
     */
    public static final int GET_TEMPLATE_MODEL_END = 0;

    /**
     * 基础字段缓存
     */
    private static final Set<String> BASE_FIELD_LAST = new HashSet<>();

    static {
        // Fields skipped by every key builder here, so generated keys cover only data columns and
        // never these bookkeeping columns.
        BASE_FIELD_LAST.add("id");
        BASE_FIELD_LAST.add("ewblxh");
        BASE_FIELD_LAST.add("ewblname");
        BASE_FIELD_LAST.add("sbbid");
    }

    /**
     * Returns the live static set rather than a copy, so anything a caller adds changes which
     * fields every key builder in this class skips.
     */
    public static Set<String> getBaseFieldLast() {
        return BASE_FIELD_LAST;
    }

    /**
     * String key
     */
    private static final String TCVAT_NSRXX_EWBLXH = "tcvat_nsrxx" + SPLIT_STRING_SAVE + "1" + SPLIT_STRING_SAVE + "ewblxh";
    /**
     * Storage-form keys for row 1 of tcvat_nsrxx and row 9 of tcvat_sb_fjsf; they follow the same
     * entity#row#field layout as getFieldMap, which is what lets handleSpecialFieldValuePreSave
     * find and fill them in a saved data map.
     */
    private static final String TCVAT_NSRXX_MODIFYTIME = "tcvat_nsrxx" + SPLIT_STRING_SAVE + "1" + SPLIT_STRING_SAVE + "modifytime";
    private static final String TCVAT_NSRXX_MODIFIER = "tcvat_nsrxx" + SPLIT_STRING_SAVE + "1" + SPLIT_STRING_SAVE + "modifier";
    private static final String TCVAT_NSRXX_BQYBTSE = "tcvat_nsrxx" + SPLIT_STRING_SAVE + "1" + SPLIT_STRING_SAVE + "bqybtse";
    private static final String TCVAT_SB_FJSF_BQYBSE = "tcvat_sb_fjsf" + SPLIT_STRING_SAVE + "9" + SPLIT_STRING_SAVE + "bqybse";

    /**
     * 根据类型id获取字段
     *
     * @param typeId
     * @return key=实体编码，value=实体名称
     */
    public static Map<String, String> queryEntityByTypeId(String typeId) {
        // Results are cached per type id in the "tctb" local cache, so the database is queried
        // only when the cache has no entry for that id.
        LocalMemoryCache cache = LocalMemoryCacheHelper.getLocalCache("tctb");
        String key = "tctb_template_type" + typeId;
        Map<String, String> typeMap = (Map<String, String>) cache.get(key);
        if (null == typeMap) {
            // A LinkedHashMap keeps the entry rows in their seq order, which callers iterating the
            // result, such as getAllEntityByType, then follow.
            typeMap = new LinkedHashMap<String, String>();
            String fields = "entryentity.entityid as entityid,entryentity.entityname as entityname ";
            QFilter filter = new QFilter("id", "=", typeId);
            DynamicObjectCollection entityList = QueryServiceHelper.query("tctb_template_type", fields,
                    new QFilter[]{filter}, "entryentity.seq");
            if (entityList != null && !entityList.isEmpty()) {
                for (DynamicObject dobj : entityList) {
                    // Entry rows with an empty entity id are skipped, so the map holds only usable
                    // entity ids; a repeated id keeps its first position but takes the later name.
                    if (StringUtil.isNotEmpty(dobj.getString("entityid"))) {
                        typeMap.put(dobj.getString("entityid"), dobj.getString("entityname"));
                    }
                }
            }
        }
        // The put runs on both cache hits and misses; on a miss with no entry rows an empty map is
        // stored, so later calls for that id can return it without a new query.
        cache.put(key, typeMap);
        return typeMap;
    }

    /**
     * 根据模板id获取到主表
     *
     * @param templateId
     * @return
     */
    public static String getMainTableByTemplateId(Long templateId) {
        // Follows the template's type reference to its main table name; returns null when the
        // template or its type cannot be loaded.
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, "tctb_template");
        if (templateObject != null) {
            DynamicObject dobj = templateObject.getDynamicObject("type");
            if (dobj != null) {
                return dobj.getString("maintable");
            }
        }
        return null;
    }

    /**
     * 查询对应实体对应的数据
     *
     * @param entityId
     * @param spitStr  分隔符
     * @param filters
     * @return
     */
    public static Map<String, String> dataToMap(String entityId, String spitStr, QFilter[] filters) {
        // Queries every field the metadata lists and emits one entry per non-null value under
        // entity+separator+ewblxh+separator+field, formatted by dataFormatPreSave. Example with
        // "#": entity e, row "3", field je holding 1234.5 with scale 2 gives "e#3#je" ->
        // "1234.50". Rows sharing an ewblxh value overwrite each other's entries in query order.
        Map<String, String> dataMap = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        DynamicObjectCollection collection = QueryServiceHelper.query(entityId, entityInfo.getAllFields(), filters);
        if (collection != null && !collection.isEmpty()) {
            for (DynamicObject dObject : collection) {
                // The row segment of each key comes from the record's own ewblxh value, not from
                // its position in the result.
                String ewbxh = dObject.getString("ewblxh");
                for (EntityField field : entityInfo.getFieldList()) {
                    Object obj = dObject.get(field.getFieldId());
                    String key = entityId + spitStr + ewbxh + spitStr + field.getFieldId();
                    if (obj != null) {
                        dataMap.put(key, dataFormatPreSave(obj, field));
                    }
                }
            }
        } else {
            return dataMap;
        }
        return dataMap;
    }

    /**
     * 查询对应实体对应的数据（导出用）
     *
     * @param entityId
     * @param spitStr
     * @param filters
     * @return
     */
    public static Map<String, String> dataToMapForExport(String entityId, String spitStr, QFilter[] filters) {
        // Same key layout as dataToMap, but values go through dataFormat with the entity id, so
        // decimals get thousands separators (1234.5 at scale 2 becomes "1,234.50") and the org
        // field of tdm_finance_main is turned into an org number.
        Map<String, String> dataMap = new HashMap<>();

        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        DynamicObjectCollection collection = QueryServiceHelper.query(entityId, entityInfo.getAllFields(), filters);

        // No rows yields an empty map rather than null.
        if (collection == null || collection.isEmpty()) {
            return dataMap;
        }
        for (DynamicObject dObject : collection) {
            String ewbxh = dObject.getString("ewblxh");
            for (EntityField field : entityInfo.getFieldList()) {
                Object obj = dObject.get(field.getFieldId());
                String key = entityId + spitStr + ewbxh + spitStr + field.getFieldId();
                if (obj != null) {
                    dataMap.put(key, dataFormat(entityId, obj, field));
                }
            }
        }

        return dataMap;
    }


    /**
     * Reads a fixed list of fields from the given entity and returns one map per row in query
     * order, with values as plain toString output and no metadata formatting.
     */
    public static List<Map<String, String>> dataToMapSpecial(String entityId, String spitStr, QFilter[] filters) {
        List<Map<String, String>> dataList = new ArrayList<>();
        String allFields = "id,electronicfileno,leverno,address,taxername,nationtaxsn,localtaxsn,creditcode,registertype,accountway,codeandname,nationtaxorg,localtaxorg,isabroad,isvirtualnode,commitername,commiterphone,grouproll,superorgname,ispointcompany,ispubliccompany,stockno,org";
        DynamicObjectCollection collection = QueryServiceHelper.query(entityId, allFields, filters);
        if (collection != null && !collection.isEmpty()) {
            // The row segment here is a running counter starting at 1, not an ewblxh value, so the
            // first row's keys look like tcvvt_clique_mcinfo#1#taxername with "#".
            int index = 1;
            // From this point keys use this fixed entity id instead of the one passed in; the
            // query above has already run with the caller's id.
            entityId = "tcvvt_clique_mcinfo";
            for (DynamicObject dObject : collection) {
                Map<String, String> dataMap = new HashMap<>();
                for (String fieldId : allFields.split(",")) {
                    Object obj = dObject.get(fieldId);
                    String key = entityId + spitStr + index + spitStr + fieldId;
                    if (obj != null) {
                        dataMap.put(key, obj.toString());
                    }
                }
                dataList.add(dataMap);
                index++;
            }
        } else {
            return dataList;
        }
        return dataList;

    }

    /**
     * 根据填报表ID删除数据
     *
     * @param templateTypeId
     * @param mainPk
     */
    public static void deleteData(String templateTypeId, String mainPk) {
        //根据类型id获取实体id
        DynamicObject dispatchorder = BusinessDataServiceHelper.loadSingle(templateTypeId, "tctb_template_type");
        // Every entity listed on the template type is cleared for the report: the main table by
        // its own id, all others by their sbbid.
        DynamicObjectCollection entityList = dispatchorder.getDynamicObjectCollection("entryentity");
        String mainTable = dispatchorder.getString("maintable");
        if (entityList != null && !entityList.isEmpty()) {
            QFilter sbbIdFilter = new QFilter("sbbid", "=", mainPk);
            for (DynamicObject dobj : entityList) {
                String entityId = dobj.getString("entityid");
                if (mainTable.equals(entityId)) {
                    // mainPk must be numeric here, since it is parsed as a long for the main table
                    // id; other entities match sbbid against the string form.
                    DeleteServiceHelper.delete(mainTable, new QFilter[]{new QFilter("id", "=", Long.parseLong(mainPk))});
                } else {
                    DeleteServiceHelper.delete(entityId, new QFilter[]{sbbIdFilter});
                }

            }
        }
    }

    /**
     * 校验该报表是否存在
     *
     * @param orgId
     * @param templateTypeId
     * @param startDate
     * @param endDate
     * @return
     */
    public static Boolean queryReportExists(String orgId, String templateTypeId, Date startDate, Date endDate, String taxLimit) {
        // Checks the template type's main table for a report of the org whose tax period lies
        // inside the given range (skssqq not before startDate, skssqz not after endDate); orgId
        // must be numeric.
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(templateTypeId, "tctb_template_type");
        String mainTable = typeObject.getString("maintable");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter skssqqFilter = new QFilter("skssqq", ">=", startDate);
        QFilter skssqzFilter = new QFilter("skssqz", "<=", endDate);
        //土地税类型特殊处理
        QFilter templateFilter = new QFilter("type", "=", templateTypeId);
        // Only the fcscztdsys type adds a tcrettype condition; the and result is not kept, so
        // templateFilter itself is what goes into the final query.
        if("fcscztdsys".equals(templateTypeId)){
            templateFilter.and(new QFilter("tcrettype","=","fcscztdsys"));
        }
        // A null taxLimit leaves the taxlimit column unfiltered.
        if(taxLimit!=null) {
            templateFilter.and(new QFilter("taxlimit", "=", taxLimit));
        }
        return QueryServiceHelper.exists(mainTable, new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, templateFilter});
    }

    /**
     * 删除报表数据（含主表）
     * @param orgId
     * @param templateTypeId
     * @param startDate
     * @param endDate
     * @param taxLimit
     */
    public static void deleteReport(Long orgId, String templateTypeId, Date startDate, Date endDate, String taxLimit) {
       // Full delete: the main table rows are removed along with the detail rows.
       deleteReport(true, orgId, templateTypeId, startDate, endDate, taxLimit);
    }

    /**
     * 删除报表数据:
     * 主表开关开启时删除主表数据，否则保留主表并将主表的本期已预缴税额置为0后保存
     *
     * 实体编码为“tcvat_prepay_declare_bill”且不删除主表时，根据sbbid 将本期已预缴税额设置为0并保存
     *
     * 其余细录按sbbid删除
     * @param deleteMainTable  主表数据是否抹掉
     * @param orgId
     * @param templateTypeId
     * @param startDate
     * @param endDate
     * @param taxLimit
     */
    public static void deleteReport(Boolean deleteMainTable, Long orgId, String templateTypeId, Date startDate, Date endDate, String taxLimit) {
        // Unlike queryReportExists, the period dates must match exactly, not just fall inside a
        // range.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter skssqqFilter = new QFilter("skssqq", "=", startDate);
        QFilter skssqzFilter = new QFilter("skssqz", "=", endDate);
        QFilter templateFilter = new QFilter("type", "=", templateTypeId);
        //土地税类型特殊处理
        if("fcscztdsys".equals(templateTypeId)){
            templateFilter.and(new QFilter("tcrettype", "=", "fcscztdsys"));
        }
        if (taxLimit != null) {
            templateFilter.and(new QFilter("taxlimit", "=", taxLimit));
        }
        // All conditions are chained into one QFilter; deleteReportByFilter uses it only to find
        // main-table ids.
        deleteReportByFilter(deleteMainTable, templateTypeId, orgFilter.and(skssqqFilter).and(skssqzFilter).and(templateFilter));
    }

    /**
     * 按流水号删除报表数据
     *
     * @param deleteBill
     * @param serialno
     * @param orgId
     * @param templateTypeId
     * @param startDate
     * @param endDate
     */
    public static void deleteReport(Boolean deleteBill, String serialno, Long orgId, String templateTypeId, Date startDate, Date endDate) {
        // Targets a report by its serialno plus exact period; this variant adds no fcscztdsys or
        // taxLimit conditions.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter skssqqFilter = new QFilter("skssqq", "=", startDate);
        QFilter skssqzFilter = new QFilter("skssqz", "=", endDate);
        QFilter templateFilter = new QFilter("type", "=", templateTypeId);
        templateFilter.and(new QFilter("serialno", "=", serialno));

        deleteReportByFilter(deleteBill, templateTypeId, orgFilter.and(skssqqFilter).and(skssqzFilter).and(templateFilter));
    }

    /**
     * Collects matching main-table ids first, then for each id walks the entities listed on the
     * template type in their entry order. Because the ids are gathered before any delete, removing
     * the main row partway through does not stop later detail entities from being processed. With
     * deleteMainTable false, the main row and the tcvat_prepay_declare_bill row keep existing with
     * bqybtse set to 0, while every other entity is deleted by sbbid.
     */
    private static void deleteReportByFilter(Boolean deleteMainTable, String templateTypeId, QFilter filter) {
        //根据类型id获取实体id
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(templateTypeId, "tctb_template_type");
        String mainTable = typeObject.getString("maintable");
        DynamicObjectCollection collection = QueryServiceHelper.query(mainTable, "id", new QFilter[]{filter});
        // Nothing matched, so no entity of the type is touched.
        if (collection == null || collection.isEmpty()) {
            return;
        }

        DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");

        // Reused across loop iterations; it only ever holds the most recently loaded main row.
        DynamicObject nsrxx;
        for (DynamicObject dObject : collection) {
            String mainId = dObject.getString("id");
            QFilter sbbIdFilter = new QFilter("sbbid", "=", mainId);
            // The same main id in string and long form; only tctb_declare_entry is matched with
            // the long form below, all other detail entities with the string form.
            QFilter sbbIdFilter1 = new QFilter("sbbid", "=", Long.parseLong(mainId));
            if (entityList != null && !entityList.isEmpty()) {
                for (DynamicObject dobj : entityList) {
                    String entityId = dobj.getString("entityid");
                    if (mainTable.equals(entityId)) {
                        if (deleteMainTable) {
                            DeleteServiceHelper.delete(mainTable, new QFilter[]{new QFilter("id", "=", Long.parseLong(mainId))});
                        } else {
                            // Any failure loading or saving the main row is swallowed, so the loop
                            // carries on with the remaining entities and the caller gets no error.
                            try {
                                nsrxx = BusinessDataServiceHelper.loadSingle(mainId, mainTable);
                                nsrxx.set("bqybtse", 0);
                                OperationServiceHelper.executeOperate("save", mainTable, new DynamicObject[]{nsrxx}, OperateOption.create());
                            }catch (Exception e){}
                        }
                    } else if("tcvat_prepay_declare_bill".equals(entityId) && !deleteMainTable){
                        // Loads one bill by sbbid with only id and bqybtse; only that object is
                        // zeroed and saved, and nothing happens when no bill is found.
                        DynamicObject billObject = BusinessDataServiceHelper.loadSingle( entityId, "id,bqybtse" ,new QFilter[]{sbbIdFilter});
                        if (billObject != null) {
                            billObject.set( "bqybtse", 0);
                            OperationServiceHelper.executeOperate("save", entityId, new DynamicObject[]{billObject}, OperateOption.create());
                        }
                    }else {
                        QFilter qFilter;
                        if ("tctb_declare_entry".equals(entityId)) {
                            qFilter = sbbIdFilter1;
                        } else {
                            qFilter = sbbIdFilter;
                        }
                        DeleteServiceHelper.delete(entityId, new QFilter[]{qFilter});
                    }

                }
            }

        }
    }

    /**
     * 根据模板id获取模板对象
     *
     * @param templateId
     * @return
     */
    public static DynamicObject getTemplateObjectById(String templateId) {
        // templateId must parse as a long; the first matching row is returned, with the type
        // number under the alias typenumber, or null when none exists.
        QFilter qFilter2 = new QFilter("id", "=", Long.valueOf(templateId));
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_template", "id,number,content,content_tag,html_tag,type.number as typenumber", new QFilter[]{qFilter2});
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        return collection.get(0);
    }

    /**
     * Picks the template of a type that is valid for the whole period: startdate on or before
     * startDate and enddate empty or on or after endDate, newest created first. A single candidate
     * is returned as is, whatever its general flag or conditions. With several, the order is:
     * first non-general template whose conditionjson matches the org's tctb_tax_main record, then
     * the first non-general template without conditions, then the first general template. No
     * candidate gives null.
     */
    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgid, Date startDate, Date endDate) {
        QFilter qFilter1 = new QFilter("type", "=", templateType);
        QFilter qFilter2 = new QFilter("startdate", "<=", startDate);
        QFilter qFilter3 = QFilter.isNull("enddate").or(new QFilter("enddate", ">=", endDate));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tctb_template", "id,number,content,content_tag,html_tag,conditionjson,general", new QFilter[]{qFilter1, qFilter2, qFilter3}, "createtime desc");
        if (dynamicObjectCollection.size() == 1) {
            return dynamicObjectCollection.get(0);
        } else if (dynamicObjectCollection.size() > 1) {

            // The three groups keep the createtime desc order, so each "first" below means the
            // most recently created in that group.
            List<DynamicObject> configList = dynamicObjectCollection.stream().filter(a -> !a.getBoolean("general") && StringUtil.isNotEmpty(a.getString("conditionjson"))).collect(Collectors.toList());
            List<DynamicObject> configEmptyList = dynamicObjectCollection.stream().filter(a -> !a.getBoolean("general") && StringUtil.isEmpty(a.getString("conditionjson"))).collect(Collectors.toList());
            Optional<DynamicObject> generalOption = dynamicObjectCollection.stream().filter(a -> a.getBoolean("general")).findFirst();
            DynamicObject template = null;
            // An empty orgid skips condition matching entirely and goes straight to the fallback
            // groups.
            if (StringUtil.isNotEmpty(orgid) && configList.size() > 0) {
                // orgid must be numeric; every condition query is narrowed to this org through the
                // orgid column.
                QFilter orgQfilter = new QFilter("orgid", "=", Long.valueOf(orgid));
                Optional<DynamicObject> optional = configList.stream().filter(dynamicObject -> {
                    String conditionjson = dynamicObject.getString("conditionjson");
                    // The stored condition becomes a filter over tctb_tax_main_form fields, and
                    // dealAddress widens address equality to the whole subtree of divisions before
                    // the query runs.
                    QFilter qFilter = FilterBuilderUtils.buildFilter(conditionjson, "tctb_tax_main_form");
                    TemplateUtils.dealAddress(qFilter);
                    DynamicObjectCollection query = QueryServiceHelper.query("tctb_tax_main", "id",
                            new QFilter[]{qFilter, orgQfilter});
                    // findFirst stops at the first template whose condition finds at least one
                    // main record, so later templates are never queried.
                    if (query.size() > 0) {
                        return true;
                    }
                    return false;
                }).findFirst();
                if (optional.isPresent()) {
                    template = optional.get();
                }

            }
            // Fallback when no condition matched: a non-general template without conditions is
            // preferred over a general one; if neither exists the result stays null.
            if (template == null) {
                if (configEmptyList.size() > 0) {
                    template = configEmptyList.get(0);
                } else if (generalOption.isPresent()) {
                    template = generalOption.get();
                }
            }

            return template;
        }
        return null;
    }


    /**
     * 政区类型数据（比较特殊）对于政区字段，判断比较符是等于或者不等于，需要将其改成in、not in，不然无法实现下级政区的数据模板定制
     *
     * @param qfilter
     * @return
     */
    public static QFilter dealAddress(QFilter qfilter) {
        // Rewrites the filter in place and returns the same object. For registeraddress.fullname
        // or actualaddress.fullname, the property becomes the address field itself and the value
        // becomes the ids of the named divisions plus all their descendants, with "=" turned into
        // "in" and "!=" or "<>" into "not in". Example: "=" on a name whose division id is 10,
        // with children 11 and 12 and grandchild 13, becomes registeraddress in [10, 11, 12, 13].
        String property = qfilter.getProperty();
        Object value = qfilter.getValue();
        String cp = qfilter.getCP();
        if ("registeraddress.fullname".equals(property) || "actualaddress.fullname".equals(property)) {
            if ("registeraddress.fullname".equals(property)) {
                qfilter.__setProperty("registeraddress");
            } else if ("actualaddress.fullname".equals(property)) {
                qfilter.__setProperty("actualaddress");
            }
            //获取政区表全称相等对应的id
            List<String> subIds = getSubIds(value);
            // If no division matches the name, the property is still renamed but the value and
            // operator are left as they were.
            if (EmptyCheckUtils.isNotEmpty(subIds)) {
                qfilter.__setValue(subIds);
                // Other operators keep their operator but still get the id list as value.
                if (cp.equals("=")) {
                    qfilter.__setCP("in");
                } else if (cp.equals("!=") || cp.equals("<>")) {
                    qfilter.__setCP("not in");
                }

            }
        }
        // Nested filters are processed recursively, so address conditions inside and/or groups are
        // rewritten too.
        List<QFilter.QFilterNest> nests = qfilter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            dealAddress(nest.getFilter());
        }
        return qfilter;
    }

    /**
     * Accepts a single name or a list of names; any other value type returns null, which leaves
     * the caller's filter value unchanged.
     */
    private static List<String> getSubIds(Object value) {
        List<Object> names = null;
        if (value instanceof String) {
            names = Collections.singletonList((String) value);
        } else if (value instanceof List) {
            names = (List<Object>) value;
        }
        if (names != null) {
            // Starts from the divisions whose fullname equals one of the names; their ids, as
            // strings, seed the result before descendants are added.
            DynamicObjectCollection admindivisions = QueryServiceHelper.query("bd_admindivision", "id,fullname", new QFilter("fullname", "in", names).toArray());
            List<String> parentIds = admindivisions.stream().map(a -> a.getString("id")).collect(Collectors.toList());
            ArrayList<String> collectIds = new ArrayList<>(parentIds.size());
            collectIds.addAll(parentIds);
            getSubLeverIds(parentIds, collectIds);

            return collectIds;
        }
        return null;
    }

    /**
     * Walks down the division tree one level per call: finds the children of all current parents
     * in one query, keeps those not yet collected and recurses on them. The walk ends when a level
     * yields no new ids, and skipping ids already collected also ends it if a parent chain loops.
     * Ids must be numeric, since they are converted with Long.valueOf for the parent.id query.
     */
    private static void getSubLeverIds(List<String> parentIds, List<String> collectIds) {
        DynamicObjectCollection admindivisions = QueryServiceHelper.query("bd_admindivision", "id", new QFilter("parent.id", "in", parentIds.stream().map(Long::valueOf).collect(Collectors.toList())).toArray());
        List<String> listTemp = admindivisions.stream().map(a -> a.getString("id")).collect(Collectors.toList());
        listTemp.removeIf(a -> collectIds.contains(a));
        if (listTemp.size() > 0) {
            collectIds.addAll(listTemp);
            getSubLeverIds(listTemp, collectIds);
        }

    }

    /**
     * 根据模板类型获取模板对象
     *
     * @param templateType
     * @return
     */
    public static DynamicObject getTemplateObjectById(String templateType, String templateId) {
        // Returns the template only when both the type and the id match; templateId must parse as
        // a long.
        QFilter qFilter1 = new QFilter("type", "=", templateType);
        QFilter qFilter2 = new QFilter("id", "=", Long.valueOf(templateId));
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_template", "id,number,content,content_tag,html_tag", new QFilter[]{qFilter1, qFilter2});
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        return collection.get(0);
    }

    /**
     * 根据时间获取模板对象
     *
     * @param templateType
     * @return
     */
    public static DynamicObject getTemplateObject(String templateType, Date startDate, Date endDate) {
        // Same period rule as getTemplateObjectByConfig but with no sort order, so with several
        // matches the row returned is simply the first the query yields.
        QFilter qFilter1 = new QFilter("type", "=", templateType);
        QFilter qFilter2 = new QFilter("startdate", "<=", startDate);
        QFilter qFilter3 = QFilter.isNull("enddate").or(new QFilter("enddate", ">=", endDate));
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_template", "id,number,content,content_tag,html_tag", new QFilter[]{qFilter1, qFilter2, qFilter3});
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        return collection.get(0);
    }

    /**
     * Matches templates valid on a single date: startDate when model is GET_TEMPLATE_MODEL_START
     * or endDate is null, otherwise endDate. For example, model 0 with period start S and end E
     * picks a template whose startdate is on or before E and whose enddate is empty or on or after
     * E.
     */
    public static DynamicObject getTemplateObjectPartCover(String templateType, Date startDate, Date endDate, int model) {
        QFilter qFilter1 = new QFilter("type", "=", templateType);
        Date modelDate = model == GET_TEMPLATE_MODEL_START || endDate == null ? startDate : endDate;
        QFilter qFilter2 = new QFilter("startdate", "<=", modelDate);
        QFilter qFilter3 = QFilter.isNull("enddate").or(new QFilter("enddate", ">=", modelDate));
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_template", "id,number,content,content_tag,html_tag", new QFilter[]{qFilter1, qFilter2, qFilter3});
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        return collection.get(0);
    }

    /**
     * Maps each storage key of the listed entities to its display key, for example "e#3#je" to
     * "e_3_je"; only the keys of listTab are used, and a null listTab gives an empty map.
     */
    public static Map<String, String> getAllFieldToShow(Map<String, String> listTab) {
        Map<String, String> map = new HashMap<>();
        if (listTab != null) {
            Iterator<String> iterator = listTab.keySet().iterator();
            while (iterator.hasNext()) {
                map.putAll(getFieldMap(iterator.next(), SPLIT_STRING_SAVE, SPLIT_STRING_SHOW));
            }
        }
        return map;
    }

    /**
     * Reverse of getAllFieldToShow, mapping display keys to storage keys; listTab must not be null
     * here.
     */
    public static Map<String, String> getAllFieldToSave(Map<String, String> listTab) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> iterator = listTab.keySet().iterator();
        while (iterator.hasNext()) {
            map.putAll(getFieldMap(iterator.next(), SPLIT_STRING_SHOW, SPLIT_STRING_SAVE));
        }
        return map;
    }

    /**
     * Only the entity ids (keys) of entityMap are used; the result is keyed in storage form and
     * each EntityField keeps its plain field id because valSplit is null.
     */
    public static Map<String, EntityField> getAllEntity(Map<String, String> entityMap) {
        Map<String, EntityField> map = new HashMap<>(16);
        for (Map.Entry<String, String> entity : entityMap.entrySet()) {
            map.putAll(getEntityFieldMap(entity.getKey(), SPLIT_STRING_SAVE, null));
        }
        return map;
    }

    /**
     * Same as getAllEntity, but the entities come from the cached list of the template type and
     * the key separator is chosen by the caller.
     */
    public static Map<String, EntityField> getAllEntityByType(String type, String keySplit) {
        Map<String, EntityField> map = new HashMap<>(16);
        Map<String, String> entityMap = queryEntityByTypeId(type);
        for (Map.Entry<String, String> entity : entityMap.entrySet()) {
            map.putAll(getEntityFieldMap(entity.getKey(), keySplit, null));
        }
        return map;
    }

    /**
     * Converts storage keys to display keys and formats each value with the metadata found under
     * row 1 of the same entity and field. Example: "e#3#je" is stored as "e_3_je" and formatted
     * using typeMap.get("e_1_je"); if that key is missing, dataFormat gets null and returns the
     * raw string. Keys containing "#" need at least three segments for the split, and keys without
     * "#" are copied unchanged.
     */
    public static Map<String, String> getAllDataToShow(Map<String, String> dataMap, Map<String, EntityField> typeMap) {
        Map<String, String> map = new HashMap<>();
        if (dataMap != null) {
            dataMap.entrySet().stream().forEach(v -> {
                if (v.getKey().contains(SPLIT_STRING_SAVE)) {
                    String key = v.getKey().replaceAll(SPLIT_STRING_SAVE, SPLIT_STRING_SHOW);
                    String ketTemp = v.getKey().split(SPLIT_STRING_SAVE)[0] + SPLIT_STRING_SHOW + "1" + SPLIT_STRING_SHOW + v.getKey().split(SPLIT_STRING_SAVE)[2];
                    map.put(key, dataFormat(v.getValue(), typeMap.get(ketTemp)));

                } else {
                    map.put(v.getKey(), v.getValue());
                }
            });
        }
        return map;
    }

    /**
     * Builds display key to storage key pairs, such as "e_3_je" -> "e#3#je", so display edits can
     * be written back; keys without "#" are left out.
     */
    public static Map<String, String> getAllMapping(Map<String, String> dataMap) {
        Map<String, String> map = new HashMap<>();
        if (dataMap != null) {
            dataMap.entrySet().stream().forEach(v -> {
                if (v.getKey().contains(SPLIT_STRING_SAVE)) {
                    String key = v.getKey().replaceAll(SPLIT_STRING_SAVE, SPLIT_STRING_SHOW);
                    map.put(key, v.getKey());

                }
            });
        }
        return map;
    }

    /**
     * Keys are in storage form, while each EntityField copy gets the display-form key as its field
     * id.
     */
    public static Map<String, EntityField> getAllEntityShow(Map<String, String> listTab) {
        Map<String, EntityField> map = new HashMap<>(16);
        Iterator<String> iterator = listTab.keySet().iterator();
        while (iterator.hasNext()) {
            map.putAll(getEntityFieldMap(iterator.next(), SPLIT_STRING_SAVE, SPLIT_STRING_SHOW));
        }
        return map;
    }

    /**
     * Produces display keys for every ewblxh row and data field, each mapped to the metadata's own
     * EntityField object, so all rows of a field share one instance rather than getting copies.
     * Entities without an ewblxh field add nothing.
     */
    public static Map<String, EntityField> getAllFieldTypeToShow(Map<String, String> listTab) {
        Map<String, EntityField> map = new HashMap<>();
        for (Map.Entry<String, String> entry : listTab.entrySet()) {
            EntityInfo entityInfo = MetadataUtil.getEntityById(entry.getKey());
            List<ValueMapItem> ewblxhItems = null;
            for (EntityField entityField : entityInfo.getFieldList()) {
                if (EWBLXH.equals(entityField.getFieldId())) {
                    ewblxhItems = entityField.getComboItems();
                    break;
                }
            }
            if (ewblxhItems != null) {
                for (ValueMapItem item : ewblxhItems) {
                    for (EntityField entityField : entityInfo.getFieldList()) {
                        if (!BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                            String key = entityInfo.getEntityId() + SPLIT_STRING_SHOW + item.getValue() + SPLIT_STRING_SHOW
                                    + entityField.getFieldId();
                            map.put(key, entityField);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 数据格式化
     *
     * @param dataObj   数据
     * @param fieldType 字段类型
     * @return String
     */
    public static String dataFormat(Object dataObj, EntityField fieldType) {
        // No entity id is passed, so the org-number lookup in the three-argument version never
        // applies.
        return dataFormat(null, dataObj, fieldType);
    }

    /**
     * 数据格式化
     *
     * @param dataObj   数据
     * @param fieldType 字段类型
     * @return String
     */
    public static String dataFormat(String entityId, Object dataObj, EntityField fieldType) {
        // Null input gives null. Decimal fields get grouped thousands plus as many decimals as the
        // field scale, rounded half up: "1234567.125" at scale 2 becomes "1,234,567.13"; a value
        // that is not a number is returned as its raw string.
        if (dataObj == null) {
            return null;
        }

        if (fieldType != null) {

            if ("Decimal".equals(fieldType.getFieldType())) {
                try {
                    BigDecimal bd = new BigDecimal(dataObj.toString());
                    DecimalFormat decimalFormat = new DecimalFormat(
                            getDecimalFormatByMetadataScale(fieldType, MICROMETER_DECIMAL_INIT_FORMAT, DEFAULT_DECIMAL_FORMAT));
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    return dataObj.toString();
                }
            }

            // The value is parsed from its string form with the pattern and then printed with the
            // same pattern; text that does not parse in that pattern yields an empty string.
            if ("DateTime".equals(fieldType.getFieldType()) || "Date".equals(fieldType.getFieldType())) {
                String format = "yyyy-MM-dd HH:mm:ss";
                if ("Date".equals(fieldType.getFieldType())) {
                    format = "yyyy-MM-dd";
                }
                SimpleDateFormat df = new SimpleDateFormat(format);
                try {
                    Date date = df.parse(String.valueOf(dataObj));
                    return DateUtils.format(date, format);

                } catch (Exception e) {
                    return "";
                }
            }

            //财务主表的组织字段转为组织编码
            if ((entityId != null && "tdm_finance_main".equals(entityId) && "org".equals(fieldType.getFieldId()))) {
                Long orgId = Long.parseLong(dataObj.toString());
                QFilter qFilter = new QFilter("org", "=", orgId);
                DynamicObject object = BusinessDataServiceHelper.loadSingle(entityId, "id,org.number", new QFilter[]{qFilter});
                if (object != null) {
                    return object.getString("org.number");
                }
            }

        }
        return dataObj.toString();
    }

    /**
     * 通用的数据格式化（默认两位小数点，日期格式化）
     *
     * @param dataObj
     * @param fieldType
     * @return
     */
    public static String defaultDataFormat(Object dataObj, EntityField fieldType) {
        // Decimal values always come out with exactly two decimals and no grouping, whatever the
        // field scale: 3.456 becomes "3.46". Dates are formatted only when the value is really a
        // Date; strings pass through untouched.
        if (dataObj == null) {
            return null;
        }
        if (fieldType != null) {
            if ("Decimal".equals(fieldType.getFieldType())) {
                try {
                    BigDecimal bd = new BigDecimal(dataObj.toString());
                    DecimalFormat decimalFormat = new DecimalFormat(DEFAULT_DECIMAL_FORMAT);
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    return dataObj.toString();
                }
            }

            if (dataObj instanceof Date && "DateTime".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date) dataObj, "yyyy-MM-dd HH:mm:ss");
            }
            if (dataObj instanceof Date && "Date".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date) dataObj, "yyyy-MM-dd");
            }
        }
        return dataObj.toString();
    }

    /**
     * 根据metadata的scale进行转换
     *
     * @param dataObj
     * @param fieldType
     * @return
     */
    public static String dataFormatPreSave(Object dataObj, EntityField fieldType) {
        // Decimals get no grouping and as many decimals as the field scale, rounded half up; with
        // scale 0, 12.5 becomes "13", and with scale 2, 7 becomes "7.00". This is the format
        // dataToMap stores.
        if (dataObj == null) {
            return null;
        }
        if (fieldType != null) {
            if ("Decimal".equals(fieldType.getFieldType())) {
                try {
                    BigDecimal bd = new BigDecimal(dataObj.toString());
                    DecimalFormat decimalFormat = new DecimalFormat(
                            getDecimalFormatByMetadataScale(fieldType, DECIMAL_INIT_FORMAT, DEFAULT_DECIMAL_FORMAT));
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    return dataObj.toString();
                }
            }

            if (dataObj instanceof Date && "DateTime".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date) dataObj, "yyyy-MM-dd HH:mm:ss");
            }
            if (dataObj instanceof Date && "Date".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date) dataObj, "yyyy-MM-dd");
            }
        }
        return dataObj.toString();
    }

    /**
     * 数据格式化
     *
     * @param dataObj   数据
     * @param fieldType 字段类型
     * @return String
     */
    public static String dataFormat(Object dataObj, EntityField fieldType, int expandedTimes) {
        // Same output as dataFormatPreSave, except that Decimal values not above 1 are multiplied
        // by expandedTimes first. With 100 and scale 2: "0.13" becomes "13.00", while "13" stays
        // "13.00".
        if (dataObj == null) {
            return null;
        }
        if (fieldType != null) {
            if ("Decimal".equals(fieldType.getFieldType())) {
                try {
                    BigDecimal bd = new BigDecimal(dataObj.toString());
                    /**
                     * 只扩大不大于1的数值，大于1的数值保持不变
                     */
                    if(bd.compareTo(COMPARE_STANDARD_VALUE) <= 0){
                        // Exactly 1.00 also qualifies and becomes 100, and zero and negative
                        // values are multiplied as well since they compare below 1.
                        bd = bd.multiply(new BigDecimal(expandedTimes));
                    }

                    DecimalFormat decimalFormat = new DecimalFormat(getDecimalFormatByMetadataScale(fieldType, DECIMAL_INIT_FORMAT, DEFAULT_DECIMAL_FORMAT));
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    return dataObj.toString();
                }
            }

            if (dataObj instanceof Date && "DateTime".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date) dataObj, "yyyy-MM-dd HH:mm:ss");
            }
            if (dataObj instanceof Date && "Date".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date) dataObj, "yyyy-MM-dd");
            }
        }
        return dataObj.toString();
    }

    /**
     * 根据字段类型的小数位数获取数字格式(整数部分为传入格式，小数点后按字段的小数位数补0)
     *
     * @param fieldType        字段类型
     * @param initFormat       整数部分的格式
     * @param defaultDecFormat 无字段类型时的默认格式
     * @return 数字格式串
     */
    public static String getDecimalFormatByMetadataScale(EntityField fieldType, String initFormat, String defaultDecFormat) {
        // With a field, the pattern is initFormat followed by a point and one zero per scale
        // digit, for example "###,##0" with scale 3 gives "###,##0.000"; scale 0 or less adds no
        // point at all. Without a field the default pattern is returned unchanged.
        String format = defaultDecFormat;
        if (null != fieldType) {
            StringBuilder theFormat = new StringBuilder(initFormat);
            int scale = fieldType.getScale();
            for (int i = 0; i < scale; i++) {
                if (i == 0) {
                    theFormat.append('.');
                }
                theFormat.append('0');
            }
            format = theFormat.toString();
        }
        return format;
    }

    /**
     * @param entityId
     * @param keySplit 字段key分隔符
     * @param valSplit 字段值分隔符
     * @return
     */
    private static Map<String, String> getFieldMap(String entityId, String keySplit, String valSplit) {
        // Cross product of ewblxh row values and non-base fields: a row value "2" and field je
        // give the key e + keySplit + "2" + keySplit + je, mapped to the same parts joined by
        // valSplit. An entity with no ewblxh field, or none with combo items, yields an empty map.
        Map<String, String> map = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if (EWBLXH.equals(entityField.getFieldId())) {
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }

        if (ewblxhItems != null) {
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    if (!BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                        // The entity id is taken from the metadata, not from the argument, so keys
                        // follow the metadata's spelling of the id.
                        String key = entityInfo.getEntityId() + keySplit + item.getValue() + keySplit + entityField.getFieldId();
                        String value = entityInfo.getEntityId() + valSplit + item.getValue() + valSplit + entityField.getFieldId();
                        map.put(key, value);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 获取所有的字段信息
     *
     * @param entityId
     * @param keySplit
     * @param valSplit
     * @return
     */
    public static Map<String, EntityField> getEntityFieldMap(String entityId, String keySplit, String valSplit) {
        // Like getFieldMap, but each key maps to a new EntityField built from the metadata field,
        // tagged with its row value in ewblxh and the row's display name in ewblName when the
        // combo item has a name.
        Map<String, EntityField> map = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if (EWBLXH.equals(entityField.getFieldId())) {
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }

        if (ewblxhItems != null) {
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    if (!BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                        String key = entityInfo.getEntityId() + keySplit + item.getValue() + keySplit + entityField.getFieldId();
                        String value = entityInfo.getEntityId() + valSplit + item.getValue() + valSplit + entityField.getFieldId();

                        EntityField field = new EntityField();
                        field.setEntityId(entityField.getEntityId());
                        field.setEntityName(entityField.getEntityName());
                        // With a null valSplit the copy keeps the plain field id, which
                        // getAllEntity and getAllEntityByType rely on; otherwise the field id
                        // becomes the full key joined by valSplit, as getAllEntityShow uses.
                        if (valSplit == null) {
                            field.setFieldId(entityField.getFieldId());
                        } else {
                            field.setFieldId(value);
                        }

                        field.setFieldType(entityField.getFieldType());
                        field.setFieldName(entityField.getFieldName());
                        field.setMaxLength(entityField.getMaxLength());
                        field.setPrecision(entityField.getPrecision());
                        field.setScale(entityField.getScale());
                        field.setComboItems(entityField.getComboItems());
                        field.setBaseEntityId(entityField.getBaseEntityId());
                        field.setDisplayProp(entityField.getDisplayProp());
                        field.setEwblxh(item.getValue());
                        field.setFormat(entityField.getFormat());
                        if(item.getName()!=null){
                            field.setEwblName(item.getName().getLocaleValue());
                        }
                        map.put(key, field);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 获取所有的字段信息
     * 此方法为全局检查使用，key为"${...}"格式。
     *
     * @param entityId
     * @param keySplit
     * @param valSplit
     * @return
     */
    public static Map<String, EntityField> getEntityFieldMapForAllImportCheck(String entityId, String keySplit, String valSplit) {
        // Same copies as getEntityFieldMap, but each key is wrapped as "${...}", for example
        // "${e#3#je}" with "#" as keySplit.
        Map<String, EntityField> map = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if (EWBLXH.equals(entityField.getFieldId())) {
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }

        if (ewblxhItems != null) {
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    if (!BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                        //这里key外加上${}，是为了更好的区分。
                        String key = "${" + entityInfo.getEntityId() + keySplit + item.getValue() + keySplit + entityField.getFieldId() + "}";
                        String value = entityInfo.getEntityId() + valSplit + item.getValue() + valSplit + entityField.getFieldId();

                        EntityField field = new EntityField();
                        field.setEntityId(entityField.getEntityId());
                        field.setEntityName(entityField.getEntityName());
                        if (valSplit == null) {
                            field.setFieldId(entityField.getFieldId());
                        } else {
                            field.setFieldId(value);
                        }

                        field.setFieldType(entityField.getFieldType());
                        field.setFieldName(entityField.getFieldName());
                        field.setMaxLength(entityField.getMaxLength());
                        field.setPrecision(entityField.getPrecision());
                        field.setScale(entityField.getScale());
                        field.setComboItems(entityField.getComboItems());
                        field.setBaseEntityId(entityField.getBaseEntityId());
                        field.setDisplayProp(entityField.getDisplayProp());
                        field.setEwblxh(item.getValue());
                        field.setFormat(entityField.getFormat());
                        if(item.getName()!=null){
                            field.setEwblName(item.getName().getLocaleValue());
                        }
                        map.put(key, field);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 获取所有的实体和字段的关系
     *
     * @param listTab
     * @return
     */
    public static Map<String, String> getAllEntityFieldMap(Map<String, String> listTab) {
        // Maps every storage key of the listed entities to a readable path of entity name, row
        // name and field name joined by "#"; only the keys of listTab are used.
        Map<String, String> map = new HashMap<>();
        Iterator<String> iterator = listTab.keySet().iterator();
        while (iterator.hasNext()) {
            map.putAll(getEntityFieldMap(iterator.next()));
        }
        return map;
    }

    /**
     * 获取实体和字段的关系
     *
     * @param entityId
     * @return
     */
    private static Map<String, String> getEntityFieldMap(String entityId) {
        // Every ewblxh combo item reached here must have a name, since its locale value is read
        // without a null check; row and field names pass through getFieldName to strip bracket,
        // quote and slash characters.
        Map<String, String> map = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if (EWBLXH.equals(entityField.getFieldId())) {
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }

        if (ewblxhItems != null) {
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    if (!BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                        String key = entityInfo.getEntityId() + SPLIT_STRING_SAVE + item.getValue() + SPLIT_STRING_SAVE
                                + entityField.getFieldId();
                        String value = entityInfo.getEntityName() + SPLIT_STRING_SAVE
                                + getFieldName(item.getName().getLocaleValue()) + SPLIT_STRING_SAVE
                                + getFieldName(entityField.getFieldName());
                        map.put(key, value);
                    }
                }
            }
        }

        return map;
    }

    /**
     * 去掉不能存在的字符
     *
     * @param fieldName
     * @return
     */
    public static String getFieldName(String fieldName) {
        // Removes every character matched by FIELDNAME_Pattern and trims the rest, so "Amount
        // (total)" becomes "Amount total"; null is returned as null.
        if (fieldName == null) {
            return fieldName;
        }
        Matcher matcher = FIELDNAME_Pattern.matcher(fieldName);
        return matcher.replaceAll("").trim();
    }

    /**
     * 预览页面税率回显时扩大
     *
     * @param type
     * @param dataMap
     */
    public static void handleTaxRateOnFormShowByTypeAndField(String type, Map<String, String> dataMap) {
        // Rewrites rate cells in the display-keyed data map in place, only for the template types
        // accepted by checkTemplateType. Each matching value is multiplied by 100 when not above 1
        // and then formatted at the field's scale. Replacing values of existing keys during
        // iteration does not change the map's structure, so the loop can write back into the map
        // it is reading.
        Map<String, EntityField> allEntityByType = getAllEntityByType(type, SPLIT_STRING_SHOW);
        if (checkTemplateType(type)) {
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (checkRateColumnByCellKey(key)) {
                    dataMap.put(key, dataFormat(value, allEntityByType.get(key), TAXRATE_EXPANDED_TIMES));
                }
            }
        }
    }

    /**
     * 税率缩小100倍 ==> 保存
     *
     * @param newMap
     */
    public static void handleSpecialFieldValuePreSave(String templateType, Map<String, String> newMap) {

        // 申报历史版本改造（特殊值填充）
        if (newMap.containsKey(TCVAT_NSRXX_EWBLXH)) {
            // Stamps the current time and the current user id whenever the map carries the
            // tcvat_nsrxx row-1 ewblxh key.
            newMap.put(TCVAT_NSRXX_MODIFYTIME, DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            newMap.put(TCVAT_NSRXX_MODIFIER, RequestContext.get().getUserId());
        }
        // 附加税已申报的本期已预缴税额特殊处理
        if(StringUtils.equals("fjsf", templateType)) {
            // For the fjsf type the row-9 bqybse value is copied into the tcvat_nsrxx bqybtse key;
            // if the source key is absent, null is written.
            newMap.put(TCVAT_NSRXX_BQYBTSE, newMap.get(TCVAT_SB_FJSF_BQYBSE));
        }

        /**
         * 不大于1的数值保持不变，大于1的数值除以100；空值取默认值
         */
        if (checkTemplateType(templateType)) {
            // Storage-form keys here match the "#" keys of newMap, so each rate cell finds its
            // field scale; a cell without metadata is divided at scale 4.
            Map<String, EntityField> allEntityByType = getAllEntityByType(templateType, SPLIT_STRING_SAVE);
            for (Map.Entry<String, String> entry : newMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Example: "0.13" is kept as is, "13" is passed to BigDecimalUtil.divideObject
                // with 100 and the field scale, and a blank value becomes "0.00"; non-blank text
                // that is not a number throws from new BigDecimal.
                if (checkRateColumnByCellKey(key)) {
                    newMap.put(key,
                            StringUtils.isNotBlank(value)
                                    ? (new BigDecimal(value).compareTo(COMPARE_STANDARD_VALUE) <= 0)
                                            ? value
                                            : BigDecimalUtil.divideObject(value, TAXRATE_EXPANDED_TIMES, null == allEntityByType.get(key) ? 2 + 2 : allEntityByType.get(key).getScale()).toString()
                                    : DEFAULT_VALUE.toString());
                }
            }
        }

    }

    /**
     * 判断是不是指定类型
     *
     * @param type
     * @return
     */
    private static boolean checkTemplateType(String type) {
        // Exactly four template types have rate cells scaled for display and saving.
        return StringUtils.equals("qysdsnb", type)
                || StringUtils.equals("qysdsjb", type)
                || StringUtils.equals("yhs", type)
                || StringUtils.equals("fcscztdsys", type);
    }

    /**
     * 判断key中的是不是指定列 (特征cell)
     *
     * @param key
     * @return
     */
    private static boolean checkRateColumnByCellKey(String key) {
        // Row 3 of tccit_qysds_a105050 is matched in both separator forms; every other rule is a
        // plain substring test on entity and field fragments, so any key containing both
        // fragments, such as a field id that merely contains "sl", counts as a rate cell.
        return key.contains("tccit_qysds_a105050" + SPLIT_STRING_SHOW + "3" + SPLIT_STRING_SHOW)
                || key.contains("tccit_qysds_a105050" + SPLIT_STRING_SAVE + "3" + SPLIT_STRING_SAVE)
                || ((key.contains("tccit_qysds_a100000") && key.contains("sl1"))
                        || (key.contains("tccit_qysds_a105060") && key.contains("ssgdkce"))
                        || (key.contains("tccit_qysds_zb") && key.contains("sl"))
                        || (key.contains("tcsd_zb") && key.contains("applicablerate"))
                        || ((key.contains("tcret_housetax_price") || key.contains("tcret_housetax_hire"))
                                && key.contains("taxrate"))
                        || (key.contains("tcret_housetax_price") && key.contains("taxationratio"))
                        || ((key.contains("tcret_housetax_p_info") || key.contains("tcret_housetax_h_info")) && key.contains("taxrate"))
                        || (key.contains("tcret_housetax_p_info") && key.contains("taxationratio")));
    }

    /**
     * 转换为逗号分隔的金额格式
     *
     * @param text
     */
    public static String formatMicrometer(String text) {
        // Chooses decimals from the count of characters after the first point: 0 keeps a trailing
        // point, 1 gives one decimal, 4 gives four, and any other count gives two. Example:
        // "1234567.891" has three, so it becomes "1,234,567.89". Text with no point, or starting
        // with the point, uses the integer pattern, so ".5" comes out as "0"; text must not be
        // null.
        DecimalFormat df = null;
        if (text.indexOf('.') > 0) {
            if (text.length() - text.indexOf('.') - 1 == 0) {
                df = new DecimalFormat("###,##0.");
            } else if (text.length() - text.indexOf('.') - 1 == 1) {
                df = new DecimalFormat("###,##0.0");
            } else if (text.length() - text.indexOf('.') - 1 == 4) {
                df = new DecimalFormat("###,##0.0000");
            } else {
                df = new DecimalFormat("###,##0.00");
            }
        } else {
            df = new DecimalFormat("###,##0");
        }
        double number = 0.0;
        try {
            // Text that is not a number is formatted as zero; parsing through double also limits
            // precision for very long numbers.
            number = Double.parseDouble(text);
        } catch (Exception e) {
            number = 0.0;
        }
        return df.format(number);
    }

    /**
     * 获取浮动报表
     * @param baseTemplateId
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    public static DynamicObject getDynamicTemplateObject(Long baseTemplateId, String orgId, String startDate, String endDate){
        // Finds the floating layout saved for this org and base template whose skssqq equals the
        // start date and whose skssqz is on or before the last day of the end date's month; orgId
        // must be numeric and both dates must be parseable by DateUtils.stringToDate.
        QFilter qFilter1 = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter qFilter2 = new QFilter("skssqq", "=", DateUtils.addMonth(DateUtils.stringToDate(startDate),0));
        QFilter qFilter3 = new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(endDate),0)));
        QFilter qFilter4 = new QFilter("basetemplateid", "=", baseTemplateId);
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_template_float", "id,content,content_tag,html_tag", new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4});
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        return collection.get(0);
    }

    /*查询对应模板浮动设置*/
    public static DynamicObjectCollection getTemplateFloatSetting(Long baseTemplateId){
        // Returns every floating setting row of the base template with all sub-fields of
        // tctb_template_floatset, passed on as the query returned it.
        QFilter qFilter = new QFilter("basetemplateid", "=", baseTemplateId);
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_template_floatset", MetadataUtil.getAllSubFieldString("tctb_template_floatset"), new QFilter[]{qFilter});
        return collection;
    }

    /*查询对应模板浮动设置*/
    public static DynamicObject getTemplateFloatSettingByPrimaryKey(Object primaryKey){
        // Looks up one floating setting by primary key with all its sub-fields and returns the
        // queryOne result directly.
        QFilter qFilter = new QFilter("id", "=", primaryKey);
        DynamicObject collection = QueryServiceHelper.queryOne("tctb_template_floatset", MetadataUtil.getAllSubFieldString("tctb_template_floatset"), new QFilter[]{qFilter});
        return collection;
    }

}
