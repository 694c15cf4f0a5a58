/*
 * Helpers that read tax main records (tctb_tax_main) and sync a VAT taxpayer type from tax main
 * category entries to the system organization (bos_org). getTaxPayerType maps the org's stored
 * code to "ybnsr" or "xgmnsr". The sync methods compare each VAT entry's taxpayertype against that
 * mapped value and, only when they differ and the entry's enable is "1", write it through
 * BosOrgService.addOrUpdate. updateTaxpayerTypeToSys picks the effective date from the latest
 * tctb_tax_ver_normal version. Array queries return null rather than an empty array when nothing
 * matches.
 */
package kd.taxc.tctb.formplugin.util;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.enums.TaxTypeComboEnum;
import kd.taxc.tctb.business.bosorg.BosOrgService;

/**
 * 纳税人类型
 */
public class TaxPayerTypeUtil {

    private static final Log LOGGER = LogFactory.getLog(TaxPayerTypeUtil.class);
    //普通增值税
    private static String NORMAL_SELECT_FIELD = "modifydate," +
            "entryentity.modifycontexttitle," +
            "entryentity.modifycontexttitleysjbs," +
            "entryentity.modifycontexbefore," +
            "entryentity.modifycontexbeforecode," +
            "entryentity.modifycontexafter," +
            "entryentity.modifycontexaftercode," +
            "modifier";

    /**
     * 系统组织的纳税人类型：1 ==> ybnsr，2 ==> xgmnsr，其他为 null
     *
     * @param orgid 组织id
     * @return 纳税人类型
     */
    public static String getTaxPayerType(Long orgid) {
        // A null or zero id returns null at once, without a database load.
        if (orgid == null || orgid == 0) {
            return null;
        }
        DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(orgid, "bos_org");
        String taxPayerType = bosOrg.getString("taxpayertype");
        // Only "1" and "2" are mapped. Blank or any other code returns null, and the sync methods
        // treat a null result as different from any non-null entry type.
        if (StringUtils.isNotBlank(taxPayerType) && "1".equals(taxPayerType)) {
            return "ybnsr";
        }else if (StringUtils.isNotBlank(taxPayerType) && "2".equals(taxPayerType)) {
            //小规模纳税人
            return "xgmnsr";
        }
        return null;
    }


    /**
     * 当前组织，所有税务主体信息
     *
     * @param orgid
     * @return
     */
    public static DynamicObject[] getTaxMainInfoByOrgid(Long orgid) {
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctb_tax_main", "id,orgid,number,billstatus,taxationsys", new QFilter[]{orgFilter});
        // Returns null instead of an empty array, so callers must null-check before iterating.
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        return dynamicObjects;
    }

    /**
     * 当前税务主体信息
     *
     * @param pkid
     * @return
     */
    public static DynamicObject getTaxMainInfoById(Long pkid) {
        // Any exception from the load is logged with its stack trace and swallowed, so callers get
        // null.
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkid, "tctb_tax_main");
            return dynamicObject;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    /**
     * Same query as getTaxMainInfoByOrgid, with an extra taxationsys filter that must also hold;
     * returns null when nothing matches.
     */
    public static DynamicObject[] getTaxMainInfoByOrgidAndTaxAtion(Long orgid, Long taxAtionId) {
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter taxationFilter = new QFilter("taxationsys", "=", taxAtionId);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctb_tax_main", "id,orgid,number,billstatus,taxationsys", new QFilter[]{orgFilter, taxationFilter});
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        return dynamicObjects;
    }

