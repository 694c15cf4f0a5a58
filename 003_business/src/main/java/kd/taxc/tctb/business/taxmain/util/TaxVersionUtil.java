/*
 * Keeps a version history of a tax main record's per-tax-type settings. Both public entry points
 * load the tctb_tax_main record by pkid and read its org and its "categoryentryentity" rows. They
 * then walk every TaxTypeComboEnum value and look up that type's highest stored version. Types
 * that needGetLastVerData accepts get a field-by-field before/after entry list built by
 * doAddNormalHistory; every other type copies its own entry collection into a new version through
 * doAddNonNormalHistory. One Date taken per call stamps every version saved in that pass, and the
 * returned effective date comes only from the zzs pass.
 */
package kd.taxc.tctb.business.taxmain.util;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.BeanCopyUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.DynamicObjectUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.enums.TaxTypeComboEnum;
import kd.taxc.enums.TaxVerInfoBean;
import kd.taxc.enums.TaxVerInfoFormat;

public class TaxVersionUtil {
    private static final Log logger = LogFactory.getLog(TaxVersionUtil.class);

    /**
     * <pre>
     * 	 判断是否数据需要从上一个版本获取
     *  false :表示 数据从当前表单数据获取，需要单独复制出一个版本
     *  true ： 当前有版本数据才携带版本数据过去
     * </pre>
     */
    public static boolean needGetLastVerData(TaxTypeComboEnum taxTypeComboEnum){
        // A null tax type is rejected with a localized business exception rather than failing
        // later on getDisplayControl.
        if(null  == taxTypeComboEnum){
            throw new KDBizException(ResManager.loadKDString("非法参数","TaxVersionUtil_0","taxc-tctb-business",new Object[0]));
        }
        // Returns true for any tax type whose display control equals ZZS's, ignoring case, so ZZS
        // itself always takes the field-by-field history path.
        return taxTypeComboEnum.getDisplayControl().equalsIgnoreCase(TaxTypeComboEnum.ZZS.getDisplayControl()) ? true : false;
    }

    /**
     * 保存最近一次保存数据作为历史数据
     */
    public static String saveTsateTaxLastVersion(String taxTypeChangStr,Long pkid){
        // Remains null unless the zzs pass runs and doAddNormalHistory returns a date.
        String effectiveDate = null;
        DynamicObject taxMainInfo = getTaxMainInfo(pkid);
        Long orgid = taxMainInfo.getDynamicObject("orgid").getLong("id");
        DynamicObjectCollection curDataCollection =  taxMainInfo.getDynamicObjectCollection("categoryentryentity");

        //公用时间
        Date date = new Date();

        // getMaxVer is queried before branching; its value is the previous version for the normal
        // path and the base for curMaxVer + 1 on the other path.
        for (TaxTypeComboEnum taxTypeComboEnum : TaxTypeComboEnum.values()){
            //查询版本数据
            Long curMaxVer =getMaxVer(taxTypeComboEnum,orgid);
            if(needGetLastVerData(taxTypeComboEnum)){
                //从当前版本数据获取
                if(taxTypeComboEnum.getCode().equalsIgnoreCase("zzs") && EmptyCheckUtils.isNotEmpty(taxTypeChangStr) && taxTypeChangStr.indexOf(taxTypeComboEnum.getCode()) >= 0){
                    // Only the zzs call keeps its result, so the returned effective date reflects
                    // the zzs settings alone.
                    effectiveDate = doAddNormalHistory(orgid,curDataCollection,date,taxTypeComboEnum,curMaxVer,pkid);
                }else if(EmptyCheckUtils.isNotEmpty(taxTypeChangStr) && taxTypeChangStr.indexOf(taxTypeComboEnum.getCode()) >= 0){
                    doAddNormalHistory(orgid,curDataCollection,date,taxTypeComboEnum,curMaxVer,pkid);
                }


            }else{
                //当前版本+1
                if(EmptyCheckUtils.isNotEmpty(taxTypeChangStr) && taxTypeChangStr.indexOf(taxTypeComboEnum.getCode()) >= 0){
                    // Passing true skips the comparison with the previous version, because the
                    // change string already says this type changed.
                    doAddNonNormalHistory(orgid,taxMainInfo,curDataCollection,date,taxTypeComboEnum,curMaxVer + 1,true);
                }
            }
        }
        return effectiveDate;
    }



