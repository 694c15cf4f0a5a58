/*
 * Builds tax change records from the category entries of tax main records, and copies declaration
 * rows from T_TCVAT_NSRXX into the declare main and extension tables. Change records come by two
 * routes. One is raw SQL that batch-inserts every category row whose main id and tax type pair is
 * not yet recorded. The other builds change-record entities from category entries; for tax type
 * "zzs" it can close the newest open record, by giving it an end date, before adding a new one.
 * getSortedDynamicObject and executeSingleSyncTask call each other only while a main has no change
 * records yet. The merge task works in pages and skips ids already in the target table.
 */
package kd.taxc.tctb.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.taxmain.util.TaxVersionUtil;

/**
 *
 * 该类用于处理升级过程中所关联的数据操作
 *
 */
@SuppressWarnings("deprecation")
public class UpgradeUtil {
    /**
     * Messages are logged under TaxVersionUtil's category rather than this class's.
     */
    private static final Log logger = LogFactory.getLog(TaxVersionUtil.class);
    private static final String CATEGORYENTRYENTITY = "categoryentryentity";
    /**
     * Start date given to every "zzs" record that has no start month or is built during
     * initialization.
     */
    private static final String DEFAULT_START_DATE = "2018-01-01";
    /**
     * The fourteen columns here must stay in the same order as the array built by getObjectArray.
     */
    private static final String INSERT_BASE_SQL = "INSERT INTO T_TCTB_TAX_CHANGE_RECORD (FID, FLEVYTYPE, FDEADLINE, FTAXPAYERTYPE, FENABLE, FSTARTDATE, FTYPE, FCREATER, FMODIFIER, FMODIFYDATE, FCREATEDATE, FMAINTABLEID, FTAXTYPE, FSEQ) VALUES ";
    private static final String SELECT_BASE_SQL = "SELECT FID,FTAXTYPE,FMAINTABLEID FROM  T_TCTB_TAX_CHANGE_RECORD ";
    /**
     * The LEFT JOIN returns a main with no category rows as one row whose B columns are null, so
     * its FID and FTAXTYPE are null and executeInitSyncTask drops it.
     */
    private static final String SELECT_ORIGIN_BASE_SQL = "SELECT B.FID, B.FENTRYID, B.FSEQ, B.FTAXTYPE, B.FLEVYTYPE, B.FDEADLINE, B.FTAXPAYERTYPE, B.FENABLE FROM T_TCTB_TAX_MAIN A LEFT JOIN T_TCTB_CATEGORYINFO B ON A.FID=B.FID ";
    private static final String MAIN_TBALE = "T_TCTB_DECLARE_MAIN";
    private static final String EXT_TBALE = "T_TCTB_DECLARE_EXT";
    /**
     * FSBLX and FSERIALNO are constant literal columns, so every selected row carries all
     * thirty-six names listed in FIELDS.
     */
    private static final String SELECT_ORI_BASE_SQL = "SELECT FID, FCREATORID, FCREATETIME, FNSRSBH, FNSRMC, FNSRTYPE, FSKSSQQ, FSKSSQZ, FTEMPLATEID, FORGID, FDECLARESTATUS, FMODIFIERID, FMODIFYTIME, FEWBLXH, FSSHYMC, FFDDBRXM, FZCDZ, FSCJYDZ, FYHZH, FKHYH, FREGISTERTYPE, FPHONENUM, FBQYBTSE, FYSSR, FAUDITDATE, FBILLNO, FBILLSTATUS, FAUDITORID, FDATATYPE, '1' AS FSBLX,FSBRQ,FTAXLIMIT, FAPANAGE, FTCRETTYPE, FGROUPID,'0' AS FSERIALNO FROM T_TCVAT_NSRXX";
    /**
     * Used only to count the insert placeholders (36); its order must match the main-table array
     * in convertSqlParams.
     */
    private static final String FIELDS = "FID, FCREATORID, FCREATETIME, FNSRSBH, FNSRMC, FNSRTYPE, FSKSSQQ, FSKSSQZ, FTEMPLATEID, FORGID, FDECLARESTATUS, FMODIFIERID, FMODIFYTIME, FEWBLXH, FSSHYMC, FFDDBRXM, FZCDZ, FSCJYDZ, FYHZH, FKHYH, FREGISTERTYPE, FPHONENUM, FBQYBTSE, FYSSR, FAUDITDATE, FBILLNO, FBILLSTATUS, FAUDITORID, FDATATYPE, FSBLX,FSBRQ,FTAXLIMIT, FAPANAGE, FTCRETTYPE, FGROUPID,FSERIALNO";
    private static final String INSERT_BASE_SQL_PARAM = "INSERT INTO T_TCTB_DECLARE_MAIN(FID, FCREATORID, FCREATETIME, FNSRSBH, FNSRMC, FNSRTYPE, FSKSSQQ, FSKSSQZ, FTEMPLATEID, FORGID, FDECLARESTATUS, FMODIFIERID, FMODIFYTIME, FEWBLXH, FSSHYMC, FFDDBRXM, FZCDZ, FSCJYDZ, FYHZH, FKHYH, FREGISTERTYPE, FPHONENUM, FBQYBTSE, FYSSR, FAUDITDATE, FBILLNO, FBILLSTATUS, FAUDITORID, FDATATYPE, FSBLX,FSBRQ,FTAXLIMIT, FAPANAGE, FTCRETTYPE, FGROUPID,FSERIALNO) VALUES";