    /**
     * 将税务主体中的纳税人类型同步到系统组织
     *
     * @param categories
     * @param orgid
     */
    public static void updateSysTaxPayerType(DynamicObjectCollection categories, Long orgid) {
        // A null or empty collection leaves the organization untouched.
        if (EmptyCheckUtils.isEmpty(categories)) {
            return;
        }
        for (DynamicObject entryEntity : categories) {
            String taxtype = entryEntity.getString("taxtype");
            // The tax type code is compared case-insensitively here, unlike the exact "zzs" match
            // in uodateNsrType.
            if (TaxTypeComboEnum.ZZS.getCode().equalsIgnoreCase(taxtype)) {
                String taxPayertype = entryEntity.getString("taxpayertype");
                //获取系统纳税人类型
                String businessType = TaxPayerTypeUtil.getTaxPayerType(orgid);
                // Objects.equals tolerates nulls. For example, an entry with "ybnsr" and an org
                // whose code is neither "1" nor "2" (mapped to null) count as different, and a
                // sync is attempted.
                if (!Objects.equals(taxPayertype, businessType)) {
                    String enable = entryEntity.getString("enable");
                    // Disabled entries are skipped even when their type differs from the org's.
                    if (!Objects.equals(enable, "1")) {
                        //未启用情况下不做处理
                        continue;
                    }
                    BosOrgService bosOrgService = new BosOrgService();
                    //默认生效日期2018-01-01，同步到系统的纳税人类型
                    bosOrgService.addOrUpdate(orgid, taxPayertype, "2018-01-01");
                }
            }
        }
    }

    /**
     * 一般纳税人&小规模纳税人切换同步
     *
     * @param orgid
     * @param categories
     * @param effectiveDate
     */
    public static void uodateNsrType(Long orgid, DynamicObjectCollection categories, String effectiveDate) {
        // Only the first entry with type "zzs" is examined; the loop breaks after it whether or
        // not a sync happened.
        for (DynamicObject info : categories) {
            if (!Objects.equals(info.getString("taxtype"), "zzs")) {
                continue;
            }
            String currentTaxType = info.getString("taxpayertype");
            String enable = info.getString("enable");
            //获取系统纳税人类型
            String taxPayerType = TaxPayerTypeUtil.getTaxPayerType(orgid);
            // Delegates the write only when the types differ and the entry is enabled, so
            // updateTaxpayerTypeToSys can decide the effective date.
            if (!Objects.equals(currentTaxType, taxPayerType) && enable.equals("1")) {
                TaxPayerTypeUtil.updateTaxpayerTypeToSys(orgid, currentTaxType, effectiveDate);
            }
            //只需处理当前主体一行数据的纳税人类型切换
            break;
        }

    }

    /**
     * @param orgid            组织id
     * @param currentPayertype 当前纳税人类型
     * @param effectiveDate    变更生效日期
     */
    public static void updateTaxpayerTypeToSys(Long orgid, String currentPayertype, String effectiveDate) {
        //查询该组织增值税的最新版本信息
        QFilter q1 = new QFilter("taxtype", "=", "zzs");
        // Narrows the "zzs" filter above to this organization; both conditions must hold.
        QFilter q2 = new QFilter("org", "=", orgid);
        // Sorting by ver descending with a limit of 1 keeps only the newest version.
        DynamicObject[] versionList = BusinessDataServiceHelper.load("tctb_tax_ver_normal", //普通增值税
                NORMAL_SELECT_FIELD, new QFilter[]{q1, q2}, "ver desc", 1);//版本号最大
        // With no version on record, the type is written at once with the fixed default date, and
        // effectiveDate is ignored.
        if (EmptyCheckUtils.isEmpty(versionList)) {
            BosOrgService bosOrgService = new BosOrgService();
            bosOrgService.addOrUpdate(orgid, currentPayertype, "2018-01-01");
        } else {
            //存在版本信息
            DynamicObject dynamicObject = versionList[0];
            // Only change entries whose field key is "taxenddate" drive a write; each such entry
            // can trigger one.
            List<DynamicObject> entityList = (List<DynamicObject>) dynamicObject.get("entryentity");
            for (DynamicObject entity : entityList) {
                if (Objects.equals("taxenddate", entity.getString("modifycontexttitleysjbs"))) {
                    // The default date replaces effectiveDate only when both the given date and
                    // the entry's after-value are blank.
                    if (StringUtils.isBlank(effectiveDate) && StringUtils.isBlank(entity.getString("modifycontexafter"))) {
                        effectiveDate = "2018-01-01";
                    }
                    // The write happens only when the effective date is today or earlier (compare
                    // <= 0); a future date is not written here.
                    int compare = DateUtils.stringToDate(effectiveDate).compareTo(new Date());
                    if (compare <= 0) {
                        BosOrgService bosOrgService = new BosOrgService();
                        bosOrgService.addOrUpdate(orgid, currentPayertype, effectiveDate);
                    }
                }
            }
        }
    }

}
