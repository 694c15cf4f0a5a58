/*
 * Static helpers for tax main records: an org field lookup, a bill-status check for an operation,
 * a set of validators and two in-place field updaters. Each validator returns an Optional holding
 * a localized error message, or an empty Optional when the record passes. batchFetchValidateData
 * builds a cache map once per batch, and the two uniqueness validators read its "taxMainOrgMap"
 * entry, so that cache must be built from the records being checked before they run. Several
 * checks act only when the taxation system id is 1, and validateRegisteredCurrencyMustInput treats
 * any other id as overseas.
 */
package kd.taxc.tctb.business.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.admindivision.AdminDivisionUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.taxcmain.TaxcMainBusiness;
import kd.taxc.util.SystemParamUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description 税务信息工具类
 */
public class TaxInfoUtil {
    /**
     * @description 根据orgid从ERP获取所需信息字段Map
     * @param orgId          组织Id
     * @param selectFields   查询字段（例:name,number）
     * @return Map           返回值字段Map
     */
    public static Map<String, String> getInfoByOrgIdFromErp(String orgId, String... selectFields) {
        // Long.parseLong throws NumberFormatException when orgId is not a plain number, so callers
        // must pass a numeric id string.
        QFilter id = new QFilter("id", "=", Long.parseLong(orgId));
        StringBuilder selectStrBuilder = new StringBuilder();
        // Builds a comma-joined select list, for example ("name", "number") gives "name,number,"
        // and the trailing comma is cut below to "name,number"; at least one field is needed,
        // since with none substring(0, -1) throws.
        int len = selectFields.length;
        for (int i = 0; i < len; i++) {
            selectStrBuilder.append(selectFields[i]);
            selectStrBuilder.append(',');
        }
        String temp = selectStrBuilder.toString();
        String selectStr = temp.substring(0, temp.length() - 1);
        // Queries bos_org for the single row with this id, ordered by id.
        DataSet ds = QueryServiceHelper.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org", selectStr, new QFilter[]{id}, "id");
        Map<String, String> map = new HashMap<>();
        Iterator<Row> iter = ds.iterator();
        // Only the first row is read, and each requested field is stored as a string under its own
        // name; if no org has this id the map comes back empty.
        if (iter.hasNext()) {
            Row row = iter.next();
            for (int i = 0; i < selectFields.length; i++) {
                map.put(selectFields[i], row.getString(selectFields[i]));
            }
        }
        ds.close();
        return map;
    }

    /**
     * @description 校验单据状态是否符合页面交互标准
     * @param operateKey     操作事件
     * @param billstatus        单据状态
     * @return String
     */
    public static String validateBillstatus(String operateKey, String billstatus) {
        // An empty string means the operation is allowed, which is also the result for any
        // operateKey not listed here.
        String errorMsg = "";
        // Delete and submit need status "A", unsubmit and audit need "B", unaudit needs "C",
        // matching the saved, submitted and audited states named in the messages.
        if (!"A".equals(billstatus) && "delete".equals(operateKey)) {
            errorMsg = ResManager.loadKDString("只有暂存状态的数据才允许删除。", "TaxInfoUtil_0", "taxc-tctb-business", new Object[0]);
        } else if (!"A".equals(billstatus) && "submit".equals(operateKey)) {
            errorMsg = ResManager.loadKDString("只有暂存状态的数据才允许提交。", "TaxInfoUtil_1", "taxc-tctb-business", new Object[0]);
        } else if (!"B".equals(billstatus) && "unsubmit".equals(operateKey)) {
            errorMsg = ResManager.loadKDString("单据状态必须是已提交才能撤销。", "TaxInfoUtil_2", "taxc-tctb-business", new Object[0]);
        } else if (!"B".equals(billstatus) && "audit".equals(operateKey)) {
            errorMsg = ResManager.loadKDString("单据状态必须为已提交才能审核。", "TaxInfoUtil_3", "taxc-tctb-business", new Object[0]);
        } else if (!"C".equals(billstatus) && "unaudit".equals(operateKey)) {
            errorMsg = ResManager.loadKDString("单据状态是已审核的数据才能反审核。", "TaxInfoUtil_4", "taxc-tctb-business", new Object[0]);
        }
        return errorMsg;
    }