    /**
     * The source FID read here is written to the extension table's FSBBID, and the extension row
     * gets a newly generated FID.
     */
    private static final String SELECT_EXT_ORI_BASE_SQL = "SELECT FID, FKJZG, FDLSB, FDLSBZJJG, FJBR, FBLRYSFZJLX, FSLR, FZGSWJG, FFDDBRQZRQ, FTBRQ, FBLR, FDLSBRQ, FJBRZYZJHM, FBLRYSFZJHM, FSLRQ, FKSZJGXZQH, FEWBLXH FROM T_TCVAT_NSRXX";
    /**
     * Eighteen columns; the first takes the source FID and the last takes a generated id, matching
     * convertSqlParams.
     */
    private static final String EXT_FIELDS = "FSBBID,FKJZG, FDLSB, FDLSBZJJG, FJBR, FBLRYSFZJLX, FSLR, FZGSWJG, FFDDBRQZRQ, FTBRQ, FBLR, FDLSBRQ, FJBRZYZJHM, FBLRYSFZJHM, FSLRQ, FKSZJGXZQH, FEWBLXH,FID";
    private static final String INSERT_EXT_BASE_SQL_PARAM = "INSERT INTO T_TCTB_DECLARE_EXT(FSBBID,FKJZG, FDLSB, FDLSBZJJG, FJBR, FBLRYSFZJLX, FSLR, FZGSWJG, FFDDBRQZRQ, FTBRQ, FBLR, FDLSBRQ, FJBRZYZJHM, FBLRYSFZJHM, FSLRQ, FKSZJGXZQH, FEWBLXH,FID) VALUES";

    /**
     * A result list above this size is split into pages by partitionSaveTask; at or below it is
     * inserted in one batch.
     */
    private static final int MAX_PAGE_SIZE = 5000;

    /**
     * volatile makes the double check in getInstance see a fully built instance from other
     * threads.
     */
    private static volatile UpgradeUtil instance;

    private UpgradeUtil() {

    }