    /**
     * Versions every tax type regardless of any change string; taxTypeChangStr is not read here,
     * and non-normal types pass false, so they are saved only when isValueChange finds a
     * difference from the previous version.
     */
    public static String saveTaxLastVersion(String taxTypeChangStr,Long pkid){
        String effectiveDate = null;
        DynamicObject taxMainInfo = getTaxMainInfo(pkid);
        Long orgid = taxMainInfo.getDynamicObject("orgid").getLong("id");
            DynamicObjectCollection curDataCollection =  taxMainInfo.getDynamicObjectCollection("categoryentryentity");

        //公用时间
        Date date = new Date();

        for (TaxTypeComboEnum taxTypeComboEnum : TaxTypeComboEnum.values()){
            //查询版本数据
           Long curMaxVer =getMaxVer(taxTypeComboEnum,orgid);
            if(needGetLastVerData(taxTypeComboEnum)){
                //从当前版本数据获取
                if(taxTypeComboEnum.getCode().equalsIgnoreCase("zzs")){
                    effectiveDate = doAddNormalHistory(orgid,curDataCollection,date,taxTypeComboEnum,curMaxVer,pkid);
                }else{
                    doAddNormalHistory(orgid,curDataCollection,date,taxTypeComboEnum,curMaxVer,pkid);
                }

            }else{
                //当前版本+1
                doAddNonNormalHistory(orgid,taxMainInfo,curDataCollection,date,taxTypeComboEnum,curMaxVer + 1,false);
            }
        }
        return effectiveDate;
    }