    /**
     * @description 校验根组织是否开通境外申报
     * @return
     */
    public static boolean validateHwsIsopen() {
        // Asks whether the root org of the org tree is set up for overseas tax.
        return SystemParamUtil.isOverseasTaxOrg(OrgUnitServiceHelper.getRootOrgId());
    }

    /**
     * 校验税务组织状态
     *
     * @param obj
     * @return
     */
    public static Optional<String> checkTaxOrgVolid(final DynamicObject obj) {
        // The record must have orgid filled in, since its id is read directly for the query.
        final DynamicObject org = obj.getDynamicObject("orgid");
        final Long taxAtionId = obj.getLong("taxationsys.id");
        final Long orgId = org.getLong("id");
        final List<Long> orgIds = Collections.singletonList(orgId);
        // Looks up the tax org for this one org under the record's taxation system.
        final TaxResult<List<DynamicObject>> result = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdsAndTaxationsysId(orgIds, taxAtionId, true);
        // A failed or empty lookup counts as passing and falls through to Optional.empty().
        if (result != null && result.isSuccess()) {
            final List<DynamicObject> basTaxList = result.getData();
            if (basTaxList != null && basTaxList.size() > 0) {
                // Only the first returned tax org is examined.
                final DynamicObject basTax = basTaxList.get(0);
                final DynamicObjectCollection entries = basTax.getDynamicObjectCollection("entryentity");
                // Entries for other taxation systems are skipped; for a matching entry the checks
                // run in order (status "0" means disabled, then blank taxpayer name, then blank
                // unified social code) and the first failure is returned.
                for (final DynamicObject entry : entries) {
                    if (taxAtionId.equals(entry.getLong("entry_taxationsys.id"))) { // NOPMD
                        if ("0".equals(entry.getString("entry_status"))) {
                            return Optional.of(String.format(ResManager.loadKDString("税务组织已禁用，请前往“基础设置>税务组织管理>税务组织信息”，维护税务组织状态为可用。", "TaxInfoUtil_16",
                                    "taxc-tctb-business", new Object[0])));
                        } else if (ObjectUtils.isEmpty(entry.getString("entry_taxpayer"))) {
                            return Optional.of(String.format(
                                    ResManager.loadKDString("请前往“基础设置>税务组织管理>税务组织信息”点击“编码”，在税务组织信息弹窗中维护纳税人名称。", "TaxInfoUtil_5",
                                            "taxc-tctb-business", new Object[0])));
                        } else if (ObjectUtils.isEmpty(entry.getString("entry_unifiedsocialcode"))) {
                            return Optional.of(String.format(
                                    ResManager.loadKDString("请前往“基础设置>税务组织管理>税务组织信息”点击“编码”，在税务组织信息弹窗中维护纳税人识别号。", "TaxInfoUtil_6",
                                            "taxc-tctb-business", new Object[0])));
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * 财务报表申报期限必录校验
     *
     * @return
     */
    public static Optional<String> validateFinancetaxperiodMustInput(DynamicObject obj) {
        // Only rows whose taxtype is "cwbb" matter, and of those only the first is checked.
        DynamicObjectCollection coll = obj.getDynamicObjectCollection("categoryentryentity");
        List<DynamicObject> entries = coll.stream().filter(v -> "cwbb".equals(v.getString("taxtype"))).collect(Collectors.toList());
        Long taxationsysId = obj.getDynamicObject("taxationsys").getLong("id");
        // The rule applies only under taxation system 1; a "cwbb" row with enable "1" and an empty
        // declareperiod fails.
        if (taxationsysId.longValue() == 1L && entries.size() > 0) {
            final DynamicObject entry = entries.get(0);
            if ("1".equals(entry.getString("enable")) && EmptyCheckUtils.isEmpty(entry.getString("declareperiod"))) {
                return Optional.of(ResManager.loadKDString("财务报表“启用”时，申报期限不为空。", "TaxInfoUtil_8", "taxc-tctb-business", new Object[0]));
            }
        }
        return Optional.empty();
    }

    /**
     * 增值税种登记地址级别为市级校验
     * @param obj
     * @return
     */
    public static Optional<String> validateRegisterAdressForzzs(DynamicObject obj) {
        long taxationsysId = obj.getDynamicObject("taxationsys").getLong("id");
        DynamicObjectCollection categoryentryentity = obj.getDynamicObjectCollection("categoryentryentity");
        // Stays false unless some category row has taxtype "zzs" with enable "1", so the address
        // check below is skipped when that tax type is absent or not enabled.
        boolean isNeedValidate = false;
        if (!CollectionUtils.isEmpty(categoryentryentity)) { // 增值税是否有启用
            Optional<DynamicObject> taxtype = categoryentryentity.stream()
                    .filter(a -> StringUtil.equals("zzs", a.getString("taxtype")) && StringUtil.equals("1", a.getString("enable")))
                    .findFirst();
            isNeedValidate = taxtype.isPresent();
        }
        if (taxationsysId == 1L && isNeedValidate) {
            String registeraddress = obj.getString("registeraddress");
            if (StringUtils.isNotBlank(registeraddress)) {
                // Resolves the register address value to its administrative division record; an
                // unknown value returns null and the check passes.
                DynamicObject registeraddressObj = AdminDivisionUtils.getObject(registeraddress);// 注册登记区域
                if (registeraddressObj != null) {
                    String level = registeraddressObj.getString("level");
                    boolean isCity = registeraddressObj.getBoolean("iscity");
                    boolean isleaf = registeraddressObj.getBoolean("isleaf");
                    // Fails for a level "1" division that is neither a city nor a leaf, for
                    // example level "1" with iscity false and isleaf false; a level "1" division
                    // flagged as a city passes.
                    if (StringUtils.equals(level, "1") && !isCity&&!isleaf) {
                        return Optional.of(ResManager.loadKDString("增值税种卡片已启用，“注册登记区域”应具体到市", "TaxInfoUtil_7",
                                "taxc-tctb-business", new Object[0]));
                    }
                }
            }
        }
        return Optional.empty();
    }

    public static Map<String, Object> batchFetchValidateData(List<DynamicObject> objs) {
        // Org ids of 0 are dropped before the tax main query.
        List<Long> orgIds = objs.stream().map(v -> v.getLong("orgid.id")).filter(v -> v != 0).collect(Collectors.toList());
        DynamicObject[] taxMains = TaxcMainBusiness.getTaxMainInfoByOrgIds(orgIds);
        // Both maps start empty so the cache never holds null, even when no tax main records are
        // found.
        Map<Long, List<DynamicObject>> taxMainOrgMap = new HashMap<>(10);
        Map<Long, DynamicObject> taxMainMap = new HashMap<>(10);
        if (taxMains != null && taxMains.length > 0) {
            // taxMainOrgMap groups every fetched tax main by its org id, which is what the
            // uniqueness validators use to find sibling records of the same org.
            taxMainOrgMap = Stream.of(taxMains).collect(Collectors.groupingBy(k -> k.getLong("orgid.id")));
            // Collectors.toMap throws IllegalStateException if two fetched records share the same
            // id.
            taxMainMap = Stream.of(taxMains).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        }
        Map<String, Object> cacheData = new HashMap<>(10);
        cacheData.put("taxMainOrgMap", taxMainOrgMap);
        cacheData.put("taxMainMap", taxMainMap);
        return cacheData;
    }

    /**
     * 注册登记区域与注册地的 国家/地区 需保持一致
     */
    public static Optional<String> validateRegisterAddressCountry(DynamicObject obj, Map<String, Object> cacheData) {
        // The country check runs only for records flagged as the register place.
        boolean registerplace = obj.getBoolean("registerplace");
        if (registerplace) {
            String registeraddress = obj.getString("registeraddress");
            long taxsystemId = obj.getLong("taxationsys.id");
            if (StringUtils.isNotBlank(registeraddress) && taxsystemId != 0) {
                DynamicObject registeraddressObj = AdminDivisionUtils.getObject(registeraddress);// 注册登记区域
                DynamicObject taxSystemObj = obj.getDynamicObject("taxationsys");// 注册地
                if (registeraddressObj != null && taxSystemObj != null) {
                    // Passes when the division's country id equals the country id of the record's
                    // taxation system, and fails otherwise.
                    long registerCountry = registeraddressObj.getLong("country.id");
                    long taxSystemCountry = taxSystemObj.getLong("countryid.id");
                    if (registerCountry != taxSystemCountry) {
                        return Optional.of(ResManager.loadKDString("注册登记区域与注册地税收制度的国家/地区不一致。", "TaxInfoUtil_9",
                                "taxc-tctb-business", new Object[0]));
                    }
                }
            }
        }
        return Optional.empty();
    }

    public static Optional<String> validateRegisterPlaceUnique(DynamicObject obj, Map<String, Object> cacheData) {
        // The unchecked cast relies on batchFetchValidateData having stored a Map<Long,
        // List<DynamicObject>> under this key.
        final Map<Long, List<DynamicObject>> taxMainOrgMap = (Map<Long, List<DynamicObject>>) cacheData.get("taxMainOrgMap");
        if (taxMainOrgMap != null) {
            // Gets the stored tax mains of the same org; a null list, for example an org with no
            // stored records, passes.
            final List<DynamicObject> taxMains = taxMainOrgMap.get(obj.getLong("orgid.id"));
            final boolean registerplace = obj.getBoolean("registerplace");
            if (taxMains != null && registerplace) {
                for (DynamicObject info : taxMains) {
                    // The record's own stored copy is skipped by matching id, so re-saving a
                    // record that is already the register place does not clash with itself.
                    if (info.getLong("id") == obj.getLong("id")) { // NOPMD
                        continue;
                    } else if (info.getBoolean("registerplace")) {
                        // The message names the taxation system of the first other record of this
                        // org already flagged as register place.
                        String taxSystemName = info.getDynamicObject("taxationsys").getString("name");
                        return Optional.of(String.format(ResManager.loadKDString("“%s”已被设置为注册地，注册地标识不可重复。", "TaxInfoUtil_10",
                                "taxc-tctb-business", new Object[0]), taxSystemName));
                    }
                }
            }
        }
        return Optional.empty();
    }

    public static Optional<String> validateTaxJurisdictionUnique(DynamicObject obj, Map<String, Object> cacheData) {
        // Same lookup as the register-place check, but applied to the taxjurisdiction flag.
        final Map<Long, List<DynamicObject>> taxMainOrgMap = (Map<Long, List<DynamicObject>>) cacheData.get("taxMainOrgMap");
        if (taxMainOrgMap != null) {
            final List<DynamicObject> taxMains = taxMainOrgMap.get(obj.getLong("orgid.id"));
            final boolean taxjurisdiction = obj.getBoolean("taxjurisdiction");
            if (taxMains != null && taxjurisdiction) {
                for (DynamicObject info : taxMains) {
                    // Skips the stored copy of the record being validated, matched by id.
                    if (info.getLong("id") == obj.getLong("id")) { // NOPMD
                        continue;
                    } else if (info.getBoolean("taxjurisdiction")) {
                        String taxSystemName = info.getDynamicObject("taxationsys").getString("name");
                        return Optional.of(String.format(ResManager.loadKDString("“%s”已被设置为税收管辖地，税收管辖地标识不可重复。", "TaxInfoUtil_11",
                                "taxc-tctb-business", new Object[] { taxSystemName }))); // NOPMD
                    }
                }
            }
        }
        return Optional.empty();
    }

    public static Optional<String> validateRegisteredCurrencyMustInput(DynamicObject obj) {
        final boolean registerplace = obj.getBoolean("registerplace");
        // Every taxation system id other than 1 is treated as overseas.
        final boolean isOverseasTax = obj.getLong("taxationsys.id") != 1;
        // 境外税务组织，注册地=否时，注册信息页签下数据不需校验
        if (!isOverseasTax || registerplace) {
            final BigDecimal registeredcapital = obj.getBigDecimal("registeredcapital");
            // Fails when no currency is set and the capital is either null or non-zero, for
            // example 100 with no currency fails and 0 with no currency passes; a null capital
            // with no currency also fails.
            if ((registeredcapital == null || BigDecimal.ZERO.compareTo(registeredcapital) != 0) && obj.get("registeredcurrency") == null) {
                return Optional.of(ResManager.loadKDString("您已维护注册资金信息，请填写注册资金币种。", "TaxInfoUtil_12",
                        "taxc-tctb-business", new Object[0]));
            }
        }
        return Optional.empty();
    }

    public static void updateTaxMainTaxOrgEntryFields(DynamicObject[] taxMains) {
        if (taxMains == null || taxMains.length == 0) {
            return;
        }
        // 1、根据所属组织获取对应的分录
        List<Long> orgIds = Arrays.stream(taxMains).filter(v -> v.getDynamicObject("orgid") != null).map(v -> v.getLong("orgid.id")).collect(Collectors.toList());
        if (orgIds.size() > 0) {
            TaxResult<DynamicObject[]> result = TaxcOrgDataServiceHelper.queryAllTaxcOrgByOrgIds(orgIds);
            if (result != null && result.getData() != null) {
                DynamicObject[] taxOrgs = result.getData();
                Map<String, DynamicObject> groupMap = new HashMap<>(10);
                // Indexes every tax org entry under "orgId_taxationsysId", for example org 100
                // under system 1 gives "100_1"; a later entry with the same key replaces an
                // earlier one.
                for (DynamicObject taxOrg : taxOrgs) {
                    DynamicObjectCollection entries = taxOrg.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entries) {
                        // Entries whose tax org has no org, or which have no taxation system,
                        // cannot form a key and are skipped.
                        if (taxOrg.getDynamicObject("org") == null || entry.getDynamicObject("entry_taxationsys") == null) {
                            continue;
                        }
                        String key = taxOrg.getLong("org.id") + "_" + entry.getLong("entry_taxationsys.id");
                        groupMap.put(key, entry);
                    }
                }
                // Each record is updated in place.
                Arrays.stream(taxMains).forEach(v -> {
                    // Records missing taxorg or taxationsys are left unchanged; the return only
                    // ends this lambda call.
                    if (v.getDynamicObject("taxorg") == null || v.getDynamicObject("taxationsys") == null) {
                        return;
                    }
                    // The key uses the record's taxorg id, so it matches only an entry whose tax
                    // org has that org id and the same taxation system.
                    String key = v.getLong("taxorg.id") + "_" + v.getLong("taxationsys.id");
                    DynamicObject entry = groupMap.get(key);
                    // Records with no matching entry keep their current taxorgentry value.
                    if (entry != null) {
                        v.set("taxorgentry", entry);
                    }
                });
            }
        }
    }

    public static void updateResidenttypeFields(DynamicObject[] taxMains) {
        if (taxMains == null || taxMains.length == 0) {
            return;
        }
        // Works on each record in place and only touches its first category row with taxtype
        // "qysds".
        Arrays.stream(taxMains).forEach(obj -> {
            DynamicObjectCollection coll = obj.getDynamicObjectCollection("categoryentryentity");
            List<DynamicObject> entries = coll.stream().filter(v -> "qysds".equals(v.getString("taxtype"))).collect(Collectors.toList());
            if (entries != null && entries.size() > 0) {
                final DynamicObject entry = entries.get(0);
                // Rows whose entity has no residenttype property are skipped, so the set below
                // cannot target a missing field.
                if (!entry.containsProperty("residenttype")) {
                    return;
                }
                String residenttype = entry.getString("residenttype");
                // Only an empty value is replaced with "jmqy", so a resident type that is already
                // set is kept.
                if (StringUtil.isEmpty(residenttype)) {
                    entry.set("residenttype", "jmqy");
                }
            }
        });
    }
}
