/*
 * Answers accounting-year (collection period) lookups for organizations and taxation systems,
 * wrapping each answer in the common service result map. A year whose applicationscope is "2"
 * belongs to the organizations listed in its orgentryentity rows; any other year is a default for
 * its taxation system. The query methods load years through TaxcYearDao and, in some cases, sort
 * them so years without a tax category come first. They then group the years by organization or
 * filter out the defaults. The priority lookup tries organization years before defaults, and a
 * matching tax category before an empty one. A KDBizException becomes a failure result carrying
 * its code, its message and whatever result had been built so far.
 */
package kd.taxc.tctb.mservice.taxcyear;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.utils.DyoToDtoUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.taxcyear.TaxcYearDao;
import kd.taxc.tctb.mservice.api.taxcyear.TaxcYearMService;

/**
 * 会计年度(征期)微服务实现
 * <p>
 * 适用范围 applicationscope 为 "2" 的年度按组织分配(orgentryentity)，其余为税制下的默认年度。
 */
public class TaxcYearMServiceImpl implements TaxcYearMService {

    /**
     * Applicationscope value that marks a year as assigned to organizations rather than being a
     * default.
     */
    private static final String SCOPE_ORG = "2";

    /**
     * Keys read from and written to each map in queryTaxcyearsByPriority.
     */
    private static final String ORG_ID = "orgId";

    private static final String TAXATIONSYS_ID = "taxationsysId";

    private static final String TAXCATEGORY_ID = "taxcategoryId";

    private static final String APPLICATIONSCOPE = "applicationscope";

    private static final String TAXCYEAR_ID = "taxcyearId";