    public static UpgradeUtil getInstance() {
        // The first check avoids locking once the instance exists; the second, under the lock,
        // stops two threads from each creating one.
        if (instance == null) {
            synchronized (UpgradeUtil.class) {
                if (instance == null) {
                    instance = new UpgradeUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 执行的初始化同步的任务
     */
    public static void executeInitSyncTask() {
        // 获取执行的数据
        List<Map<String, Object>> dynamicObjectList = getAllExecuteDataByDBOperate();
        // 过滤FID或税种为空的数据
        dynamicObjectList = dynamicObjectList.stream()
            .filter(v -> StringUtils.isNotBlank(v.get("FID")) && StringUtils.isNotBlank(v.get("FTAXTYPE")))
            .collect(Collectors.toList());
        // Distinct main ids of the usable rows; when there are none the method returns before
        // building an IN list with no values.
        Set<Object> collect = dynamicObjectList.stream().map(v -> v.get("FID")).collect(Collectors.toSet());
        if (EmptyCheckUtils.isEmpty(collect)) {
            return;
        }
        // One query fetches the existing change records of all these mains, instead of one query
        // per row.
        StringBuilder builder = new StringBuilder();
        // 判定目标表中是否存在
        builder.append(SELECT_BASE_SQL).append("WHERE FMAINTABLEID IN (")
            .append(collect.stream().map(s -> "'" + s + "'").collect(Collectors.joining(","))).append(')');
        List<Map<String, Object>> maps = DBUtils.query(builder.toString());
        Map<String, Object> flatMap = new HashMap<>(maps.size());
        maps.forEach(itemMap -> {
            StringBuilder key = new StringBuilder();
            // The key joins main id and tax type with no separator, e.g. main 100 and "zzs" give
            // "100zzs"; the lookup below builds the key the same way.
            key.append(itemMap.get("FMAINTABLEID")).append(itemMap.get("FTAXTYPE"));
            flatMap.put(key.toString(), itemMap.get("FID"));
        });
        // flatMap holds only records present before this call and is not updated as rows are
        // queued, so the skip check covers existing records only.
        List<Object[]> parmList = new ArrayList<>(dynamicObjectList.size());
        StringBuilder stringBuilder = new StringBuilder();
        // Fourteen placeholders, one per column of INSERT_BASE_SQL.
        stringBuilder.append(INSERT_BASE_SQL).append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        dynamicObjectList.stream().forEach(dynamic -> {
            String mainTableId = dynamic.get("FID").toString();
            String taxType = dynamic.get("FTAXTYPE").toString();
            // 如果ID和税种标识存在与目标表中，则不执行 insert
            if ((!flatMap.containsKey(mainTableId + taxType))) {
                // Only pairs with no existing record get a parameter row.
                parmList.add(getObjectArray(dynamic));
            }
        });
        // The batch runs only when at least one row is new.
        if (EmptyCheckUtils.isNotEmpty(parmList)) {
            DBUtils.executeBatch(stringBuilder.toString(), parmList);
        }
    }

    /**
     * Values follow the INSERT_BASE_SQL column order. FTYPE is tax type plus taxpayer type, so
     * "zzs" with a null taxpayer type gives "zzs". FSTARTDATE is 2018-01-01 only for "zzs".
     * FMAINTABLEID takes the source main FID, and FID is a new id from DBUtils.
     */
    private static Object[] getObjectArray(Map<String, Object> dynamic) {
        return new Object[] {DBUtils.getLongId("tctb_tax_main"), dynamic.get("FLEVYTYPE"),
            dynamic.get("FDEADLINE"), dynamic.get("FTAXPAYERTYPE"), dynamic.get("FENABLE"),
            // 增值税默认起始时间为2018-01-01，否则为null
            "zzs".equals(dynamic.get("FTAXTYPE").toString()) ? DateUtils.stringToDate(DEFAULT_START_DATE) : null,
            dynamic.get("FTAXTYPE").toString() + (null != dynamic.get("FTAXPAYERTYPE") ? dynamic.get("FTAXPAYERTYPE") : ""),
            RequestContext.get().getCurrUserId(), RequestContext.get().getCurrUserId(), new Date(), new Date(),
            dynamic.get("FID"), dynamic.get("FTAXTYPE"), dynamic.get("FSEQ")};
    }

    /**
     * 执行的初始化同步的任务
     */
    public static void executeInitSyncTask(DynamicObjectCollection collection) {
        // Each element must be a category entry whose parent is a tax main. A record is built when
        // no change record exists for its main and tax type; otherwise only for "zzs" with a start
        // month that is not earlier than the newest record's start. Updates to closed records go
        // in updateData, new records in initData.
        List<DynamicObject> initData = new ArrayList<>(collection.size());
        List<DynamicObject> updateData = new ArrayList<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            // 查询的主旨 -- changerecord
            List<QFilter> list = new ArrayList<>(3);
            // Change records are matched on the same tax type and on the parent main's primary key
            // as a string.
            QFilter typeFilter = new QFilter("taxtype", "=", dynamicObject.get("taxtype"));
            QFilter idFilter =
                new QFilter("maintableid", "=", ((DynamicObject)dynamicObject.getParent()).getPkValue().toString());
            list.add(typeFilter);
            list.add(idFilter);
            // 按起始时间逆序获取最新的changerecord
            DynamicObject[] objects = BusinessDataServiceHelper.load("tctb_tax_change_record",
                "id,taxstartdate", list.toArray(new QFilter[list.size()]), "taxstartdate desc", 1);
            // 如果存在最新的且为非增值税类，则不需要记录
            if ((null != objects && objects.length > 0) && !"zzs".equals(dynamicObject.get("taxtype"))) {
                // Non-"zzs" types keep their existing change record, so nothing is added.
                logger.info("非增值税且存在对应的changerecord记录 不记录changerecord");
                list.clear();
                continue;
            }
            // 增值税，比较起始时间
            if ((null != objects && objects.length > 0) && "zzs".equals(dynamicObject.get("taxtype"))) {
                // For "zzs" the newest record (sorted by taxstartdate descending, limited to one)
                // decides whether the entry starts a new period.
                logger.info("增值税且存在对应的changerecord记录");
                // 如果不存在起始时间，则不去记录
                if (dynamicObject.get("qsyfdate") == null) {
                    // Without a start month there is no date to compare, so the entry is skipped.
                    logger.info("税种卡片起始月份时间为空");
                    list.clear();
                    continue;
                } else {
                    logger.info("税种卡片起始月份时间不为空");
                    // 比较起始时间
                    if (dynamicObject.getDate("qsyfdate").before(objects[0].getDate("taxstartdate"))) {
                        // 时间不满足标识
                        logger.info("税种卡片起始月份遭遇changerecord中的起始时间，当做无效，不记录record");
                        // Example: newest record starts 2020-03-01 and qsyfdate is 2020-01-01, so
                        // the entry is skipped; with 2020-05-01 it falls through and is recorded.
                        list.clear();
                        continue;
                    } else {
                        // 满足条件重置changerecord
                        logger.info("记录record");
                        // Passing updateData lets assembleChangeRecordDynamicObject close the
                        // newest open "zzs" record of this main.
                        initData.add(assembleChangeRecordDynamicObject(dynamicObject, "tctb_tax_change_record", updateData));
                    }
                }
            } else {
                // 当做初始化一样
                initData.add(assembleChangeRecordDynamicObject(dynamicObject, "tctb_tax_change_record", updateData));
            }
        }
        // Closed records are saved before the new ones.
        SaveServiceHelper.save(updateData.toArray(new DynamicObject[updateData.size()]));
        SaveServiceHelper.save(initData.toArray(new DynamicObject[initData.size()]));
    }

    /**
     * 执行单独的同步服务
     */
    public static List<DynamicObject> executeSingleSyncTask(String type, String mainTableId) {
        // 获取执行的数据
        List<DynamicObject> dynamicObjectList = getExecuteData(type, mainTableId, false);
        // Passing null as updateData makes "zzs" entries take the default start date and closes
        // nothing, so getSortedDynamicObject is not called again and its mutual call with this
        // method ends here.
        List<DynamicObject> initData = new ArrayList<>(dynamicObjectList.size());
        for (DynamicObject dynamicObject : dynamicObjectList) {
            // 初始化：不结束已有记录，增值税按默认起始日期记录
            initData.add(assembleChangeRecordDynamicObject(dynamicObject, "tctb_tax_change_record", null));
        }
        // The saved objects are returned so getSortedDynamicObject can use them as the main's
        // records.
        SaveServiceHelper.save(initData.toArray(new DynamicObject[initData.size()]));
        return initData;
    }

    /**
     * 通过DB方式操作
     */
    private static List<Map<String, Object>> getAllExecuteDataByDBOperate() {
        // Returns one row per category entry joined to its main, plus a row of nulls for each main
        // that has no entries.
        return DBUtils.query(SELECT_ORIGIN_BASE_SQL);
    }

    /**
     * 获取执行的数据
     */
    private static List<DynamicObject> getExecuteData(String type, String id, boolean isQueryAll) {
        // 查询的主旨
        List<QFilter> list = new ArrayList<>(2);
        // A blank type adds no type filter, so entries of every tax type are returned.
        if (StringUtils.isNotBlank(type)) {
            // 增加引用数据的过滤
            QFilter typeFilter = new QFilter(CATEGORYENTRYENTITY + '.' + "taxtype", "=", type);
            list.add(typeFilter);
        }

        // isQueryAll ignores the id; a blank id loads every main, and a non-blank id must parse as
        // a long or parsing throws.
        if (StringUtils.isNotBlank(id) && !isQueryAll) {
            // 添加主表的过滤条件
            QFilter idFilter = new QFilter("id", "=", Long.parseLong(id));
            list.add(idFilter);
        }
        // getConditionCollection filters the entries by type again, keeping only the entries that
        // match.
        return getConditionCollection(type,
            BusinessDataServiceHelper.load("tctb_tax_main", getCommonStringBuilder().toString(), list.toArray(new QFilter[list.size()])));
    }

    /**
     * 获取执行的数据
     */
    public static List<DynamicObject> getExecuteOriginalData(String type, String id) {
        // 查询的主旨
        List<QFilter> list = new ArrayList<>(2);
        // 增加引用数据的过滤
        QFilter typeFilter = new QFilter(CATEGORYENTRYENTITY + '.' + "taxtype", "=", type);
        // Unlike getExecuteData, both filters are always added, so id must be a numeric string.
        list.add(typeFilter);

        // 添加主表的过滤条件
        QFilter idFilter = new QFilter("id", "=", Long.parseLong(id));
        // Loading by primary key yields at most one main.
        list.add(idFilter);
        return getConditionCollection(type,
            BusinessDataServiceHelper.load("tctb_tax_main", getCommonStringBuilder().toString(), list.toArray(new QFilter[list.size()])));
    }

    /**
     * 获取公共的字符串
     */
    private static StringBuilder getCommonStringBuilder() {
        // These are the entry fields that assembleChangeRecordDynamicObject reads when building a
        // change record.
        StringBuilder builder = new StringBuilder();
        builder.append(CATEGORYENTRYENTITY).append('.').append("taxtype").append(',')
            .append(CATEGORYENTRYENTITY).append('.').append("levytype").append(',')
            .append(CATEGORYENTRYENTITY).append('.').append("deadline").append(',')
            .append(CATEGORYENTRYENTITY).append('.').append("taxpayertype").append(',')
            .append(CATEGORYENTRYENTITY).append('.').append("enable").append(',')
            .append(CATEGORYENTRYENTITY).append('.').append("seq").append(',')
            .append(CATEGORYENTRYENTITY).append('.').append("farmdeducttype").append(',')
            .append(CATEGORYENTRYENTITY).append('.').append("qsyfdate");
        return builder;
    }

    /**
     * 根据条件过滤税种信息
     */
    private static boolean check(DynamicObject object, String type) {
        // A blank type matches nothing, which is why getConditionCollection calls this only when
        // type is not blank.
        if (StringUtils.isNotBlank(type)) {
            // 税种匹配时返回true
            if (type.equals(object.getString("taxtype"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 组装changerecord的相关记录
     */
    public static DynamicObject assembleChangeRecordDynamicObject(DynamicObject dynamic, String metadataNumber, List<DynamicObject> updateData) {
        // The new record belongs to the entity named by metadataNumber; dynamic must be a category
        // entry with a tax main parent and a non-null taxtype.
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(metadataNumber));
        // 设值主表id
        Object pkValue = ((DynamicObject)dynamic.getParent()).getPkValue();
        logger.info("assembleChangeRecordDynamicObject 组装数据：" + pkValue);
        dynamicObject.set("maintableid", pkValue);
        // "zzs" either starts at the default date with the entry's seq as index, or starts at the
        // entry's own start month and closes the newest open record; every other type uses seq as
        // index.
        if ("zzs".equals(dynamic.get("taxtype").toString())) {
            // 如果qsyfdate为空或为初始化（无updateData），则给固定为2018-01-01
            if (dynamic.get("qsyfdate") == null || updateData == null) {
                dynamicObject.set("taxstartdate", DateUtils.stringToDate(DEFAULT_START_DATE));
                // 根据seq设定index
                dynamicObject.set("index", dynamic.get("seq"));
            } else {
                // 1.设定起始日期
                Date qsyf = dynamic.getDate("qsyfdate");
                logger.info("起始月份时间：" + qsyf.toString());
                dynamicObject.set("taxstartdate", qsyf);
                // 2.取最新的未结束记录设定终止日期，index为记录总数加一
                Map<String, Object> customs = new HashMap<>(8);
                customs.put("mainId", pkValue);
                // "sorted" holds the newest open "zzs" record of this main and "allSize" counts
                // all its records, whatever their tax type.
                Map<String, Object> sortedMap = getSortedDynamicObject(customs);
                DynamicObject category = (DynamicObject)sortedMap.get("sorted");
                // 存在未结束的记录时设定终止月份
                if (category != null) {
                    // The closed record's end date is copied from the entry's taxenddate.
                    category.set("taxenddate", dynamic.get("taxenddate"));
                    category.set("modifydate", new Date());
                    category.set("modifier", RequestContext.get().getUserId());
                    updateData.add(category);
                }
                // Example: a main with three change records of any type gives the new record index
                // 4.
                dynamicObject.set("index", Long.parseLong(sortedMap.get("allSize").toString()) + 1);
            }
        } else {
            // 其他税种
            dynamicObject.set("index", dynamic.get("seq"));
        }
        // 其他属性
        dynamicObject.set("levytype", dynamic.get("levytype"));
        dynamicObject.set("deadline", dynamic.get("deadline"));
        dynamicObject.set("taxpayertype", dynamic.get("taxpayertype"));
        dynamicObject.set("enable", dynamic.get("enable"));
        dynamicObject.set("taxtype", dynamic.get("taxtype"));
        // 确定税种
        dynamicObject.set("type", dynamic.get("taxtype").toString() + (null != dynamic.get("taxpayertype") ? dynamic.get("taxpayertype") : ""));
        // 设定保存的时候，创建，修改时间都进行刷新
        dynamicObject.set("createdate", new Date());
        dynamicObject.set("modifydate", new Date());
        dynamicObject.set("creater", RequestContext.get().getUserId());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        // 增值税需要设定农产品扣除数据属性
        if (StringUtil.equalsIgnoreCase("zzs", dynamic.getString("taxtype"))) {
            dynamicObject.set("farmdeducttype", dynamic.get("farmdeducttype"));
        }
        return dynamicObject;
    }

    /**
     * 根据条件获取其中的子单据分录的记录
     */
    private static List<DynamicObject> getConditionCollection(String type, DynamicObject[] main) {
        // Flattens the category entries of every loaded main into one collection, keeping only
        // entries of the given type when one is given.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject object : main) {
            if (StringUtils.isNotBlank(type)) {
                collection
                    .addAll(object.getDynamicObjectCollection(CATEGORYENTRYENTITY).stream().filter(v -> check(v, type)).collect(
                        Collectors.toCollection(DynamicObjectCollection::new)));
            } else {
                collection.addAll(object.getDynamicObjectCollection(CATEGORYENTRYENTITY));
            }
        }
        return collection;
    }

    /***
     * 数据迁移，涉及两个单据，声明主表，以及扩展信息
     */
    public static void executeDataMergeTask() {
        // Main rows come first, then extension rows from the same source table; an empty first
        // result also skips the extension step.
        List<Map<String, Object>> query = DBUtils.query(SELECT_ORI_BASE_SQL);
        if (EmptyCheckUtils.isEmpty(query)) {
            return;
        }
        // tableName picks the branch in batchInsert and in convertSqlParams.
        String tableName = MAIN_TBALE;

        // Example: 12000 rows give 12000/5000+1 = 3 pages of 4000; 10000 rows give a size of
        // 10000/3 = 3333, so four batches with one row in the last.
        if (query.size() > MAX_PAGE_SIZE) {
            // 按照5000每页
            int executeTime = query.size() / MAX_PAGE_SIZE + 1;
            partitionSaveTask(query, query.size() / executeTime, tableName);
        } else {
            batchInsert(query, tableName);
        }

        List<Map<String, Object>> queryExt = DBUtils.query(SELECT_EXT_ORI_BASE_SQL);
        if (EmptyCheckUtils.isEmpty(queryExt)) {
            return;
        }
        tableName = EXT_TBALE;

        // Same paging as the main table, applied to the extension rows.
        if (queryExt.size() > MAX_PAGE_SIZE) {
            // 按照5000每页
            int executeTime = queryExt.size() / MAX_PAGE_SIZE + 1;
            partitionSaveTask(queryExt, queryExt.size() / executeTime, tableName);
        } else {
            batchInsert(queryExt, EXT_TBALE);
        }
    }

    /**
     * 分区保存数据
     *
     * @param query
     * @param count
     * @param tableName
     */
    private static void partitionSaveTask(List<Map<String, Object>> query, int count, String tableName) {
        // 取子数据
        int begin = 0;
        // count is at least 1 here, because the list has more than 5000 rows and is divided by a
        // number no larger than its size; a count of zero would never advance begin.
        int end = begin + count;
        while (begin <= query.size() - 1) {
            // end is clamped to the list size, so the last page may be shorter; subList gives a
            // view, not a copy.
            List<Map<String, Object>> partQueryList = query.subList(begin, end <= query.size() ? end : query.size());
            batchInsert(partQueryList, tableName);
            begin = end;
            end = begin + count;
        }
    }

    /**
     * 批量插入操作
     *
     * @param tableName
     * @param partQueryList
     */
    private static void batchInsert(List<Map<String, Object>> partQueryList, String tableName) {
        // 判定目标表中是否存在
        Set<String> collect = partQueryList.stream().map(v -> v.get("FID").toString()).collect(Collectors.toSet());
        // Main-table ids go into the IN list without quotes; the extension branch quotes them.
        if (tableName.equals(MAIN_TBALE)) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT FID FROM ").append(MAIN_TBALE).append(" WHERE FID IN (")
                .append(collect.stream().collect(Collectors.joining(","))).append(')');
            List<Map<String, Object>> maps = DBUtils.query(builder.toString());
            Map<String, Object> flatMap = new HashMap<>(maps.size());
            // Existing ids are keyed by their string form so they compare with the source FID
            // strings.
            maps.forEach(itemMap -> flatMap.put(itemMap.get("FID").toString(), itemMap));
            List<Object[]> parmList = new ArrayList<>(partQueryList.size());
            StringBuilder stringBuilder = new StringBuilder();
            // Thirty-six placeholders, one per FIELDS column.
            String[] fieldArray = FIELDS.split(",");
            List<String> prepareParamList = new ArrayList<>(fieldArray.length);
            Arrays.stream(fieldArray).forEach(v -> prepareParamList.add("?"));
            stringBuilder.append(INSERT_BASE_SQL_PARAM).append('(').append(prepareParamList.stream().collect(Collectors.joining(","))).append(')');
            partQueryList.stream().forEach(dynamic -> {
                String mainTableId = dynamic.get("FID").toString();
                // Rows whose FID already exists are skipped, so running the migration again does
                // not insert duplicates.
                if ((!flatMap.containsKey(mainTableId))) {
                    parmList.add(convertSqlParams(dynamic, tableName));
                }
            });
            if (EmptyCheckUtils.isNotEmpty(parmList)) {
                DBUtils.executeBatch(stringBuilder.toString(), parmList);
            }
        }
        if (tableName.equals(EXT_TBALE)) {
            StringBuilder builder = new StringBuilder();
            // Extension rows are matched on FSBBID, which holds the source FID, because their own
            // FID is generated.
            builder.append("SELECT FSBBID FROM ").append(EXT_TBALE).append(" WHERE FSBBID IN (")
                .append(collect.stream().map(s -> "'" + s + "'").collect(Collectors.joining(","))).append(')');
            List<Map<String, Object>> maps = DBUtils.query(builder.toString());
            Map<String, Object> flatMap = new HashMap<>(maps.size());
            maps.forEach(itemMap -> flatMap.put(itemMap.get("FSBBID").toString(), itemMap));
            List<Object[]> parmList = new ArrayList<>(partQueryList.size());
            StringBuilder stringBuilder = new StringBuilder();
            String[] fieldArray = EXT_FIELDS.split(",");
            List<String> prepareParamList = new ArrayList<>(fieldArray.length);
            Arrays.stream(fieldArray).forEach(v -> prepareParamList.add("?"));
            stringBuilder.append(INSERT_EXT_BASE_SQL_PARAM).append('(').append(prepareParamList.stream().collect(Collectors.joining(","))).append(')');
            partQueryList.stream().forEach(dynamic -> {
                // The source FID is checked against existing FSBBID values.
                String mainTableId = dynamic.get("FID").toString();
                if ((!flatMap.containsKey(mainTableId))) {
                    parmList.add(convertSqlParams(dynamic, tableName));
                }
            });
            if (EmptyCheckUtils.isNotEmpty(parmList)) {
                DBUtils.executeBatch(stringBuilder.toString(), parmList);
            }
        }
    }

    /**
     * 转换插入参数
     *
     * @param dynamic
     * @param tableName
     * @return
     */
    private static Object[] convertSqlParams(Map<String, Object> dynamic, String tableName) {
        // Arrays follow FIELDS and EXT_FIELDS order; any other table name gives null.
        if (tableName.equals(MAIN_TBALE)) {
            return new Object[] {dynamic.get("FID"), dynamic.get("FCREATORID"), dynamic.get("FCREATETIME"), dynamic.get("FNSRSBH"),
                dynamic.get("FNSRMC"), dynamic.get("FNSRTYPE"), dynamic.get("FSKSSQQ"), dynamic.get("FSKSSQZ"), dynamic.get("FTEMPLATEID"),
                dynamic.get("FORGID"), dynamic.get("FDECLARESTATUS"), dynamic.get("FMODIFIERID"), dynamic.get("FMODIFYTIME"), dynamic.get("FEWBLXH"),
                dynamic.get("FSSHYMC"), dynamic.get("FFDDBRXM"), dynamic.get("FZCDZ"), dynamic.get("FSCJYDZ"), dynamic.get("FYHZH"), dynamic.get("FKHYH"),
                dynamic.get("FREGISTERTYPE"), dynamic.get("FPHONENUM"), dynamic.get("FBQYBTSE"), dynamic.get("FYSSR"), dynamic.get("FAUDITDATE"),
                dynamic.get("FBILLNO"), dynamic.get("FBILLSTATUS"), dynamic.get("FAUDITORID"), dynamic.get("FDATATYPE"), dynamic.get("FSBLX"),
                dynamic.get("FSBRQ"), dynamic.get("FTAXLIMIT"), dynamic.get("FAPANAGE"), dynamic.get("FTCRETTYPE"), dynamic.get("FGROUPID"),
                dynamic.get("FSERIALNO")};
        }
        if (tableName.equals(EXT_TBALE)) {
            // The source FID is stored as a string in FSBBID, and the new extension id is
            // generated last.
            return new Object[] {String.valueOf(dynamic.get("FID")), dynamic.get("FKJZG"),
                dynamic.get("FDLSB"), dynamic.get("FDLSBZJJG"), dynamic.get("FJBR"), dynamic.get("FBLRYSFZJLX"), dynamic.get("FSLR"),
                dynamic.get("FZGSWJG"), dynamic.get("FFDDBRQZRQ"), dynamic.get("FTBRQ"), dynamic.get("FBLR"), dynamic.get("FDLSBRQ"),
                dynamic.get("FJBRZYZJHM"), dynamic.get("FBLRYSFZJHM"), dynamic.get("FSLRQ"), dynamic.get("FKSZJGXZQH"), dynamic.get("FEWBLXH"),
                DBUtils.getLongId(tableName)};
        }
        return null;
    }

    /***
     * 获取排序后的dy
     * @param customs
     * @return
     */
    public static Map<String, Object> getSortedDynamicObject(Map<String, Object> customs) {
        // These are the fields the caller sets when closing a record (taxenddate, modifydate,
        // modifier), plus the sort and filter fields.
        StringBuilder builder = new StringBuilder();
        builder.append("id").append(',').append("taxenddate").append(',').append("taxstartdate").append(',')
            .append("taxtype").append(',').append("modifydate").append(',').append("modifier");
        // Loads every change record of the main, of all tax types; customs must contain "mainId".
        DynamicObject[] changeRecord = BusinessDataServiceHelper.load("tctb_tax_change_record", builder.toString(),
            // 根据主表ID筛选
            new QFilter[] {new QFilter("maintableid", "=", customs.get("mainId").toString())});
        // A main with no records is initialized first; executeSingleSyncTask saves one record per
        // entry and returns them, and those are used as the loaded set.
        if (null == changeRecord || changeRecord.length == 0) {
            // 当不存在时，初始化
            List<DynamicObject> list = executeSingleSyncTask(null, customs.get("mainId").toString());
            changeRecord = list.toArray(new DynamicObject[list.size()]);
        }
        // 按起始时间降序排序
        DynamicObjectCollection sortedSub = Arrays.stream(changeRecord).filter(v -> check(v)).sorted((o1, o2) -> sortedTime(o1, o2))
            .collect(Collectors.toCollection(DynamicObjectCollection::new));
        // Keys: "sortedTime" lists the start dates of open "zzs" records, newest first; "sorted"
        // is the newest of them, absent when none; "allSize" counts all loaded records.
        Map<String, Object> sorted = new HashMap<>(sortedSub.size());
        sorted.put("sortedTime", sortedSub.stream().map(v -> v.getDate("taxstartdate")).collect(Collectors.toList()));
        if (sortedSub.size() >= 1) {
            sorted.put("sorted", sortedSub.get(0));
        }
        // allSize counts records before the open-"zzs" filter, so closed and non-"zzs" records
        // count too.
        sorted.put("allSize", changeRecord.length);
        return sorted;
    }

    /**
     * 时间降序
     *
     * @param o1
     * @param o2
     * @return
     */
    private static int sortedTime(DynamicObject o1, DynamicObject o2) {
        // 时间的降序
        int compare = o2.getDate("taxstartdate").compareTo(o1.getDate("taxstartdate"));
        // Arguments are swapped to sort newest first, e.g. 2021-01-01 comes before 2020-06-01;
        // every open "zzs" record needs a taxstartdate or compareTo throws.
        return compare;
    }

    /**
     * 过滤未结束的增值税记录
     */
    private static boolean check(DynamicObject v) {
        // 增值税且结束日期为空时返回true
        if ((null == v.get("taxenddate")) && "zzs".equals(v.getString("taxtype"))) {
            // Only records with no end date and a tax type exactly "zzs" count as open.
            return true;
        }
        return false;
    }
}