    /**
     * Loads the whole tax main record with its entry collections; callers dereference the result
     * and its org without a null check.
     */
    private static DynamicObject getTaxMainInfo(Long pkid){
       return BusinessDataServiceHelper.loadSingle(pkid,"tctb_tax_main");
    }
    /**
     * 从登记表中获取最新一次数据构造为一个版本数据
     */
    private static void doAddNonNormalHistory(Long orgid,DynamicObject taxMainInfo,DynamicObjectCollection curDataCollectionElse,Date date,TaxTypeComboEnum taxTypeComboEnum,Long ver,boolean isValueChange) {

        // The enum's display control doubles as the property name of this tax type's own entry
        // collection on the main record.
        DynamicObjectCollection curDataCollection = taxMainInfo.getDynamicObjectCollection(taxTypeComboEnum.getDisplayControl());
        // Only the first category row whose taxtype equals this type's code (ignoring case) is
        // read, for enable and deadline; with no such row nothing is saved.
        List<DynamicObject> newDataList = curDataCollectionElse.stream().filter(v -> taxTypeComboEnum.getCode().equalsIgnoreCase(v.getString("taxtype"))).collect(Collectors.toList());
        if(EmptyCheckUtils.isEmpty(newDataList)){
            return;
        }

        //获取保存版本实例对象
        DynamicObject newVer = getVerEntity(orgid, date, taxTypeComboEnum, ver);
        newVer.set("enable",newDataList.get(0).get("enable"));
        // With no current entries, a header-only version is saved only if version ver - 1 exists
        // and still had entries, which records the clearing once; if the previous version is
        // missing or already empty, nothing is written.
        if (null == curDataCollection || curDataCollection.size() == 0) {
            //当前数据为空查询上一个版本是否存在，存在且有分录就保存新版本
            QFilter orgQfilter = new QFilter("org.id", "=", orgid);
            // Since callers pass curMaxVer + 1, ver - 1 is the current highest version.
            QFilter verQfilter = new QFilter("ver", "=", ver - 1);
            QFilter taxTypeQfilter = new QFilter("taxtype", "=", taxTypeComboEnum.getCode());
            DynamicObject[] lastObjects = BusinessDataServiceHelper.load(taxTypeComboEnum.getFormId(), taxTypeComboEnum.getFields(), new QFilter[]{orgQfilter, verQfilter, taxTypeQfilter},"ver desc");
            if (EmptyCheckUtils.isEmpty(lastObjects)) {
                return;
            }

            DynamicObjectCollection entitys = lastObjects[0].getDynamicObjectCollection("entryentity");
            if (EmptyCheckUtils.isNotEmpty(entitys)) {
                SaveServiceHelper.save(new DynamicObject[]{newVer});
            }
            return;
        }
        DynamicObjectCollection newVerEntryentity = newVer.getDynamicObjectCollection("entryentity");
        // For HJBHS, five header fields are copied from the first source entry onto the version
        // header, while each entry copies only four hjbhs fields; compareTo equal to 0 means the
        // same enum constant.
        if(taxTypeComboEnum.compareTo(TaxTypeComboEnum.HJBHS) == 0){
            newVer.set("hjbhs_acsb",curDataCollection.get(0).get("hjbhs_acsb"));
            newVer.set("hjbhs_cshygc",curDataCollection.get(0).get("hjbhs_cshygc"));
            newVer.set("hjbhs_cxwsjzclcs",curDataCollection.get(0).get("hjbhs_cxwsjzclcs"));
            newVer.set("hjbhs_shljjzclcs",curDataCollection.get(0).get("hjbhs_shljjzclcs"));
            newVer.set("hjbhs_pollutanttype",curDataCollection.get(0).get("hjbhs_pollutanttype"));
        }
        // One new entry is added per source row, keeping the source order.
        for (DynamicObject temp : curDataCollection) {
            DynamicObject entity = newVerEntryentity.addNew();
            if(taxTypeComboEnum.compareTo(TaxTypeComboEnum.HJBHS) != 0) {
                BeanCopyUtils.copyDynamicObjectWithoutEntityid(temp, entity);
            }else if(taxTypeComboEnum.compareTo(TaxTypeComboEnum.HJBHS) == 0){
                entity.set("hjbhs_number",temp.get("hjbhs_number"));
                entity.set("hjbhs_startdate",temp.get("hjbhs_startdate"));
                entity.set("hjbhs_enddate",temp.get("hjbhs_enddate"));
                entity.set("hjbhs_remark",temp.get("hjbhs_remark"));
            }
            if(taxTypeComboEnum.compareTo(TaxTypeComboEnum.XFS) == 0){
               // For XFS, every copied entry takes its period from the category row's deadline,
               // not from the entry itself.
               entity.set("xfsperiod",newDataList.get(0).get("deadline"));
            }
        }
        // When the flag is true, short-circuiting skips the extra query inside isValueChange.
        if(isValueChange || isValueChange(orgid,ver,taxTypeComboEnum,newVer)) {
            SaveServiceHelper.save(new DynamicObject[]{newVer});
        }

    }

    /**
     * 将本版本的历史记录与上一版本的历史记录进行比较，记录是否有变化
     */
    private static boolean isValueChange(Long orgid, Long ver, TaxTypeComboEnum taxTypeComboEnum, DynamicObject newVer) {

        // Compares the new version with version ver - 1 of the same org and tax type. A missing
        // previous version counts as a change, so the first version is always saved. pkid, id,
        // ver, modifydate and modifier fields are excluded, so only content differences count. Any
        // error is logged and reported as unchanged, which means no version is saved.
        try {
            QFilter orgQfilter = new QFilter("org.id", "=", orgid);
            QFilter verQfilter = new QFilter("ver", "=", ver - 1);
            QFilter taxTypeQfilter = new QFilter("taxtype", "=", taxTypeComboEnum.getCode());
            DynamicObject[] lastObjects = BusinessDataServiceHelper.load(taxTypeComboEnum.getFormId(), taxTypeComboEnum.getFields(), new QFilter[]{orgQfilter, verQfilter, taxTypeQfilter}, "ver desc");
            DynamicObject lastVersion = null;
            if (lastObjects != null && lastObjects.length > 0) {
                lastVersion = lastObjects[0];
            }
            if(lastVersion == null){
                return true;
            } else {
                return DynamicObjectUtils.isValueChange(lastVersion,newVer, Arrays.asList("pkid","id","ver","modifydate","modifier_id","modifier"));
            }
        } catch (Throwable e) {
            logger.error("判断版本是否改变出现异常",e);
            return false;
        }

    }