    /**
     * 查询组织在税制下分配的会计年度
     *
     * @return key为orgId，value为会计年度id
     */
    @Override
    public Map<String, Object> queryTaxcyearByTaxationsysIdAndOrgIds(List<Long> orgIds, Long taxationSysId) {
        Map<Long, Long> result = null;
        try {
            // Sorting first makes get(0) below prefer a year without a tax category; for example,
            // org years [A with category 5, B with none] map the org to B.
            DynamicObject[] years = plainFirst(TaxcYearDao.loadByTaxationsysIdAndOrgIds(orgIds, taxationSysId));
            result = new LinkedHashMap<>(16);
            // Organizations with no year are left out of the result rather than mapped to null.
            for (Map.Entry<Long, List<Long>> entry : groupByOrg(years, orgIds).entrySet()) {
                result.put(entry.getKey(), entry.getValue().get(0));
            }
        } catch (KDBizException e) {
            // At this point result may be null or partly filled, and it is returned as is.
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * 批量查询企业的征期
     *
     * @return key为orgId，value为所属征期(会计年度id列表)
     */
    @Override
    public Map<String, Object> queryTaxcyearsByTaxationsysIdAndOrgIds(List<Long> taxationsysIds, List<Long> orgIds) {
        Map<Long, List<Long>> result = null;
        try {
            // Every matching year id is kept per organization in load order, without the category
            // sort.
            result = groupByOrg(TaxcYearDao.loadByTaxationsysIdAndOrgIds(orgIds, taxationsysIds), orgIds);
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * 按税制、组织、税种及适用范围批量查询企业的征期
     *
     * @return key为orgId，value为所属征期(会计年度id列表)
     */
    @Override
    public Map<String, Object> queryTaxcyearsByTaxationsysIdAndOrgIds(List<Long> taxationsysIds, List<Long> orgIds, List<Long> taxCategoryIds, String taxType) {
        Map<Long, List<Long>> result = null;
        try {
            result = groupByOrg(TaxcYearDao.loadByTaxationsysIdAndOrgIds(orgIds, taxationsysIds, taxCategoryIds, taxType), orgIds);
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * 查询税制的征期
     *
     * @param taxationSysId
     * @return 默认征期(会计年度id)
     */
    @Override
    public Map<String, Object> queryTaxcyearByTaxationsysId(Long taxationSysId) {
        return queryTaxcyearByTaxationsysId(taxationSysId, null, null);
    }

    /**
     * 查询组织在税制下的征期：组织已分配的优先，否则取税制的默认征期
     */
    @Override
    public Map<String, Object> queryTaxcyearByTaxationsysId(Long taxationSysId, Long orgId) {
        return queryTaxcyearByTaxationsysId(taxationSysId, orgId, null);
    }

    /**
     * 查询组织在税制下的征期：组织已分配的优先，否则取税制的默认征期
     *
     * @param taxationSystemType 适用范围，为空时不限
     */
    @Override
    public Map<String, Object> queryTaxcyearByTaxationsysId(Long taxationSysId, Long orgId, String taxationSystemType) {
        Long result = null;
        try {
            // The organization lookup runs only when an org is given and the scope is unrestricted
            // or "2"; any other scope goes straight to the defaults.
            if (orgId != null && (taxationSystemType == null || SCOPE_ORG.equals(taxationSystemType))) {
                Map<Long, List<Long>> orgYears = groupByOrg(plainFirst(TaxcYearDao.loadByTaxationsysIdAndOrgIds(Collections.singletonList(orgId), taxationSysId)),
                        Collections.singletonList(orgId));
                if (orgYears.containsKey(orgId)) {
                    result = orgYears.get(orgId).get(0);
                }
            }
            if (result == null) {
                // Falls back to the taxation system's defaults for the given scope, preferring a
                // default without a category; result stays null when no default exists.
                List<DynamicObject> defaults = filterDefault(plainFirst(TaxcYearDao.loadByTaxationsysId(taxationSysId, null, taxationSystemType)));
                if (!defaults.isEmpty()) {
                    result = DyoToDtoUtils.dyoToLong(defaults.get(0), "id");
                }
            }
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * 按优先级查询征期：组织分配且税种相同 > 组织分配且税种为空 > 默认且税种相同 > 默认且税种为空
     *
     * @param mapList 每项包含 orgId、taxationsysId、taxcategoryId
     * @return 原列表，每项补充 taxcyearId(未找到为null)
     */
    @Override
    public Map<String, Object> queryTaxcyearsByPriority(List<Map<String, Object>> mapList) {
        // The maps are updated in place, so after a failure the caller's list still has taxcyearId
        // set on the entries processed before the error.
        List<Map<String, Object>> result = mapList;
        try {
            if (mapList != null) {
                for (Map<String, Object> map : mapList) {
                    Long orgId = toLong(map.get(ORG_ID));
                    Long taxationsysId = toLong(map.get(TAXATIONSYS_ID));
                    Long taxcategoryId = toLong(map.get(TAXCATEGORY_ID));
                    // Example: {orgId:"10", taxationsysId:"1", taxcategoryId:""} turns the empty
                    // category into null, so only years without a category are considered.
                    map.put(TAXCYEAR_ID, findByPriority(orgId, taxationsysId, taxcategoryId));
                }
            }
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * 根据会计年度id列表查询(仅返回存在的会计年度id)
     */
    @Override
    public Map<String, Object> queryTaxcyearsByIds(List<Long> tcsdcIds) {
        List<Long> result = null;
        try {
            // Null or empty ids give an empty list without querying; otherwise only the ids of
            // years that were found are returned.
            result = (tcsdcIds == null || tcsdcIds.isEmpty()) ? new ArrayList<>(0)
                    : DyoToDtoUtils.dyoToLong(TaxcYearDao.loadTaxcYearByIds(tcsdcIds));
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    private static Long findByPriority(Long orgId, Long taxationsysId, Long taxcategoryId) {
        // Category order puts a given non-zero category id first and then 0 for "no category"; for
        // example, 5 gives [5, 0], while null or 0 gives just [0].
        List<Long> categoryOrder = new ArrayList<>(2);
        if (taxcategoryId != null && taxcategoryId != 0L) {
            categoryOrder.add(taxcategoryId);
        }
        categoryOrder.add(0L);
        if (orgId != null) {
            // Each category is tried across all org years before the next one, so a year with the
            // matching category beats one without, whatever the load order.
            DynamicObject[] orgYears = TaxcYearDao.loadByTaxationsysIdAndOrgIds(Collections.singletonList(orgId), taxationsysId);
            for (Long categoryId : categoryOrder) {
                for (DynamicObject year : orgYears) {
                    // A loaded year counts only if this org also appears on its org rows.
                    if (categoryId.equals(getRefId(year, "taxcategory")) && getOrgIds(year).contains(orgId)) {
                        return year.getLong("id");
                    }
                }
            }
        }
        // Reached when no org was given or none of its years matched. Defaults are searched in the
        // same category order, and null is returned if nothing matches.
        List<DynamicObject> defaults = filterDefault(TaxcYearDao.loadByTaxationsysId(taxationsysId));
        for (Long categoryId : categoryOrder) {
            for (DynamicObject year : defaults) {
                if (categoryId.equals(getRefId(year, "taxcategory"))) {
                    return year.getLong("id");
                }
            }
        }
        return null;
    }

    /**
     * 会计年度按组织归类，仅保留所查询的组织
     */
    private static Map<Long, List<Long>> groupByOrg(DynamicObject[] years, List<Long> orgIds) {
        // LinkedHashMap keeps organizations in the order they are first met on the years.
        Map<Long, List<Long>> result = new LinkedHashMap<>(16);
        if (years == null) {
            return result;
        }
        for (DynamicObject year : years) {
            for (Long orgId : getOrgIds(year)) {
                // A null or empty org list keeps every organization found on the years.
                if (orgIds == null || orgIds.isEmpty() || orgIds.contains(orgId)) {
                    List<Long> yearIds = result.computeIfAbsent(orgId, k -> new ArrayList<>(2));
                    // A year is added once per organization, even if it lists the same org on
                    // several rows.
                    if (!yearIds.contains(year.getLong("id"))) {
                        yearIds.add(year.getLong("id"));
                    }
                }
            }
        }
        return result;
    }

    private static List<Long> getOrgIds(DynamicObject year) {
        List<Long> orgIds = new ArrayList<>(8);
        DynamicObjectCollection orgRows = year.getDynamicObjectCollection("orgentryentity");
        if (orgRows != null) {
            for (DynamicObject row : orgRows) {
                Long orgId = getRefId(row, "org");
                // Rows without an org reference are skipped.
                if (orgId != 0L) {
                    orgIds.add(orgId);
                }
            }
        }
        return orgIds;
    }

    private static List<DynamicObject> filterDefault(DynamicObject[] years) {
        List<DynamicObject> result = new ArrayList<>(8);
        if (years != null) {
            // Keeps every year whose scope is not "2", including years with no scope value.
            Arrays.stream(years).filter(year -> !SCOPE_ORG.equals(year.getString(APPLICATIONSCOPE))).forEach(result::add);
        }
        return result;
    }

    /**
     * 税种为空的会计年度排在前面（与按优先级查询一致）
     */
    private static DynamicObject[] plainFirst(DynamicObject[] years) {
        if (years != null) {
            // Sorts the caller's array in place. Since false orders before true and the object
            // sort is stable, years without a category move ahead while keeping their relative
            // order.
            Arrays.sort(years, Comparator.comparing(year -> getRefId(year, "taxcategory") != 0L));
        }
        return years;
    }

    /**
     * A missing reference gives 0, which the category order uses as its "no category" value.
     */
    private static Long getRefId(DynamicObject obj, String key) {
        DynamicObject ref = obj.getDynamicObject(key);
        return ref == null ? 0L : ref.getLong("id");
    }

    private static Long toLong(Object value) {
        // Null or blank values become null; anything else is parsed from its text, so 10L and "10"
        // both give 10.
        if (value == null || "".equals(value.toString().trim())) {
            return null;
        }
        return Long.valueOf(value.toString());
    }
}
