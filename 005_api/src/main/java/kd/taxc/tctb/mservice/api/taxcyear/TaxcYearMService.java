/*
 * Declares lookups of a taxation system's collection periods, for one or more organizations,
 * optionally narrowed by tax category and type, or picked by priority or record id. Every method
 * returns a String-to-Object map whose keys the caller must know.
 */
package kd.taxc.tctb.mservice.api.taxcyear;

import java.util.List;
import java.util.Map;

public interface TaxcYearMService {

    Map<String, Object> queryTaxcyearByTaxationsysIdAndOrgIds(List<Long> orgIds, Long taxationSysId);

    /**
     * 批量查询企业的征期
     * @return key为orgId，value为所属征期
     */
    Map<String, Object> queryTaxcyearsByTaxationsysIdAndOrgIds(List<Long> taxationsysIds, List<Long> orgIds);


    /**
     * Adds tax category ids and a tax type string to the batch query.
     */
    Map<String, Object> queryTaxcyearsByTaxationsysIdAndOrgIds(List<Long> taxationsysIds, List<Long> orgIds, List<Long> taxCategoryIds,String taxType);

    /**
     * 查询税制的征期
     * @param taxationSysId
     * @return 默认征期
     */
    Map<String, Object> queryTaxcyearByTaxationsysId(Long taxationSysId);

    Map<String, Object> queryTaxcyearByTaxationsysId(Long taxationSysId, Long orgId);

    /**
     * Adds a taxation system type string to the per-organization lookup.
     */
    Map<String, Object> queryTaxcyearByTaxationsysId(Long taxationSysId, Long orgId, String taxationSystemType);

    Map<String, Object> queryTaxcyearsByPriority(List<Map<String, Object>> mapList);

    Map<String, Object> queryTaxcyearsByIds(List<Long> tcsdcIds);
}