    /**
     * 属性有历史记录处理
     */
    private static String doAddNormalHistory(Long orgid,DynamicObjectCollection curDataCollection,Date date, TaxTypeComboEnum taxTypeComboEnum,Long curMaxVer,Long pkid){

        //改变值的编码描述
        String effectiveDate = null;
        // The enum's configured field list drives which entries are built; an empty list returns
        // null and saves nothing.
        List<TaxVerInfoBean> taxVerInfoBeans = taxTypeComboEnum.getFieldInfo();
        if(EmptyCheckUtils.isEmpty(taxVerInfoBeans)){
          return  effectiveDate;
        }

        //定义最新版本数据
        DynamicObject[] lastVerDataArr = getLastVerData(taxTypeComboEnum, orgid, curMaxVer);

        //当前过滤一个税种最新实例
        List<DynamicObject> newDataList = curDataCollection.stream().filter(v -> taxTypeComboEnum.getCode().equalsIgnoreCase(v.getString("taxtype"))).collect(Collectors.toList());

        if(EmptyCheckUtils.isEmpty(newDataList)){
            return effectiveDate;
        }
        //版本号+1
        Long ver = curMaxVer += 1;
        //获取保存版本实例对象
        DynamicObject newVer = getVerEntity(orgid, date, taxTypeComboEnum, ver);

        DynamicObjectCollection newVerEntryentity = newVer.getDynamicObjectCollection("entryentity");
        //校验当前版本与最新有变化
        boolean needSave = false;
        // When a previous version exists, each of its entries is carried forward: its after value
        // becomes the new before value, and a new after value is read from current data. For
        // example, a previous after "A" and a current value shown as "B" give before "A", after
        // "B", and set needSave.
        if (EmptyCheckUtils.isNotEmpty(lastVerDataArr)) {
            //存在历史更新记录
            logger.info("normal表存在历史变更记录:" + orgid + "-" + curMaxVer);
            //存在最新版本数据
            DynamicObjectCollection lastVerDataInfoList = lastVerDataArr[0].getDynamicObjectCollection("entryentity");

            Set<String> lastVerCodes = new HashSet<>();

            for(DynamicObject  last  : lastVerDataInfoList){
                DynamicObject entity = newVerEntryentity.addNew();
                // The ysjbs code identifies which configured field an entry describes and selects
                // the bean used by code2Name.
                String ysjbs = last.getString("modifycontexttitleysjbs");
                //调整字段
                entity.set("modifycontexttitle",last.get("modifycontexttitle"));
                entity.set("modifycontexttitleysjbs",last.get("modifycontexttitleysjbs"));
                lastVerCodes.add(last.getString("modifycontexttitleysjbs"));
                //调增前的新值作为新版本的旧值赋值
                entity.set("modifycontexbefore",last.get("modifycontexafter"));
                entity.set("modifycontexbeforecode",last.get("modifycontexaftercode"));

                //根据最新数据设置调整后的值
                code2Name(TaxVerInfoBean.getEnumByCode(ysjbs,taxVerInfoBeans),entity,newDataList.get(0));
                // The taxenddate entry's after value is then overwritten by the change-record
                // start date, and that date becomes the method's result.
                if("taxenddate".equalsIgnoreCase(ysjbs)){
                    logger.info("特殊处理增值税设置时间：" + orgid);
                     effectiveDate = setZzsDateField(pkid, entity);
                }
                // Comparison is on string forms ignoring case; any one differing entry causes the
                // whole version to be saved.
                if (!StringUtil.equalsIgnoreCase(entity.getString("modifycontexafter"),entity.getString("modifycontexbefore"))){
                    needSave = true;
                }
            }
            //补充验证/比较
            for(TaxVerInfoBean taxVerInfoBean  : taxVerInfoBeans){
                //最新表不存在该code的记录
                if(!lastVerCodes.contains(taxVerInfoBean.getCode())){
                    DynamicObject entity = newVerEntryentity.addNew();
                    //调整字段
                    entity.set("modifycontexttitle",taxVerInfoBean.getName());
                    entity.set("modifycontexttitleysjbs",taxVerInfoBean.getCode());
                    entity.set("modifycontexbefore",null);//历史版本新增过时记录为空
                    entity.set("modifycontexbeforecode",null);//历史版本新增过时记录为空
                    //调增后新值
                    code2Name(taxVerInfoBean,entity,newDataList.get(0));

                    //特殊处理增值税生效日期
                    if("taxenddate".equalsIgnoreCase(taxVerInfoBean.getCode())){
                        logger.info("特殊处理补充增值税设置时间(原记录缺失该字段)-"+orgid);
                         effectiveDate = setZzsDateField(pkid, entity);
                    }
                    if (!StringUtil.equalsIgnoreCase(entity.getString("modifycontexafter"),entity.getString("modifycontexbefore"))){
                        needSave = true;
                    }
                }
            }
        } else {
            // Without any previous version, every configured field gets an entry with an empty
            // before value and the version is always saved.
            logger.info("normal表不存在历史变更记录:" + orgid + "-" + curMaxVer);
            needSave = true;
            //不存在历史更新记录(查询出来空值)
            for(TaxVerInfoBean taxVerInfoBean  : taxVerInfoBeans){
                DynamicObject entity = newVerEntryentity.addNew();
                //调整字段
                entity.set("modifycontexttitle",taxVerInfoBean.getName());
                entity.set("modifycontexttitleysjbs",taxVerInfoBean.getCode());
                entity.set("modifycontexbefore",null);//历史版本新增过时记录为空
                entity.set("modifycontexbeforecode",null);//历史版本新增过时记录为空

                code2Name(taxVerInfoBean,entity,newDataList.get(0));

                //特殊处理增值税生效日期
                if("taxenddate".equalsIgnoreCase(taxVerInfoBean.getCode())){
                    logger.info("构建生效时间字段-" + orgid);
                   effectiveDate =  setZzsDateField(pkid,entity);
                }
            }
        }

        // When nothing differs, no version is written, so the stored maximum version stays the
        // same.
        if(needSave){
            //保存当前版本
            SaveServiceHelper.save(new DynamicObject[]{newVer});
        }

        return  effectiveDate;
    }

    /**
     * Reads the current value of the bean's field from the category row. The bean's supplier may
     * give a non-empty Map, whose lookup result becomes the after value with the raw value as
     * after code. It may instead give a TaxVerInfoFormat, which formats the after value and also
     * keeps the raw code. Otherwise the raw value is the after value and the after code is left
     * untouched.
     */
    private static void code2Name(TaxVerInfoBean taxVerInfoBean,DynamicObject entity,DynamicObject newData){
        //查询码表
        Object newVal  = newData.get(taxVerInfoBean.getCode());
        Supplier supplier = taxVerInfoBean.getFieldCode2NameMapSupplier();
        Object supplierObj = null == supplier ? null : supplier.get();
        Map code2NameMap = null;
        TaxVerInfoFormat format = null;
        if(supplierObj instanceof Map){
            code2NameMap = (Map)supplierObj;
        }else if(supplierObj instanceof TaxVerInfoFormat){
            format = (TaxVerInfoFormat)supplierObj;
        }

        if(null == code2NameMap || 0 == code2NameMap.size()){
            if(format != null){
                entity.set("modifycontexafter",format.format(newData,newVal));
                entity.set("modifycontexaftercode",newVal);
            }else{
                entity.set("modifycontexafter",newVal);
            }
        }else{
            // A value missing from the map gives a null after value.
            entity.set("modifycontexafter",code2NameMap.get(newVal));
            entity.set("modifycontexaftercode",newVal);
        }
    }

    /**
     * Takes the newest tctb_tax_change_record for this main record (maintableid as the string of
     * pkid) with the zzs tax type, ordered by createdate descending. If there is none, a fixed
     * default date string is written and returned. Otherwise a non-empty taxstartdate is formatted
     * with DateUtils.format, written as the after value and returned; an empty start date leaves
     * the entity unchanged and returns null.
     */
    private static String setZzsDateField(Long pkid, DynamicObject entity) {
        String effectiveDate =null;
        QFilter orgQfilter = new QFilter("maintableid", "=", String.valueOf(pkid));

        QFilter taxTypeQfilter = new QFilter("taxtype", "=", TaxTypeComboEnum.ZZS.getCode());

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctb_tax_change_record", "taxstartdate", new QFilter[]{orgQfilter, taxTypeQfilter}," createdate desc");
        if(EmptyCheckUtils.isEmpty(dynamicObjects)){
            //历史数据其他操作，不通过登记表获取，直接写死以前时间。
            logger.info("changerecord 记录不存在!!!："+pkid);

            String dateStr = "2018-01-01";
            entity.set("modifycontexafter",dateStr);
            return  dateStr;
        }

        if(EmptyCheckUtils.isNotEmpty(dynamicObjects[0].get("taxstartdate"))){
            entity.set("modifycontexafter",DateUtils.format(dynamicObjects[0].getDate("taxstartdate")));
            effectiveDate = DateUtils.format(dynamicObjects[0].getDate("taxstartdate"));
        }
        return effectiveDate;
    }

    /**
     * Builds an unsaved object of the tax type's history form. Its header holds the shared date,
     * the current user as modifier, the org, the type code and the version; callers add the
     * entries and decide whether to save.
     */
    private static DynamicObject getVerEntity(Long orgid, Date date, TaxTypeComboEnum taxTypeComboEnum, Long ver) {
        DynamicObject newVer = new DynamicObject(EntityMetadataCache.getDataEntityType(taxTypeComboEnum.getFormId()));
        newVer.set("modifydate", date);
        newVer.set("modifier", RequestContext.get().getUserId());
        newVer.set("org", orgid);
        newVer.set("taxtype", taxTypeComboEnum.getCode());
        newVer.set("ver",  ver);
        return newVer;
    }

    /**
     * The versions are loaded in descending order and the first is taken; with none, 0 is
     * returned, so the first saved version is 1.
     */
    public static Long getMaxVer(TaxTypeComboEnum taxTypeComboEnum, Long orgid) {
        QFilter orgQfilter = new QFilter("org.id", "=", orgid);
        QFilter taxTypeQfilter = new QFilter("taxtype", "=", taxTypeComboEnum.getCode());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(taxTypeComboEnum.getFormId(), "ver", new QFilter[]{orgQfilter, taxTypeQfilter}, "ver desc");
        return EmptyCheckUtils.isEmpty(dynamicObjects) ? 0L : dynamicObjects[0].getLong("ver");
    }

    /**
     * Without a ver filter (curMaxVer 0) every stored version matches and no order is given, while
     * callers read only element 0.
     */
    private static DynamicObject[] getLastVerData(TaxTypeComboEnum taxTypeComboEnum, Long orgid, Long curMaxVer) {
        QFilter orgQfilter = new QFilter("org.id", "=", orgid);
        QFilter taxTypeQfilter = new QFilter("taxtype", "=", taxTypeComboEnum.getCode());
        if(!curMaxVer.equals(0L)){
            // Restricts the tax-type filter to exactly version curMaxVer.
            taxTypeQfilter.and(new QFilter("ver", "=", curMaxVer));
        }
       return BusinessDataServiceHelper.load(taxTypeComboEnum.getFormId(), taxTypeComboEnum.getFields(),new QFilter[]{orgQfilter, taxTypeQfilter});
    }
}
